package com.caltenor.rules.validation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Validation result with field mapping information.
 * <p>
 * Associates a validation result with the fields involved and the rule mapping ID
 * that produced it.
 * </p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationWithMapping {
    private ValidationResult validationResult;
    /**
     * Sanitized names of the then or else fields, not the configured names.
     */
    private List<String> fieldNames;
    /**
     * The producing rule's ruleMappingId.
     */
    private String mappingId;

}
