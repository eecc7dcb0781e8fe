/*
 * Checks which function calls checkFunctionValid lets through in a list of conditions.
 */
package com.caltenor.rules.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionConvertUtilTest {

    @Test
    void onlyRuleFunctionsAndCastsPass() {
        assertTrue(ExpressionConvertUtil.checkFunctionValid(List.of("isOfSemanticType(country, 'COUNTRY')",
                "double(age) > 1.0 && bool(flag) && string(id).startsWith('A')", "isInTheLast(day, 'P7D')")));
        // One disallowed call fails the whole list; isTrue and size are both refused here.
        assertFalse(ExpressionConvertUtil.checkFunctionValid(List.of("isTrue(a)", "size(name) > 2")));
        // A null or empty list passes.
        assertTrue(ExpressionConvertUtil.checkFunctionValid(null));
        assertTrue(ExpressionConvertUtil.checkFunctionValid(List.of()));
    }
}
