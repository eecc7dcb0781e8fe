/*
 * Checks three DQDataUtils helpers: offset formatting, the order of the time-zone keys and the
 * timestamp converter's fallback.
 */
package com.caltenor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class DQDataUtilsTest {

    @Test
    void formatUtcOffsetWritesSignHoursAndMinutes() {
        // -330 minutes is 5 h 30 min behind UTC.
        assertEquals("UTC-05:30", DQDataUtils.formatUtcOffset("-330"));
        assertEquals("UTC+00:00", DQDataUtils.formatUtcOffset("0"));
        assertEquals("UTC+08:00", DQDataUtils.formatUtcOffset("480"));
    }

    @Test
    void timeZonesMapKeysAscendNumerically() {
        // The keys are parsed as integers, so the order checked is numeric, not textual.
        List<Integer> keys = DQDataUtils.getTimeZonesMap().keySet().stream().map(Integer::valueOf).toList();

        assertEquals(keys.stream().sorted().toList(), keys);
    }

    @Test
    void convertTimestampToUtcGivesZeroForNullAndUnsupportedTypes() {
        assertEquals(0L, DQDataUtils.convertTimestampToUTC(null));
        // Text is not converted, even when it holds epoch millis.
        assertEquals(0L, DQDataUtils.convertTimestampToUTC("1700000000000"));
    }
}
