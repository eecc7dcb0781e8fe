/*
 * Test helpers that build Rule records, load one dictionary snapshot shared by all tests, and run
 * records through a ValidationRuleProcessor to return each rule's results.
 */
package com.caltenor.rules;

import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.Rule;
import com.caltenor.rules.validation.ValidationConfiguration.RuleDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.TargetFields;
import com.caltenor.rules.validation.ValidationResult;
import com.caltenor.rules.validation.ValidationRuleProcessor;
import com.caltenor.rules.validation.ValidationWithMapping;

import java.util.List;
import java.util.Map;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * Builds rules and runs them through ValidationRuleProcessor as a caller does.
 */
public final class RuleTestSupport {

    /**
     * Loaded on first use and then reused, so the dictionary is prepared once per JVM.
     */
    private static DictionarySnapshot snapshot;

    private RuleTestSupport() {
    }

    /**
     * A rule whose present conditions all list the given fields.
     */
    public static Rule rule(String mappingId, String ifCondition, String thenCondition, String elseCondition,
            FieldDefinition... fields) {
        List<FieldDefinition> list = List.of(fields);
        // The rule id is "rule-" plus the mapping id, so "adult" gives "rule-adult"; a null
        // condition gets null target fields.
        return new Rule("rule-" + mappingId, mappingId, "CEL", new RuleDefinition(ifCondition, thenCondition, elseCondition),
                new TargetFields(ifCondition == null ? null : list, thenCondition == null ? null : list,
                        elseCondition == null ? null : list));
    }

    /**
     * synchronized so that concurrent callers cannot load the dictionary twice.
     */
    public static synchronized DictionarySnapshot dictionary() {
        if (snapshot == null) {
            snapshot = DqArtifactsUtils.getSemanticDictionaryAndPrepareSharedRegistries().dictionarySnapshot();
        }
        return snapshot;
    }

    /**
     * Each record through the processor, then end(): each rule's results, in rule order.
     */
    @SafeVarargs
    public static List<List<ValidationResult>> run(String zoneId, List<Rule> rules, Map<String, Object>... records) {
        // One processor, with no schema and the given zone id, serves every record, so results
        // accumulate per rule.
        ValidationRuleProcessor processor = new ValidationRuleProcessor(null, rules, dictionary(), zoneId);
        for (Map<String, Object> record : records) {
            processor.execute(record);
        }
        // After end() each holder has one result per record, in record order, which the tests
        // index by position.
        processor.end();
        return processor.getResults().stream()
                .map(holder -> holder.getResults().stream().map(ValidationWithMapping::getValidationResult).toList())
                .toList();
    }
}
