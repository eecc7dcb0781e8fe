package com.caltenor.rules;

import com.caltenor.rules.validation.ValidationRuleProcessingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public abstract class RuleProcessor<T extends CelRuleProcessing> {

    protected List<T> executions = new ArrayList<>();

    /**
     * Execute the rule on the data.
     *
     * @param data Data to check.
     * @return True if the data is valid.
     */
    public boolean execute(Map<String, Object> data) {
        boolean result = true;
        for (CelRuleProcessing execution : executions) {
            // The non-short-circuit &= keeps every execution running after one returns false. With
            // no executions the result is true.
            result &= execution.execute(data);
        }
        return result;
    }

    /**
     * Used to conclude for the case the count of the execution willn't trigger anymore and force aggregators to
     * provide their conclusion.
     */
    public abstract void end();

    /**
     * Get the result for each CelRuleProcessing.
     *
     * @return List with the result for each rule.
     */
    public abstract List<ValidationRuleProcessingResult> getResults();

}
