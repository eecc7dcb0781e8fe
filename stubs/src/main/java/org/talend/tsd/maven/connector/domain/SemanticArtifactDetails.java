// Stand-in for the dictionary service's artifact description, which no registry here serves.
package org.talend.tsd.maven.connector.domain;

import java.nio.file.Path;

import lombok.Value;

/**
 * One dictionary artifact: its version and the file that holds it.
 */
@Value
public class SemanticArtifactDetails {
    Long version;
    Path file;
}
