// Stand-in for the semantic library's snapshot opener, which no registry here serves. It reads the
// plain dictionary file of stubs/dictionary: one category a line, ID<TAB>TYPE<TAB>content, where
// DICT content is values split by '|', REGEX content is the pattern and COMPOUND content is child
// ids split by '|'.
package org.talend.dataquality.semantic.api;

import com.caltenor.rules.semantic.index.SemanticIndex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.talend.dataquality.semantic.model.CategoryType;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.dictionary.provider.service.MavenDictionaryProvider;

public class DeletableDictionarySnapshotOpener {

    public DeletableDictionarySnapshotOpener(DictionaryProviderProperties properties,
            CategoryRegistryManager categoryRegistryManager) {
    }

    /**
     * Reads the dictionary file in the folder into categories and into the project's SemanticIndex.
     */
    public DictionarySnapshot open(Path folder) {
        Map<String, DQCategory> categories = new HashMap<>();
        Map<String, List<String>> childIds = new HashMap<>();
        SemanticIndex index = new SemanticIndex();
        try (Stream<Path> files = Files.list(folder)) {
            Path file = files.filter(path -> MavenDictionaryProvider.ARTIFACT_NAME.matcher(path.getFileName().toString()).matches())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No dictionary file in " + folder));
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank()) {
                    continue;
                }
                String[] columns = line.split("\t", 3);
                CategoryType type = CategoryType.valueOf(columns[1]);
                List<String> parts = Arrays.asList(columns[2].split("\\|"));
                categories.put(columns[0],
                        new DQCategory(columns[0], type, type == CategoryType.REGEX ? columns[2] : null, null));
                if (type == CategoryType.DICT) {
                    index.addCategoryDataMapping(columns[0], parts);
                } else if (type == CategoryType.COMPOUND) {
                    childIds.put(columns[0], parts);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        childIds.forEach((id, children) -> categories.get(id)
                .setChildren(children.stream().map(categories::get).toList()));
        return new DictionarySnapshot(categories, index);
    }
}
