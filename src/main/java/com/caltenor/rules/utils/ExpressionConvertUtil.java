/*
 * Scans expressions for every identifier followed by an opening parenthesis and accepts them only
 * when each such name is a cast keyword or a name DQRuleFunctions recognises.
 */
package com.caltenor.rules.utils;

import com.caltenor.rules.functions.DQRuleFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionConvertUtil {

    /**
     * Cast-style names allowed in expressions besides the rule functions; matching is
     * case-sensitive.
     */
    private static final String[] KEY_WORDS = {"double", "string", "bool"};

    /**
     * Null or empty input gives true, and the first unrecognised name gives false. Example: for
     * "double(x) > foo(y)", double passes as a keyword, and the result is false if
     * fromFunctionName("foo") is null.
     */
    public static boolean checkFunctionValid(List<String> expressions) {
        if (expressions == null || expressions.isEmpty()) {
            return true;
        }

        // The regex also matches names inside string literals and method-call syntax, so 'a(b'
        // checks a and x.size() checks size.
        Pattern pattern = Pattern.compile("([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");

        for (String expr : expressions) {
            Matcher matcher = pattern.matcher(expr);
            while (matcher.find()) {
                String functionName = matcher.group(1);
                if (!Arrays.asList(KEY_WORDS).contains(functionName) && DQRuleFunctions.fromFunctionName(functionName) == null) {
                    return false;
                }
            }
        }

        return true;
    }
}
