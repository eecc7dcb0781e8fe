/*
 * Collects ValidationWithMapping entries in insertion order and folds them into a single verdict.
 * getResults returns the live internal list rather than a copy, and init clears it so the object
 * can be reused.
 */
package com.caltenor.rules.validation;

import com.caltenor.rules.RuleProcessingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation specific results of a RuleProcessing.
 */
public class ValidationRuleProcessingResult implements RuleProcessingResult {

    private final List<ValidationWithMapping> results = new ArrayList<>();

    public void addResult(ValidationWithMapping result) {
        results.add(result);
    }

    @Override
    public List<ValidationWithMapping> getResults() {
        return results;
    }

    public void init() {
        results.clear();
    }

    /**
     * Precedence is NO_RESULT when empty, then any INVALID, then any NOT_EXECUTABLE, then
     * NOT_APPLICABLE only if every entry is. For example, [VALID, NOT_APPLICABLE] gives VALID, and
     * [NOT_EXECUTABLE, INVALID] gives INVALID.
     */
    public ValidationResult aggregateResults() {
        if (results.isEmpty()) {
            return ValidationResult.NO_RESULT;
        }

        if (results.stream().anyMatch(r -> r.getValidationResult() == ValidationResult.INVALID)) {
            return ValidationResult.INVALID;
        }

        if (results.stream().anyMatch(r -> r.getValidationResult() == ValidationResult.NOT_EXECUTABLE)) {
            return ValidationResult.NOT_EXECUTABLE;
        }

        if (results.stream().allMatch(r -> r.getValidationResult() == ValidationResult.NOT_APPLICABLE)) {
            return ValidationResult.NOT_APPLICABLE;
        }

        return ValidationResult.VALID;
    }
}
