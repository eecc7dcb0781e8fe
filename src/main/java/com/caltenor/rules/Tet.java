/*
 * Lists time zones keyed by their current UTC offset, and tries out the parsing in
 * DateTimeDuration along with offset shifts of OffsetDateTime values. main runs the demos one
 * after another and prints each result. Each map builder reads the JDK zone rules at the current
 * instant, so the offsets include any daylight saving in effect at call time. formatUtcOffset
 * turns the minute keys from getTimeZonesMap1 into "UTC±HH:MM" text.
 */
package com.caltenor.rules;

import com.caltenor.rules.functions.DateTimeDuration;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class Tet {

    public static void printTimeZoneList() {
        String[] timeZones = TimeZone.getAvailableIDs();

        // Ordered by the whole-hour offset in slot 3, so add rejects any entry whose hour matches
        // one already kept; +05:30 and +05:00 both give 5, and only the first seen survives.
        Set<Object[]> uniqueOffsets = new TreeSet<>(Comparator.comparingInt(o -> (int) o[3]));

        // Keeps only IDs that appear as targets in ZoneId.SHORT_IDS.
        Arrays.stream(timeZones)
                .filter(ZoneId.SHORT_IDS::containsValue)
                .map(id -> {
                    TimeZone tz = TimeZone.getTimeZone(id);
                    String displayName = tz.getDisplayName();
                    SimpleDateFormat shortNameFormat = new SimpleDateFormat("z");
                    shortNameFormat.setTimeZone(tz);
                    // The abbreviation is formatted for the present moment, so it can name the
                    // daylight-saving variant while the raw offset below does not.
                    String shortName = shortNameFormat.format(new Date());
                    // Integer division of milliseconds by 3,600,000 truncates toward zero, so
                    // -12,600,000 (-3:30) becomes -3.
                    int rawOffset = tz.getRawOffset() / 3600000;
                    return new Object[]{id, displayName, shortName, rawOffset};
                })
                .forEach(uniqueOffsets::add);
        uniqueOffsets.forEach(entry -> {
            // Negative offsets print their own minus sign, so "+" is added only for zero and
            // above.
            System.out.println("UTC" + (((int) entry[3]) >= 0 ? "+" : "") + entry[3] + " ID: " + entry[0] + ", Display Name: " + entry[1] + ", Abbreviation: " + entry[2]);
        });
    }

    public static void main(String[] args) {
        long epochMilli = OffsetDateTime.now(ZoneOffset.UTC).toInstant().toEpochMilli();
        System.out.println(epochMilli);

        Date date = new Date(epochMilli);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = sdf.format(date);
        System.out.println(formattedDate);

        // A numeric millisecond string with no listed logical type takes the default branch of
        // parseEpochSecondToUTC and is read as epoch milliseconds.
        DateTimeDuration.DateWithType inputDate = DateTimeDuration.getOffsetDateTime(String.valueOf(epochMilli), "");
        System.out.println(inputDate.date());
        System.out.println(restoreOffsetDateTime(inputDate.date()));
        System.out.println(restoreOffsetDateTime(OffsetDateTime.now(ZoneOffset.UTC)));

        testConvertToUTC("Asia/Shanghai");

        getTimeZonesMap1().forEach((offset, zoneId) -> {
            System.out.println(offset + " - " + zoneId);
        });
    }

    public static void testConvertToUTC(String timeZoneId) {

        // Uses the JVM default zone's current offset, for comparison with the shifted value below.
        OffsetDateTime originalDateTime = OffsetDateTime.now(ZoneOffset.systemDefault());
        OffsetDateTime utcDateTime = convertToUTC(timeZoneId);

        System.out.println("Original DateTime (" + ZoneOffset.systemDefault() + "): " + originalDateTime);
        System.out.println("Original DateTime in UTC: " + originalDateTime.withOffsetSameInstant(ZoneOffset.UTC));
        System.out.println("Original Time in Millis: " + originalDateTime.toInstant().toEpochMilli());
        System.out.println("Converted UTC DateTime: " + utcDateTime);
        System.out.println("Converted UTC Time in Millis: " + utcDateTime.toInstant().toEpochMilli());
        System.out.println("Converted UTC DateTime in UTC: " + utcDateTime.withOffsetSameInstant(ZoneOffset.UTC));
    }


    public static OffsetDateTime convertToUTC(String timeZoneId) {
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        OffsetDateTime systemNow = OffsetDateTime.now(ZoneOffset.systemDefault());
        // getOffset at this instant includes daylight saving; dividing by 1000 turns milliseconds
        // into seconds.
        long offsetInSeconds = timeZone.getOffset(systemNow.toInstant().toEpochMilli()) / 1000;
        // minusSeconds keeps the system offset and moves the instant itself; for a +08:00 zone it
        // subtracts 28,800 seconds.
        return systemNow.minusSeconds(offsetInSeconds);
    }

    public static OffsetDateTime restoreOffsetDateTime(OffsetDateTime dateTime) {
        // plusSeconds moves the instant by the returned seconds while keeping the offset of
        // dateTime.
        return dateTime.plusSeconds(calculateTimeZoneDifferenceInHours());
    }


    /**
     * Returns seconds, not hours: the total offset of Asia/Kuching right now, such as 28,800 for
     * +08:00.
     */
    public static long calculateTimeZoneDifferenceInHours() {
        OffsetDateTime systemNow = OffsetDateTime.now(ZoneId.of("Asia/Kuching"));
        return systemNow.getOffset().getTotalSeconds();
    }

    public static Map<String, String> getTimeZonesMap() {
        Set<String> zoneIds = ZoneId.getAvailableZoneIds();
        Instant now = Instant.now();

        // Zones with the same offset collide; the merge keeps the first ID unless it contains "+",
        // and Etc/GMT+12 is stored as "UTC-12". Which ID wins depends on the set's iteration
        // order.
        HashMap<Double, String> zoneMap = zoneIds.stream()
                .collect(Collectors.toMap(
                        zoneIdStr -> {
                            ZoneId zoneId = ZoneId.of(zoneIdStr);
                            int offsetInSeconds = zoneId.getRules().getOffset(now).getTotalSeconds();
                            int hours = (offsetInSeconds / 3600);
                            int minutes = Math.abs((offsetInSeconds % 3600) / 60);

                            // Encodes hours and minutes as decimal text and parses it back: +05:30
                            // gives "+05.30", so 5.3; -03:30 gives hours -3 and minutes 30, so
                            // -3.3.
                            return Double.valueOf(String.format("%s%02d.%02d", hours >= 0 ? "+" : "-", Math.abs(hours), minutes));
                        },
                        zoneIdStr -> zoneIdStr.equals("Etc/GMT+12") ? "UTC-12" : zoneIdStr,
                        (existing, replacement) -> existing.contains("+") ? replacement : existing,
                        HashMap::new
                ));


        // Sorts ascending and rebuilds the label from the integer part and the rounded fraction
        // times 100: 5.3 gives "UTC+05:30", and -3.3 gives fraction -0.3, abs 30, so "UTC-03:30".
        return zoneMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(
                        entry -> String.format("UTC%s%02d:%02d", entry.getKey() >= 0 ? "+" : "-", Math.abs(entry.getKey().intValue()), Math.abs(Math.round((entry.getKey() % 1) * 100))),
                        Map.Entry::getValue,
                        (existing, replacement) -> existing,
                        LinkedHashMap::new
                ));
    }

    public static Map<String, String> getTimeZonesMap1() {
        Set<String> zoneIds = ZoneId.getAvailableZoneIds();
        Instant now = Instant.now();
        Map<Integer, String> zoneMap = zoneIds.stream()
                .collect(Collectors.toMap(
                        zoneIdStr -> {
                            ZoneId zoneId = ZoneId.of(zoneIdStr);
                            // The key is the offset in minutes, so +05:30 gives 330 and -03:30
                            // gives -210; the TreeMap keeps them in numeric order.
                            return zoneId.getRules().getOffset(now).getTotalSeconds() / 60;
                        },
                        zoneIdStr -> zoneIdStr.equals("Etc/GMT+12") ? "UTC-12" : zoneIdStr,
                        (existing, replacement) -> existing.contains("+") ? replacement : existing,
                        TreeMap::new
                ));

        // LinkedHashMap keeps the TreeMap's numeric order after the keys become strings, where a
        // string sort would order them differently.
        return zoneMap.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> String.valueOf(entry.getKey()),
                        Map.Entry::getValue,
                        (existing, replacement) -> existing,
                        LinkedHashMap::new
                ));
    }

    public static String formatUtcOffset(String totalMinutesStr) {
        // Non-integer text such as "5.5" throws NumberFormatException.
        int totalMinutes = Integer.valueOf(totalMinutesStr);
        // The sign is taken apart so hours and minutes come from the magnitude: "-210" gives 3 h
        // 30 min, so "UTC-03:30".
        int absMinutes = Math.abs(totalMinutes);
        int hours = absMinutes / 60;
        int minutes = absMinutes % 60;

        return String.format("UTC%s%02d:%02d",
                totalMinutes >= 0 ? "+" : "-",
                hours,
                minutes);
    }

    public static Map<String, String> getAllValidTimeZonesAsMap() {
        Set<String> zoneIds = ZoneId.getAvailableZoneIds();
        Map<String, String> timeZoneMap = new TreeMap<>(); // 使用 TreeMap 保证排序

        zoneIds.forEach(zoneIdStr -> {
            ZoneId zoneId = ZoneId.of(zoneIdStr);
            // Takes a fresh current instant for each zone.
            int offsetInSeconds = zoneId.getRules().getOffset(OffsetDateTime.now().toInstant()).getTotalSeconds();
            // Division truncates toward zero, so -12,600 seconds gives hours -3 and minutes
            // abs(-30) = 30.
            int hours = offsetInSeconds / 3600;
            int minutes = Math.abs((offsetInSeconds % 3600) / 60);

            String offset = String.format("UTC%s%02d:%02d", hours >= 0 ? "+" : "-", Math.abs(hours), minutes);
            timeZoneMap.put(zoneIdStr, offset);
        });

        return timeZoneMap;
    }
}
