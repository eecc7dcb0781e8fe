/*
 * Builds a dictionary provider over a local index folder, fetches a semantic dictionary snapshot
 * and wraps it in a DictionaryArtifact with version 0 and no jar paths. If fetching fails, the
 * index folder is deleted when it was left empty, and the error is rethrown to the caller.
 */
package com.caltenor.rules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.dq.provider.MavenDictionaryProvider;
import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderAutoConfiguration;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.utils.CacheProperties;

/**
 * Download dictionaries and manage other downloaded artifacts
 */
@Slf4j
public class DqArtifactsUtils {

    /**
     * On failure nothing is returned: the exception is logged with its stack trace, the
     * empty-folder cleanup runs, and the same exception then propagates unchanged.
     */
    public static DictionaryArtifact getSemanticDictionaryAndPrepareSharedRegistries() {
        try {
            DictionarySnapshot dictionarySnapshot = getDictionarySnapshot();
            return new DictionaryArtifact(0l, Optional.empty(), dictionarySnapshot, Optional.empty());
        } catch (Exception e) {
            log.warn("Failed to get dictionary, because {}", e.getMessage(), e);
            // Remove the empty directory, when the dict can not be downloaded.
            deleteDictionaryFolderIfEmpty();
            throw e;
        }
    }

    private static DictionarySnapshot getDictionarySnapshot() {
        Path indexPath = MavenDictionaryProvider.getDictionaryIndexPath("", "");
        // Cache settings built from 1 and a 365-day duration, passed along with the index path to
        // each component created below.
        CacheProperties oneDictionaryForYearCache = new CacheProperties(1L, new CacheProperties.DurationProperty(365L, TimeUnit.DAYS));
        DictionaryProviderProperties properties = new DictionaryProviderProperties(indexPath.toString(), oneDictionaryForYearCache);
        DictionaryProviderAutoConfiguration dictionaryProviderConfig = new DictionaryProviderAutoConfiguration();
        // Instantiate CategoryRegistryManager
        CategoryRegistryManager categoryRegistryManager = dictionaryProviderConfig.categoryRegistryManager(properties);
        // Instantiate DeletableDictionarySnapshotOpener
        DeletableDictionarySnapshotOpener deletableDictionarySnapshotOpener = dictionaryProviderConfig
                .dictionarySnapshotOpener(properties, categoryRegistryManager);
        // Instantiate MavenDictionaryProvider
        org.talend.tsd.dictionary.provider.service.MavenDictionaryProvider dictionaryProvider = dictionaryProviderConfig
                .dictionaryProvider(null, properties, new PersistentIndexFolderProvider(), deletableDictionarySnapshotOpener);
        return dictionaryProvider.getBy("", null);
    }

    private static void deleteDictionaryFolderIfEmpty() {
        // Resolves the same path as getDictionarySnapshot, so only that folder is considered.
        Path indexFolderPath = MavenDictionaryProvider.getDictionaryIndexPath("", "");
        try {
            // Check if path exists
            if (Files.exists(indexFolderPath)) {
                // Check if it is a directory
                if (Files.isDirectory(indexFolderPath)) {
                    try (var files = Files.list(indexFolderPath)) {
                        // findAny stops at the first entry, so a non-empty folder is detected
                        // without listing all of it, and try-with-resources closes the stream.
                        if (files.findAny().isEmpty()) {
                            log.debug("Deleting the empty directory under {}", indexFolderPath);
                            Files.delete(indexFolderPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the cleanup never replaces the exception the
            // caller is about to rethrow.
            log.info("Error deleting the empty directory under {}: {}", indexFolderPath.toString(), e.getMessage(), e);
        }
    }
}
