// Stand-in for the dictionary service's index folder naming, which no registry here serves.
package org.talend.tsd.dictionary.provider.service;

import java.util.UUID;

import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;

public class IndexFolderProvider {

    /**
     * A fresh folder name on each call, so every opening gets its own copy.
     */
    protected String nextFolder(SemanticArtifactDetails artifactDetails) {
        return UUID.randomUUID().toString();
    }
}
