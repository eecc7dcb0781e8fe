// Stand-in for the dictionary service's wiring, which no registry here serves.
package org.talend.tsd.dictionary.provider.config;

import java.nio.file.Path;

import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.tsd.dictionary.provider.service.IndexFolderProvider;
import org.talend.tsd.dictionary.provider.service.MavenDictionaryProvider;

public class DictionaryProviderAutoConfiguration {

    public CategoryRegistryManager categoryRegistryManager(DictionaryProviderProperties properties) {
        return new CategoryRegistryManager();
    }

    public DeletableDictionarySnapshotOpener dictionarySnapshotOpener(DictionaryProviderProperties properties,
            CategoryRegistryManager categoryRegistryManager) {
        return new DeletableDictionarySnapshotOpener(properties, categoryRegistryManager);
    }

    /**
     * A null repository means the folder named by the system property dq.dictionary.repository
     * (default stubs/dictionary).
     */
    public MavenDictionaryProvider dictionaryProvider(Path repository, DictionaryProviderProperties properties,
            IndexFolderProvider indexFolderProvider, DeletableDictionarySnapshotOpener opener) {
        Path folder = repository != null ? repository
                : Path.of(System.getProperty("dq.dictionary.repository", "stubs/dictionary"));
        return new MavenDictionaryProvider(folder, properties, indexFolderProvider, opener);
    }
}
