/*
 * Runs isOfSemanticType for five categories over three records and checks which values each
 * category accepts.
 */
package com.caltenor.rules.functions;

import static com.caltenor.rules.RuleTestSupport.rule;
import static com.caltenor.rules.RuleTestSupport.run;
import static com.caltenor.rules.validation.ValidationResult.INVALID;
import static com.caltenor.rules.validation.ValidationResult.NOT_EXECUTABLE;
import static com.caltenor.rules.validation.ValidationResult.VALID;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.validation.ValidationConfiguration.FieldDefinition;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IsOfSemanticTypeTest {

    private static final FieldDefinition COUNTRY = new FieldDefinition("country", "text");

    private static final FieldDefinition CONTACT = new FieldDefinition("contact", "text");

    @Test
    void valuesAreCheckedAgainstTheDictionaryCategories() {
        // Each rule reads only the field it checks, though every record holds both fields.
        var results = run(DQDataUtils.DEFAULTZONEID, List.of(
                rule("dict", null, "isOfSemanticType(country, 'COUNTRY')", null, COUNTRY),
                rule("regex", null, "isOfSemanticType(contact, 'EMAIL')", null, CONTACT),
                rule("compound-of-regex", null, "isOfSemanticType(contact, 'CONTACT')", null, CONTACT),
                rule("compound-of-dict", null, "isOfSemanticType(country, 'LOCATION')", null, COUNTRY),
                rule("unknown", null, "isOfSemanticType(country, 'NO_SUCH_TYPE')", null, COUNTRY)),
                Map.of("country", "France", "contact", "ann@example.com"),
                Map.of("country", "Narnia", "contact", "(212) 555-0100"),
                Map.of("country", "Texas", "contact", "not a contact"));

        // COUNTRY accepts France only; Narnia and Texas fail.
        assertEquals(List.of(VALID, INVALID, INVALID), results.get(0));
        // EMAIL accepts the address but not the phone number.
        assertEquals(List.of(VALID, INVALID, INVALID), results.get(1));
        // CONTACT also accepts the phone number, so it is wider than EMAIL.
        assertEquals(List.of(VALID, VALID, INVALID), results.get(2));
        // LOCATION accepts Texas, which COUNTRY rejected, but still rejects Narnia.
        assertEquals(List.of(VALID, INVALID, VALID), results.get(3));
        // An unknown category makes each record NOT_EXECUTABLE, not INVALID.
        assertEquals(List.of(NOT_EXECUTABLE, NOT_EXECUTABLE, NOT_EXECUTABLE), results.get(4));
    }
}
