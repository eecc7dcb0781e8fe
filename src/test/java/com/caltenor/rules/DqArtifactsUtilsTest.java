/*
 * Each test points the dictionary index property at its own temporary folder and restores it
 * afterwards. The tests check where DqArtifactsUtils puts the dictionary and that a later call
 * reuses that copy. They also check that an empty repository throws without leaving an index
 * folder.
 */
package com.caltenor.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.rules.utils.SemanticTypeUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DqArtifactsUtilsTest {

    private static final String INDEX = "dq.dictionary.index";

    private static final String REPOSITORY = "dq.dictionary.repository";

    @TempDir
    Path temp;

    private String previousIndex;

    @BeforeEach
    void pointTheIndexAtTemp() {
        // System properties are global to the JVM, so the prior value is kept and put back.
        previousIndex = System.getProperty(INDEX);
        System.setProperty(INDEX, temp.resolve("index").toString());
    }

    @AfterEach
    void restore() {
        if (previousIndex == null) {
            System.clearProperty(INDEX);
        } else {
            System.setProperty(INDEX, previousIndex);
        }
        // Only the empty-repository test sets the repository, so it is simply cleared.
        System.clearProperty(REPOSITORY);
    }

    @Test
    void dictionaryLandsInItsVersionFolderAndIsReused() throws IOException {
        DqArtifactsUtils.getSemanticDictionaryAndPrepareSharedRegistries();
        Path copy = temp.resolve("index/1/dictionary-1.txt");
        assertTrue(Files.exists(copy));

        // Editing the copy and then seeing Atlantis accepted shows that the second call reads the
        // existing file instead of replacing it.
        Files.writeString(copy, Files.readString(copy).replace("France", "Atlantis"));
        var snapshot = DqArtifactsUtils.getSemanticDictionaryAndPrepareSharedRegistries().dictionarySnapshot();

        assertTrue(SemanticTypeUtils.isValidSemanticType(snapshot, "COUNTRY", "Atlantis"));
        assertFalse(SemanticTypeUtils.isValidSemanticType(snapshot, "COUNTRY", "France"));
    }

    @Test
    void emptyRepositoryThrowsAndRemovesTheEmptyIndexFolder() throws IOException {
        System.setProperty(REPOSITORY, Files.createDirectory(temp.resolve("empty")).toString());

        assertThrows(IllegalStateException.class, DqArtifactsUtils::getSemanticDictionaryAndPrepareSharedRegistries);
        // The failed load leaves no index folder behind.
        assertFalse(Files.exists(temp.resolve("index")));
    }
}
