package com.caltenor.rules;

import org.talend.tsd.dictionary.provider.service.IndexFolderProvider;
import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;

/**
 * This extension of IndexFolderProvider will enable keeping the dictionaries downloaded in specific locations.
 */
public class PersistentIndexFolderProvider extends IndexFolderProvider {

    @Override
    protected String nextFolder(SemanticArtifactDetails artifactDetails) {
        // The same version maps to the same folder on every run. A null version gives an empty
        // folder name.
        Long version = artifactDetails.getVersion();
        return version == null ? "" : version.toString();
    }

}
