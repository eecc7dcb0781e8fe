// Stand-in for the statistics library's date pattern detection, which no registry here serves. It
// knows a small table of common patterns.
package org.talend.dataquality.statistics.datetime;

import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.talend.dataquality.statistics.type.SortedList;

public class SystemDateTimePatternManager {

    /**
     * Date pattern by the regex a value of it matches, in the order they are tried.
     */
    private static final String[][] PATTERNS = {
            { "MM/dd/yyyy", "\\d{2}/\\d{2}/\\d{4}" },
            { "dd/MM/yyyy", "\\d{2}/\\d{2}/\\d{4}" },
            { "yyyy/MM/dd", "\\d{4}/\\d{2}/\\d{2}" },
            { "dd.MM.yyyy", "\\d{2}\\.\\d{2}\\.\\d{4}" },
            { "dd-MM-yyyy", "\\d{2}-\\d{2}-\\d{4}" },
            { "MM/dd/yyyy HH:mm:ss", "\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}" },
            { "yyyy-MM-dd HH:mm:ss", "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}" },
            { "d MMMM yyyy", "\\d{1,2} \\p{Alpha}+ \\d{4}" },
            { "MMMM d, yyyy", "\\p{Alpha}+ \\d{1,2}, \\d{4}" } };

    private static final Locale LOCALE = Locale.US;

    /**
     * The patterns whose regex matches the value and whose formatter parses it, each with its
     * locale, in the table's order; empty when none fits. The compiled table is kept in the cache
     * after the first call.
     */
    public static Map<String, Locale> getDatePatterns(String value, SortedList<Map<Pattern, String>> cache) {
        if (cache.isEmpty()) {
            Map<Pattern, String> compiled = new LinkedHashMap<>();
            for (String[] entry : PATTERNS) {
                compiled.put(Pattern.compile(entry[1]), entry[0]);
            }
            cache.add(compiled);
        }
        Map<String, Locale> found = new LinkedHashMap<>();
        cache.get(0).forEach((regex, pattern) -> {
            if (regex.matcher(value).matches() && parses(value, pattern)) {
                found.put(pattern, LOCALE);
            }
        });
        return found;
    }

    private static boolean parses(String value, String pattern) {
        try {
            ChronologyParameterManager.getDateTimeFormatterWithChronology(pattern, LOCALE).parse(value);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
