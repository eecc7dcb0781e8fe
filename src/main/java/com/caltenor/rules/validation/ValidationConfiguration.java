/*
 * Holds one validation job's settings: a schema name, a flag for aggregated results, and the
 * rules. Each rule pairs if, then and else expression strings with the fields each expression
 * reads, using the nested records below.
 */
package com.caltenor.rules.validation;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration for a validation job: the validation schema and the validation rules.
 */
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class ValidationConfiguration {
    private String validationSchema;
    private boolean onlyAggregatedResults;
    private List<Rule> rules;

    public record Rule(
            String ruleId,
            String ruleMappingId,
            String ruleLanguage,
            RuleDefinition ruleDefinition,
            TargetFields targetFields
    ) {
    }

    public record RuleDefinition(
            String ifCondition,
            String thenCondition,
            String elseCondition
    ) {
    }

    public record TargetFields(
            List<FieldDefinition> ifConditionFields,
            List<FieldDefinition> thenConditionFields,
            List<FieldDefinition> elseConditionFields
    ) {
    }

    public record FieldDefinition(String field, String type) {
        /**
         * The one-argument form leaves the type null; ValidationRuleProcessing reads only the
         * field name.
         */
        public FieldDefinition(String field) {
            this(field, null);
        }
    }
}
