/*
 * Builds one ValidationRuleProcessing per configured rule, in rule order. Records are passed
 * through the inherited execute. end then gathers each rule's result object into one list, which
 * getResults exposes.
 */
package com.caltenor.rules.validation;

import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.RuleProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

public class ValidationRuleProcessor extends RuleProcessor<ValidationRuleProcessing> {

    private final List<ValidationRuleProcessingResult> results = new ArrayList<>();

    public ValidationRuleProcessor(Schema schema, List<ValidationConfiguration.Rule> rules, DictionarySnapshot dictionarySnapshot, String zoneId) {
        // Fills the inherited executions list; a rule missing its ids, definition or target fields
        // makes construction throw NullPointerException.
        this.executions = rules.stream()
                .map(rule -> new ValidationRuleProcessing(rule, dictionarySnapshot, zoneId))
                .collect(Collectors.toList());
    }
    /**
     * Same as above, but with the default zone id from DQDataUtils.
     */
    public ValidationRuleProcessor(Schema schema, List<ValidationConfiguration.Rule> rules, DictionarySnapshot dictionarySnapshot) {
        this.executions = rules.stream()
                .map(rule -> new ValidationRuleProcessing(rule, dictionarySnapshot, DQDataUtils.DEFAULTZONEID))
                .collect(Collectors.toList());
    }

    @Override
    public boolean execute(Map<String, Object> data) {
        return super.execute(data);
    }

    @Override
    public void end() {
        // The same result objects the rules keep filling are added, not copies. Each call to end
        // appends them again, so it belongs after the last record.
        executions.forEach(execution -> {
            results.add(execution.getResults());
        });
    }

    @Override
    public List<ValidationRuleProcessingResult> getResults() {
        return results;
    }
}
