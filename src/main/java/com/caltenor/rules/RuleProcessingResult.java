package com.caltenor.rules;

import com.caltenor.rules.validation.ValidationWithMapping;

import java.util.List;

/**
 * Base interface used by rules processors to get their results.
 */
public interface RuleProcessingResult {

    /**
     * Results of rule validation.
     *
     * @return List of validation results.
     */
    List<ValidationWithMapping> getResults();
}
