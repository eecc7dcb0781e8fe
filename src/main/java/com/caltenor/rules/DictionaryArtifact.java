/*
 * Immutable record bundling a dictionary snapshot with its version and optional jar paths.
 */
package com.caltenor.rules;

import java.nio.file.Path;
import java.util.Optional;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

public record DictionaryArtifact(Long dictionaryVersion,
        Optional<String> customJarPath, DictionarySnapshot dictionarySnapshot,
        Optional<Path> dqRulesJarPath) {
}
