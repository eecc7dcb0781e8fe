// Stand-in for the statistics library's chronology helper, which no registry here serves.
package org.talend.dataquality.statistics.datetime;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class ChronologyParameterManager {

    /**
     * The formatter of the pattern in the locale, on the ISO chronology.
     */
    public static DateTimeFormatter getDateTimeFormatterWithChronology(String pattern, Locale locale) {
        return DateTimeFormatter.ofPattern(pattern, locale).withChronology(IsoChronology.INSTANCE);
    }
}
