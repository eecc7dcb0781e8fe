package com.caltenor.rules.sanitization;

import com.caltenor.rules.validation.ValidationConfiguration;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.sdk.component.api.record.Schema;

/**
 * Utility class for handling field name sanitization throughout the validation process.
 * This ensures consistent field name handling across CEL expressions, field lists, and data maps.
 */
public class FieldNameSanitizer {

    /**
     * Creates a consistent mapping of original field names to sanitized names.
     *
     * @param rule The validation rule containing field definitions
     * @return A map of original field names to their sanitized versions
     */
    public static Map<String, String> buildSanitizedFieldMap(ValidationConfiguration.Rule rule) {
        // Get all column field names from the rule
        List<String> originalFieldNames = getAllTargetFields(rule);

        // Create a map of original field names to sanitized names
        return originalFieldNames.stream()
                .collect(Collectors.toMap(
                        original -> original,
                        Schema::sanitizeConnectionName,
                        (existing, replacement) -> existing // Handle potential duplicate keys
                ));
    }

    /**
     * Sanitize a CEL expression by replacing the original field names with their sanitized versions.
     *
     * @param celExpression The original CEL expression
     * @param fieldsMap Map of original field names to sanitized names
     * @return The sanitized CEL expression
     */
    public static String sanitizeExpression(String celExpression, Map<String, String> fieldsMap) {
        // Null and blank expressions are returned exactly as given, including null.
        if (celExpression == null || celExpression.isBlank()) {
            return celExpression;
        }

        // Check if any field names need to be replaced
        boolean hasChanges = fieldsMap.entrySet().stream()
                .anyMatch(entry -> !entry.getKey().equals(entry.getValue()));

        if (!hasChanges) {
            return celExpression; // No need to modify the expression
        }

        // Replace each original field name with its sanitized version
        String sanitizedExpression = celExpression;
        // This is plain substring replacement, longest name first so that a name contained in
        // another is not replaced inside it, with no regard to identifier boundaries or string
        // literals. A name in quoted text is rewritten as well.
        for (Map.Entry<String, String> entry : fieldsMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingInt(String::length).reversed())).toList()) {
            sanitizedExpression = sanitizedExpression.replace(entry.getKey(), entry.getValue());
        }

        return sanitizedExpression;
    }

    /**
     * Extract all field names from a validation rule.
     *
     * @param rule The validation rule
     * @return A list of all target field names
     */
    public static List<String> getAllTargetFields(ValidationConfiguration.Rule rule) {
        // Collects names from the if, then and else lists in that order and skips absent lists.
        // distinct() keeps the first occurrence, so the result has no duplicates.
        return Stream.of(
                        rule.targetFields().ifConditionFields(),
                        rule.targetFields().thenConditionFields(),
                        rule.targetFields().elseConditionFields())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ValidationConfiguration.FieldDefinition::field)
                .distinct()
                .toList();
    }

    /**
     * Sanitize a list of field names.
     *
     * @param fieldNames List of original field names
     * @return List of sanitized field names
     */
    public static List<String> sanitizeFieldList(List<String> fieldNames) {
        // Null names are dropped, so the result can be shorter than the input. Each remaining name
        // is sanitized on its own, not through a rule's map.
        return fieldNames.stream()
                .filter(Objects::nonNull)
                .map(Schema::sanitizeConnectionName)
                .toList();
    }


}
