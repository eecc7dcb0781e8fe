package com.caltenor.rules.utils;

import com.caltenor.rules.functions.exceptions.DQCategoryNotFoundChildException;
import com.caltenor.rules.functions.exceptions.DQCategoryNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.talend.dataquality.semantic.model.CategoryType;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.semantic.statistics.SemanticQualityAnalyzer;

/**
 * Utility class for validating semantic type values in data quality rules.
 *
 * This class provides functionality to validate whether a given value conforms to
 * a specific semantic type defined in a dictionary snapshot. The validation process
 * involves multiple steps:
 * 1. Locating the specified semantic type (DQCategory) in the dictionary
 * 2. Enriching compound categories with their child categories
 * 3. Performing quality analysis to determine if the value matches the semantic type
 *
 * The class supports both simple categories (DICT, REGEX) and compound categories
 * that contain multiple child categories.
 */
public class SemanticTypeUtils {

    /**
     * Validates whether a given value conforms to a specific semantic type.
     *
     * This method performs semantic type validation by:
     * 1. Finding the DQCategory by ID in the dictionary snapshot
     * 2. If it's a compound category, enriching it with all leaf child categories
     * 3. Analyzing the semantic quality of the value against the category
     *
     * @param dictionarySnapshot The dictionary snapshot containing semantic type definitions
     * @param semanticTypeId The ID of the semantic type to validate against
     * @param value The value to be validated
     * @return true if the value conforms to the semantic type, false otherwise
     * @throws DQCategoryNotFoundException if the semantic type ID is not found in the dictionary
     * @throws DQCategoryNotFoundChildException if a compound category has no child categories
     */
    public static boolean isValidSemanticType(DictionarySnapshot dictionarySnapshot, String semanticTypeId, String value) {
        // Step 1: Retrieve the semantic type category from the dictionary
        DQCategory semanticTypeCategory = findCategoryOrThrow(dictionarySnapshot, semanticTypeId);

        // Step 2: For compound categories, enrich with all leaf child categories
        if (semanticTypeCategory.getType() == CategoryType.COMPOUND) {
            enrichCompoundCategoryWithChildren(dictionarySnapshot, semanticTypeCategory);
        }

        // Step 3: Perform semantic quality analysis to validate the value
        return analyzeSemanticQuality(dictionarySnapshot, semanticTypeCategory, value);
    }

    /**
     * Retrieves a DQCategory from the dictionary snapshot by ID.
     *
     * @param dictionarySnapshot The dictionary snapshot to search in
     * @param categoryId The ID of the category to find
     * @return The found DQCategory
     * @throws DQCategoryNotFoundException if the category is not found
     */
    private static DQCategory findCategoryOrThrow(DictionarySnapshot dictionarySnapshot, String categoryId) {
        // Null means the id is unknown to this snapshot.
        DQCategory category = dictionarySnapshot.getDQCategoryById(categoryId);
        if (category == null) {
            throw new DQCategoryNotFoundException(categoryId);
        }
        return category;
    }

    /**
     * Enriches a compound category with all its leaf child categories.
     *
     * @param dictionarySnapshot The dictionary snapshot containing child category definitions
     * @param compoundCategory The compound category to enrich
     * @throws DQCategoryNotFoundChildException if the compound category has no children
     */
    private static void enrichCompoundCategoryWithChildren(DictionarySnapshot dictionarySnapshot,
                                                           DQCategory compoundCategory) {
        // Checked before flattening. A compound whose children are all of unsupported types still
        // passes here and ends up with an empty child list.
        if (compoundCategory.getChildren() == null || compoundCategory.getChildren().isEmpty()) {
            throw new DQCategoryNotFoundChildException(compoundCategory.getId());
        }

        List<DQCategory> leafCategories = enrichWithChildren(dictionarySnapshot, compoundCategory.getChildren());
        // Modifies in place the category object returned by the snapshot: its children become the
        // flat leaf list, so nested compounds no longer appear in it.
        compoundCategory.setChildren(leafCategories);
    }

    /**
     * Performs semantic quality analysis to determine if a value conforms to a category.
     *
     * @param dictionarySnapshot The dictionary snapshot for analysis context
     * @param category The category to validate against
     * @param value The value to validate
     * @return true if the value conforms to the semantic type, false otherwise
     */
    private static boolean analyzeSemanticQuality(DictionarySnapshot dictionarySnapshot,
                                                  DQCategory category,
                                                  String value) {
        // A new analyzer is built on every call. It runs after flattening, so a compound category
        // arrives with leaf children only.
        SemanticQualityAnalyzer qualityAnalyzer = new SemanticQualityAnalyzer(dictionarySnapshot, new String[0]);
        return qualityAnalyzer.isValid(category, value);
    }

    /**
     * This method iterates over each child category and depending on its type, it either adds
     * the category directly to the results (for DICT and REGEX types) or recursively processes
     * the child categories of COMPOUND types. For child categories with unsupported types,
     * no action is taken (the category is ignored).
     *
     * @param dictionarySnapshot
     *         snapshot dictionary, not null
     * @param dqCategories
     *         list of {@link DQCategory} to filter with child included
     *
     * @return  list of {@link DQCategory} with leaf children
     */
    private static List<DQCategory> enrichWithChildren(DictionarySnapshot dictionarySnapshot, final List<DQCategory> dqCategories) {
        // Results follow a depth-first walk. A leaf reachable through two parents is added twice.
        List<DQCategory> categories = new ArrayList<>();
        for (DQCategory dqCategory : dqCategories) {
            // Each child is re-read by id from the snapshot, so the snapshot's definition is used
            // rather than the object held in the parent's list.
            DQCategory category = dictionarySnapshot.getDQCategoryById(dqCategory.getId());
            switch (category.getType()) {
                case DICT:
                    // Case when found a leaf category
                case REGEX:
                    // DICT falls through to REGEX: both are leaves and are added as they are.
                    categories.add(category);
                    break;
                case COMPOUND:
                    // Nested compounds are flattened recursively. Falling into the empty default
                    // afterwards has no effect.
                    categories.addAll(enrichWithChildren(dictionarySnapshot, category.getChildren()));
                default:
                    // Skip all others
            }
        }
        return categories;
    }
}
