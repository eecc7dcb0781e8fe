// Stand-in for the statistics library's pattern checks, which no registry here serves.
package org.talend.dataquality.statistics.datetime;

public class DateTimePatternCheckerUtils {

    private static final String DATE_LETTERS = "yuMLdDEe";

    private static final String TIME_LETTERS = "HhKkmsSa";

    /**
     * The pattern has both date and time fields.
     */
    public static boolean isValidDateTimePattern(String pattern) {
        return hasAny(pattern, DATE_LETTERS) && hasAny(pattern, TIME_LETTERS);
    }

    /**
     * The pattern has date fields and no time field.
     */
    public static boolean isValidDatePattern(String pattern) {
        return hasAny(pattern, DATE_LETTERS) && !hasAny(pattern, TIME_LETTERS);
    }

    /**
     * Looks at the pattern letters outside quoted literals.
     */
    private static boolean hasAny(String pattern, String letters) {
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && letters.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
