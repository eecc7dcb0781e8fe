/*
 * Turns a validation processing result into an integer quality code. It also coerces record values
 * to the types declared by a rule's if, then and else field definitions. Number and boolean
 * coercion go through the public parsing helpers below, which return the input unchanged (numbers)
 * or null (booleans) when the text can't be read.
 */
package com.caltenor.rules.utils;

import com.caltenor.rules.validation.ValidationConfiguration;
import com.caltenor.rules.validation.ValidationRuleProcessingResult;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DqRulesUtils {

    /**
     * Only the first result is read. VALID gives 1, INVALID gives -1, NOT_APPLICABLE gives 0, and
     * an empty list, NOT_EXECUTABLE or NO_RESULT give -2.
     */
    public static int dqValidationRuleExecutionResultToQuality(ValidationRuleProcessingResult vrer) {
        if (vrer.getResults().isEmpty()) {
            return -2;
        }
        var vr = vrer.getResults().get(0).getValidationResult();
        // A switch expression over an enum must cover every constant, so adding a constant to that
        // enum fails compilation here until it is mapped.
        return switch (vr) {
            case VALID -> 1;
            case INVALID -> -1;
            case NOT_APPLICABLE -> 0;
            case NOT_EXECUTABLE, NO_RESULT -> -2;
        };
    }

    /**
     * Null definition lists count as empty. Only fields named in the definitions appear in the
     * output, under their sanitized names, and a later definition for the same field overwrites an
     * earlier one.
     */
    public static Map<String, Object> validateFieldsType(Map<String, Object> record, ValidationConfiguration.TargetFields targetFields, Map<String, String> sanitizedFieldMap) {
        Map<String, Object> sanitizedRecord = new HashMap<>();
        List<ValidationConfiguration.FieldDefinition> allFieldDefs = new ArrayList<>();
        allFieldDefs.addAll(targetFields.ifConditionFields() != null ? targetFields.ifConditionFields() : List.of());
        allFieldDefs.addAll(targetFields.thenConditionFields() != null ? targetFields.thenConditionFields() : List.of());
        allFieldDefs.addAll(targetFields.elseConditionFields() != null ? targetFields.elseConditionFields() : List.of());

        for (ValidationConfiguration.FieldDefinition fd : allFieldDefs) {
            String fieldName = fd.field();
            String declaredType = fd.type();

            if (fieldName == null) {
                log.warn("Field name is null for FieldDefinition: {}", fd);
                continue;
            }

            // The record is keyed by sanitized names; a field missing from sanitizedFieldMap is
            // looked up under its own name.
            String sanitizedField = sanitizedFieldMap.getOrDefault(fieldName, fieldName);
            Object value = record.get(sanitizedField);
            if (null != declaredType) {
                if (null == value) {
                    // A boolean field, in any case, keeps null. Every other declared type turns
                    // null into "".
                    if ( declaredType.equalsIgnoreCase("boolean")) {
                        sanitizedRecord.put(sanitizedField, value);
                        continue;
                    }
                    sanitizedRecord.put(sanitizedField, "");
                    continue;
                }
                // Type names match regardless of case; an unrecognized type is logged and the
                // field is left out of the result.
                switch (declaredType.toLowerCase()) {
                    case "number":
                        // An empty string stays "", "2.5" becomes 2.5, and "12kg" stays "12kg".
                        sanitizedRecord.put(sanitizedField, "".equals(value) ? value : parseDouble(value));
                        break;
                    case "boolean":
                        // Anything other than true or false, ignoring case, becomes null, so "yes"
                        // or "1" yield null.
                        sanitizedRecord.put(sanitizedField, parseBoolean(value));
                        break;
                    case "text":
                        sanitizedRecord.put(sanitizedField, value.toString());
                        break;
                    // Generic, type and date values are all passed through unchanged.
                    case "generic", "type":
                    case "date":
                        sanitizedRecord.put(sanitizedField, value);
                        break;
                    default:
                        log.warn("Unrecognized type for '{}': {}", fieldName, declaredType);
                }
            } else {
                // Without a declared type every value becomes its string form, with null mapped to
                // "".
                sanitizedRecord.put(sanitizedField, value == null ? "" : value.toString());
            }
        }
        return sanitizedRecord;
    }

    /**
     * The text is trimmed before parsing, but on failure the original untrimmed value is what
     * comes back.
     */
    private static Object parseDouble(Object value) {
        if (value == null) {
            return "";
        }
        String strValue = value.toString().trim();
        // Text that is not read to its end, such as "1.5x", "12kg" or "1.234,5", is returned
        // unchanged rather than cut to its parsed prefix.
        Double parsed = parseDecimal(strValue);
        return parsed == null ? value : parsed;
    }

    /**
     * Reads text with a dot as decimal separator or exponent form, such as "1.5e3", and, as a
     * fallback, with a comma as decimal separator, such as "3,5". Gives null when the text is not
     * a number to its end.
     */
    public static Double parseDecimal(String text) {
        // Double.parseDouble also accepts forms such as "NaN", "Infinity" and a trailing d or f
        // suffix, as in "2d".
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            ParsePosition position = new ParsePosition(0);
            // The French locale reads a comma as the decimal separator, so "3,5" gives 3.5. In
            // "3,5x" parsing stops at index 3, below the length 4, so the result is null.
            Number parsed = NumberFormat.getInstance(Locale.FRANCE).parse(text, position);
            return parsed == null || position.getIndex() < text.length() ? null : parsed.doubleValue();
        }
    }

    /**
     * Returns a Boolean object so that unreadable input can be reported as null rather than false.
     */
    public static Boolean parseBoolean(Object value) {
        if (value == null) {
            return null;
        }
        String valueString = value.toString();
        if ("true".equalsIgnoreCase(valueString)) {
            return true;
        }
        if ("false".equalsIgnoreCase(valueString)) {
            return false;
        }
        return null;
    }
}
