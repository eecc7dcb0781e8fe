// Stand-in for the dictionary service's provider, which no registry here serves. Instead of a
// download it takes the dictionary artifact from a local repository folder holding files named
// dictionary-<version>.txt.
package org.talend.tsd.dictionary.provider.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;

public class MavenDictionaryProvider {

    /**
     * The name of a dictionary artifact file, its version as group 1.
     */
    public static final Pattern ARTIFACT_NAME = Pattern.compile("dictionary-(\\d+)\\.txt");

    private final Path repository;

    private final DictionaryProviderProperties properties;

    private final IndexFolderProvider indexFolderProvider;

    private final DeletableDictionarySnapshotOpener opener;

    public MavenDictionaryProvider(Path repository, DictionaryProviderProperties properties,
            IndexFolderProvider indexFolderProvider, DeletableDictionarySnapshotOpener opener) {
        this.repository = repository;
        this.properties = properties;
        this.indexFolderProvider = indexFolderProvider;
        this.opener = opener;
    }

    /**
     * Creates the index folder, copies the requested dictionary (null: the newest) into the folder
     * that the IndexFolderProvider names unless it is there already, and opens it there. Throws
     * when the repository holds no such dictionary.
     */
    public DictionarySnapshot getBy(String tenant, Long version) {
        try {
            Path indexPath = Files.createDirectories(Path.of(properties.indexPath()));
            SemanticArtifactDetails details = findArtifact(version);
            Path folder = indexPath.resolve(indexFolderProvider.nextFolder(details));
            Path copy = folder.resolve(details.getFile().getFileName());
            if (!Files.exists(copy)) {
                Files.createDirectories(folder);
                Files.copy(details.getFile(), copy);
            }
            return opener.open(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SemanticArtifactDetails findArtifact(Long version) throws IOException {
        if (!Files.isDirectory(repository)) {
            throw new IllegalStateException("No dictionary repository at " + repository.toAbsolutePath());
        }
        try (Stream<Path> files = Files.list(repository)) {
            return files.map(file -> {
                Matcher matcher = ARTIFACT_NAME.matcher(file.getFileName().toString());
                return matcher.matches() ? new SemanticArtifactDetails(Long.valueOf(matcher.group(1)), file) : null;
            })
                    .filter(Objects::nonNull)
                    .filter(details -> version == null || version.equals(details.getVersion()))
                    .max(Comparator.comparing(SemanticArtifactDetails::getVersion))
                    .orElseThrow(() -> new IllegalStateException(
                            "No dictionary " + (version == null ? "" : version + " ") + "in " + repository.toAbsolutePath()));
        }
    }
}
