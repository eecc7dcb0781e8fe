/*
 * Checks the offsets in Tet's time-zone map and the abbreviations in its printed zone list.
 */
package com.caltenor.rules;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TetTest {

    @Test
    void timeZonesMapWritesQuarterAndHalfHourOffsetsExactly() {
        var keys = Tet.getTimeZonesMap().keySet();

        assertTrue(keys.contains("UTC+05:45"), keys::toString);
        // Minutes may only be 00, 30 or 45, so +05:45 must appear exactly rather than rounded.
        assertTrue(keys.stream().allMatch(key -> key.matches("UTC[+-]\\d\\d:(00|30|45)")), keys::toString);
    }

    @Test
    void timeZoneListShowsEachZonesOwnAbbreviation() {
        TimeZone defaultZone = TimeZone.getDefault();
        PrintStream out = System.out;
        var printed = new ByteArrayOutputStream();
        try {
            // With a default zone far from Los Angeles, an abbreviation taken from the default
            // zone would not match P[SD]T.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            System.setOut(new PrintStream(printed, true));
            Tet.printTimeZoneList();
        } finally {
            System.setOut(out);
            TimeZone.setDefault(defaultZone);
        }

        assertTrue(printed.toString().lines().anyMatch(line -> line.matches(".*ID: America/Los_Angeles,.*Abbreviation: P[SD]T")),
                printed::toString);
    }
}
