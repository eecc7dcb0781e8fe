// Stand-in for the semantic library's quality analyzer, which no registry here serves.
package org.talend.dataquality.semantic.statistics;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.dataquality.semantic.model.CategoryType;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * Tells whether a value belongs to a category of the snapshot.
 */
public class SemanticQualityAnalyzer {

    private final DictionarySnapshot dictionarySnapshot;

    /**
     * The types array is accepted as callers pass it; this stand-in only checks one category at a
     * time, so it does not use it.
     */
    public SemanticQualityAnalyzer(DictionarySnapshot dictionarySnapshot, String[] types) {
        this.dictionarySnapshot = dictionarySnapshot;
    }

    /**
     * DICT: the index holds the value. REGEX: the whole value matches the pattern. COMPOUND (its
     * children already flattened to leaves): a DICT child's index list or a REGEX child's pattern
     * accepts the value.
     */
    public boolean isValid(DQCategory category, String value) {
        return switch (category.getType()) {
            case DICT -> dictionarySnapshot.getIndex().validCategories(value, category, Set.of());
            case REGEX -> matches(category, value);
            case COMPOUND -> {
                List<DQCategory> children = category.getChildren();
                Set<DQCategory> dictChildren = children.stream()
                        .filter(child -> child.getType() == CategoryType.DICT)
                        .collect(Collectors.toSet());
                yield children.stream().anyMatch(child -> child.getType() == CategoryType.REGEX && matches(child, value))
                        || dictionarySnapshot.getIndex().validCategories(value, category, dictChildren);
            }
        };
    }

    private static boolean matches(DQCategory category, String value) {
        return value.matches(category.getPattern());
    }
}
