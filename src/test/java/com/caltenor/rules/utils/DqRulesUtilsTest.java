/*
 * Checks how DqRulesUtils.validateFieldsType converts record values by declared field type and how
 * a rule's results are scored.
 */
package com.caltenor.rules.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;
import com.caltenor.rules.validation.ValidationConfiguration.TargetFields;
import com.caltenor.rules.validation.ValidationResult;
import com.caltenor.rules.validation.ValidationRuleProcessingResult;
import com.caltenor.rules.validation.ValidationWithMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DqRulesUtilsTest {

    @Test
    void validateFieldsTypeConvertsEachDeclaredType() {
        Map<String, Object> record = new HashMap<>();
        record.put("comma", "1,5");
        record.put("dot", "2.5");
        record.put("word", "abc");
        record.put("suffixed", "12kg");
        record.put("grouped", "1.234,5");
        record.put("upper", "TRUE");
        record.put("mixed", "fAlSe");
        record.put("missing_flag", null);
        record.put("missing_text", null);
        record.put("odd", "x");
        // The fields are spread over the if, then and else lists, and all three lists are
        // converted.
        var fields = new TargetFields(
                List.of(new FieldDefinition("comma", "number"), new FieldDefinition("dot", "number"),
                        new FieldDefinition("word", "number"), new FieldDefinition("suffixed", "number"),
                        new FieldDefinition("grouped", "number")),
                List.of(new FieldDefinition("upper", "boolean"), new FieldDefinition("mixed", "BOOLEAN"),
                        new FieldDefinition("missing_flag", "boolean"), new FieldDefinition("missing_text", "text")),
                List.of(new FieldDefinition("odd", "colour")));

        // The converted values come back in a map keyed by field name.
        var result = DqRulesUtils.validateFieldsType(record, fields, Map.of());

        // A number field takes a comma or a dot as the decimal mark, so "1,5" gives 1.5.
        assertEquals(1.5, result.get("comma"));
        assertEquals(2.5, result.get("dot"));
        // Text that does not parse, including "12kg" and the grouped "1.234,5", is kept as the
        // original string, not rejected.
        assertEquals("abc", result.get("word"));
        assertEquals("12kg", result.get("suffixed"));
        assertEquals("1.234,5", result.get("grouped"));
        // Neither the value's case nor the type name's case matters: "BOOLEAN" works like
        // "boolean".
        assertEquals(true, result.get("upper"));
        assertEquals(false, result.get("mixed"));
        // A null boolean stays null, while a null text field becomes empty text.
        assertNull(result.get("missing_flag"));
        assertEquals("", result.get("missing_text"));
        // A field of an unknown type is left out of the result.
        assertFalse(result.containsKey("odd"));
    }

    @Test
    void qualityScoresTheFirstResult() {
        var scores = new HashMap<ValidationResult, Integer>();
        // Each holder gets exactly one result, so its score reflects that result alone.
        for (ValidationResult result : List.of(ValidationResult.VALID, ValidationResult.INVALID,
                ValidationResult.NOT_APPLICABLE, ValidationResult.NOT_EXECUTABLE)) {
            var holder = new ValidationRuleProcessingResult();
            holder.addResult(new ValidationWithMapping(result, List.of(), "m"));
            scores.put(result, DqRulesUtils.dqValidationRuleExecutionResultToQuality(holder));
        }

        assertEquals(Map.of(ValidationResult.VALID, 1, ValidationResult.INVALID, -1, ValidationResult.NOT_APPLICABLE, 0,
                ValidationResult.NOT_EXECUTABLE, -2), scores);
        // An empty holder scores -2, the same as NOT_EXECUTABLE.
        assertEquals(-2, DqRulesUtils.dqValidationRuleExecutionResultToQuality(new ValidationRuleProcessingResult()));
    }
}
