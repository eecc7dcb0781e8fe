package com.caltenor.rules.validation;

/**
 * Outcome of one rule on one record; NO_RESULT is the aggregate of a rule that holds no result.
 */
public enum ValidationResult {
    VALID,
    INVALID,
    NOT_APPLICABLE,
    NOT_EXECUTABLE,
    NO_RESULT
}
