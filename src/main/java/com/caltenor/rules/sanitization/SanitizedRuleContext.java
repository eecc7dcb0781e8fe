package com.caltenor.rules.sanitization;

import com.caltenor.rules.utils.DqRulesUtils;
import com.caltenor.rules.validation.ValidationConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Helper class that holds the mapping between original and sanitized field names of a rule.
 * This provides a consistent way to manage and track field name transformations throughout the validation process.
 */
public class SanitizedRuleContext {

    // Map to store mapping between original field names and sanitized names
    private final Map<String, String> sanitizedFieldMap;

    /**
     * Constructor that initializes the sanitization context for a validation rule
     *
     * @param rule The validation rule being processed
     */
    public SanitizedRuleContext(ValidationConfiguration.Rule rule) {
        // Build the mapping between original and sanitized field names
        this.sanitizedFieldMap = FieldNameSanitizer.buildSanitizedFieldMap(rule);
    }

    /**
     * Get the sanitized version of an expression that only includes the fields in scope
     *
     * @param expression The original expression to sanitize
     * @param fieldsInScope List of field names that are in scope for this expression
     * @return The sanitized expression with only in-scope field names replaced
     */
    public String sanitizeExpression(String expression, List<String> fieldsInScope) {
        // Restricts the rule's mapping to the in-scope names, so fields from other condition parts
        // are not rewritten in this expression. In-scope names that the rule does not declare are
        // ignored.
        var filteredMap = sanitizedFieldMap.entrySet().stream()
                .filter(entry -> fieldsInScope.contains(entry.getKey()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));

        return FieldNameSanitizer.sanitizeExpression(expression, filteredMap);
    }

    /**
     * Sanitize a list of field names using the context's field map
     *
     * @param fields List of field names to sanitize
     * @return The sanitized field list
     */
    public List<String> sanitizeFields(List<String> fields) {
        // Names the rule does not declare map to null and are dropped. The result can therefore be
        // shorter than the input, and positions need not line up with it.
        return fields.stream()
                .map(sanitizedFieldMap::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Sanitize field names in a data record and ensure types match target fields
     *
     * @param record The original data record with unsanitized field names
     * @param targetFields The target fields definition containing field types
     * @return A new map with sanitized field names and correct field types
     */
    public Map<String, Object> sanitizeAndValidateRecord(Map<String, Object> record, ValidationConfiguration.TargetFields targetFields) {
        // The result is keyed by sanitized names and holds only fields that the target definitions
        // declare with a recognised type.
        return DqRulesUtils.validateFieldsType(record, targetFields, sanitizedFieldMap);
    }
}
