/*
 * Checks how ValidationRuleProcessor chooses between then and else by the if condition, and how
 * rules that fail to compile or yield no boolean show up. It also checks how a holder aggregates
 * its results and how field names with spaces map to record keys.
 */
package com.caltenor.rules.validation;

import static com.caltenor.rules.RuleTestSupport.dictionary;
import static com.caltenor.rules.RuleTestSupport.rule;
import static com.caltenor.rules.RuleTestSupport.run;
import static com.caltenor.rules.validation.ValidationResult.INVALID;
import static com.caltenor.rules.validation.ValidationResult.NOT_APPLICABLE;
import static com.caltenor.rules.validation.ValidationResult.NOT_EXECUTABLE;
import static com.caltenor.rules.validation.ValidationResult.NO_RESULT;
import static com.caltenor.rules.validation.ValidationResult.VALID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValidationRuleProcessorTest {

    private static final FieldDefinition AGE = new FieldDefinition("age", "number");

    private static final FieldDefinition MEMBER = new FieldDefinition("member", "text");

    @Test
    void ifSelectsThenOrElseAndMissingConditionsAreNotApplicable() {
        // adult requires member to be true from age 18 and false below it.
        var rules = List.of(
                rule("adult", "age >= 18.0", "isTrue(member)", "isFalse(member)", AGE, MEMBER),
                rule("no-if", null, "age < 65.0", null, AGE),
                rule("no-branch", "age >= 18.0", null, null, AGE));

        // The ages arrive as text, and the number field definition converts them before they are
        // compared with 18.0.
        var results = run(DQDataUtils.DEFAULTZONEID, rules,
                Map.of("age", "20", "member", "true"),
                Map.of("age", "10", "member", "true"),
                Map.of("age", "10", "member", "false"),
                Map.of("age", "70", "member", "TRUE"));

        // Record 2 is under 18 with member true, so isFalse fails; record 4's "TRUE" passes
        // isTrue.
        assertEquals(List.of(VALID, INVALID, VALID, VALID), results.get(0));
        // Without an if, then always applies, and only 70 < 65.0 fails.
        assertEquals(List.of(VALID, VALID, VALID, INVALID), results.get(1));
        // An if with neither branch leaves every record NOT_APPLICABLE.
        assertEquals(List.of(NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE), results.get(2));
    }

    @Test
    void failingRulesAreNotExecutableAndExecuteIsFalseForThemAndForInvalidRecords() {
        var processor = new ValidationRuleProcessor(null, List.of(
                rule("good", null, "age > 1.0", null, AGE),
                rule("no-compile", null, "age >", null, AGE),
                rule("not-boolean", null, "member", null, MEMBER)), dictionary());

        // One failing rule makes execute false even though the good rule passes.
        assertFalse(processor.execute(Map.of("age", "5", "member", "x")));
        var onlyGood = new ValidationRuleProcessor(null, List.of(rule("good", null, "age > 1.0", null, AGE)), dictionary());
        // execute is true only when every rule is VALID: age 5 passes and age 0 fails.
        assertTrue(onlyGood.execute(Map.of("age", "5")));
        assertFalse(onlyGood.execute(Map.of("age", "0")));
        processor.end();

        var results = processor.getResults();
        // Holders keep rule order, and each result carries its rule's mapping id.
        assertEquals(List.of("good", "no-compile", "not-boolean"),
                results.stream().map(holder -> holder.getResults().get(0).getMappingId()).toList());
        // Both failing rules become NOT_EXECUTABLE rather than INVALID.
        assertEquals(List.of(VALID, NOT_EXECUTABLE, NOT_EXECUTABLE),
                results.stream().map(holder -> holder.getResults().get(0).getValidationResult()).toList());
        // A rule that failed to compile still reports its target fields.
        assertEquals(List.of("age"), results.get(1).getResults().get(0).getFieldNames());
    }

    @Test
    void aggregateRanksInvalidOverNotExecutableOverNotApplicableOverValid() {
        var holder = new ValidationRuleProcessingResult();
        // An empty holder aggregates to NO_RESULT.
        assertEquals(NO_RESULT, holder.aggregateResults());
        holder.addResult(new ValidationWithMapping(NOT_APPLICABLE, List.of(), "m"));
        assertEquals(NOT_APPLICABLE, holder.aggregateResults());
        holder.addResult(new ValidationWithMapping(VALID, List.of(), "m"));
        // VALID outranks NOT_APPLICABLE, so one passing record lifts the aggregate.
        assertEquals(VALID, holder.aggregateResults());
        holder.addResult(new ValidationWithMapping(NOT_EXECUTABLE, List.of(), "m"));
        // NOT_EXECUTABLE outranks VALID.
        assertEquals(NOT_EXECUTABLE, holder.aggregateResults());
        holder.addResult(new ValidationWithMapping(INVALID, List.of(), "m"));
        // INVALID outranks each of the other results added.
        assertEquals(INVALID, holder.aggregateResults());
        // init() empties the holder, so the aggregate is back to NO_RESULT.
        holder.init();
        assertEquals(NO_RESULT, holder.aggregateResults());
    }

    @Test
    void fieldNamedWithASpaceIsReadUnderItsSanitizedKey() {
        var firstName = new FieldDefinition("first name", "text");
        var processor = new ValidationRuleProcessor(null,
                List.of(rule("name", null, "first name == 'Ann'", null, firstName),
                        rule("names", null, "first name 2 == first name", null, firstName,
                                new FieldDefinition("first name 2", "text"))),
                dictionary(), DQDataUtils.DEFAULTZONEID);
        // Records carry the sanitized keys, with spaces replaced by underscores.
        processor.execute(Map.of("first_name", "Ann", "first_name_2", "Ann"));
        processor.execute(Map.of("first_name", "Bob", "first_name_2", "Ann"));
        processor.end();

        var results = processor.getResults().get(0).getResults();
        assertEquals(List.of(VALID, INVALID), results.stream().map(ValidationWithMapping::getValidationResult).toList());
        // Reported field names are the sanitized ones.
        assertEquals(List.of("first_name"), results.get(0).getFieldNames());
        assertEquals(List.of(VALID, INVALID), processor.getResults().get(1).getResults().stream()
                .map(ValidationWithMapping::getValidationResult).toList());
    }
}
