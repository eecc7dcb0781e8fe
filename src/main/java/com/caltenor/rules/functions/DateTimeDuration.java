/*
 * Turns field values into a DateWithType, pairing an OffsetDateTime with the kind of pattern that
 * matched. Numeric text is read as an epoch count whose unit comes from the logical type; other
 * text goes first to the frequent formatters, then to the rest found for that string.
 * getTargetDateAndDuration wraps this for rule arguments and adds an ISO-8601 duration.
 */
package com.caltenor.rules.functions;

import com.caltenor.rules.utils.DateTimePatterns;
import com.caltenor.rules.utils.DateTimePatterns.FormatterType;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DateTimeDuration {
    /**
     * Logical type names matched against the type argument of parseEpochSecondToUTC.
     */
    private static final String DATE = "date";
    private static final String TIMESTAMP_MICROS = "timestamp-micros";
    private static final String LOCAL_TIMESTAMP_MICROS = "local-timestamp-micros";
    private static final String TIMESTAMP_NANOS = "timestamp-nanos";
    private static final String LOCAL_TIMESTAMP_NANOS = "local-timestamp-nanos";

    /**
     * The formatter type lets callers see that a DATE_ONLY value carries no time of day.
     */
    public record DateWithType(DateTimePatterns.FormatterType formatterType, OffsetDateTime date) {

    }

    /**
     * Expects args as [value, ISO-8601 duration text, logical type]; a missing value or duration
     * throws at once.
     */
    public static DateTimeDuration.TargetDateAndDuration getTargetDateAndDuration(Object[] args) {
        final Object fieldValue = args[0];
        if (fieldValue == null) {
            throw new IllegalArgumentException("dateStr is null");
        }

        final Object duration = args[1];
        if (duration == null) {
            throw new IllegalArgumentException("duration is null");
        }

        final Object logicalType = args[2];
        // A null type becomes an empty string because a String switch cannot take null; it then
        // falls to the milliseconds branch.
        String logicalTypeStr = logicalType == null ? "" : logicalType.toString();
        try {
            String fieldValueStr = fieldValue.toString();
            DateWithType dateWithType = getOffsetDateTime(fieldValueStr, logicalTypeStr);
            // Duration.parse accepts forms like "PT24H" or "P2D" (48 hours); its
            // DateTimeParseException becomes IllegalArgumentException below.
            return new TargetDateAndDuration(dateWithType, Duration.parse(duration.toString()));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Cannot parse date or duration", e);
        }
    }


    public static DateWithType getOffsetDateTime(String dateStr, String type) {
        if (StringUtils.isEmpty(dateStr)) {
            throw new IllegalArgumentException("dateStr is null or empty");
        }

        // Trimmed first, so "  1700  " counts as numeric.
        dateStr = dateStr.trim();

        if (isNumeric(dateStr)) {
            return parseEpochSecondToUTC(dateStr, type);
        } else {
            try {
                // Any IllegalArgumentException from the frequent set sends the text on to the
                // remaining formatters.
                return parseFrequent(dateStr);
            } catch (IllegalArgumentException e) {
                return parseRest(dateStr);
            }
        }
    }

    private static DateWithType parseFrequent(String date) {
        return parse(date, DateTimePatterns.frequentDateFormatters);
    }

    private static DateWithType parseRest(String date) {
        return parse(date, DateTimePatterns.findRestFormatters(date));
    }

    private static DateWithType parse(String date, Map<FormatterType, Set<DateTimeFormatter>> formatters) {

        // Groups are tried in the map's iteration order; the first group with a matching formatter
        // decides the type.
        for (var entry : formatters.entrySet()) {
            try {
                return switch (entry.getKey()) {
                    case ZONE ->
                            new DateWithType(FormatterType.ZONE, parseZoneDateToUTC(date, entry.getValue()));
                    case DATE_TIME ->
                            new DateWithType(FormatterType.DATE_TIME, parseLocalDateTimeToUTC(date, entry.getValue()));
                    case DATE_ONLY ->
                            new DateWithType(FormatterType.DATE_ONLY, parseLocalDateToUTC(date, entry.getValue()));
                };
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new IllegalArgumentException("Cannot parse date: " + date);
    }

    private static OffsetDateTime parseZoneDateToUTC(String date, Set<DateTimeFormatter> formatters) {
        for (DateTimeFormatter formatter : formatters) {
            try {
                // Keeps the offset written in the text rather than converting it to UTC.
                return ZonedDateTime.parse(date, formatter)
                        .toOffsetDateTime();
            } catch (DateTimeParseException ignored) {
            }
        }
        throw new IllegalArgumentException("Cannot parse zoned date: " + date);
    }

    private static OffsetDateTime parseLocalDateTimeToUTC(String date, Set<DateTimeFormatter> formatters) {
        for (DateTimeFormatter formatter : formatters) {
            try {
                // A wall-clock time with no zone is taken as UTC.
                return LocalDateTime.parse(date, formatter)
                        .atOffset(ZoneOffset.UTC);
            } catch (DateTimeParseException ignored) {
            }
        }
        throw new IllegalArgumentException("Cannot parse zoned date: " + date);
    }

    private static OffsetDateTime parseLocalDateToUTC(String date, Set<DateTimeFormatter> formatters) {
        for (DateTimeFormatter formatter : formatters) {
            try {
                // A plain date becomes midnight at UTC.
                return LocalDate.parse(date, formatter)
                        .atStartOfDay()
                        .atOffset(ZoneOffset.UTC);
            } catch (DateTimeParseException ignored) {
            }
        }
        throw new IllegalArgumentException("Cannot parse zoned date: " + date);
    }


    public static DateWithType parseEpochSecondToUTC(String date, String logicalType) {
        // Parsing as double allows forms like "1.5e3" (1500); the cast drops any fraction toward
        // zero.
        long epoch = (long) Double.parseDouble(date);

        return switch (logicalType) {
            // The value counts days from the epoch day, and the result is that day's midnight UTC.
            case DATE -> new DateWithType(FormatterType.DATE_ONLY,
                    LocalDate.of(1970, 1, 1)
                            .plusDays(epoch)
                            .atStartOfDay()
                            .atOffset(ZoneOffset.UTC));
            case TIMESTAMP_MICROS, LOCAL_TIMESTAMP_MICROS -> {
                // Splits microseconds into seconds and nanos: 1,500,000 gives 1 s and 500,000,000
                // ns; -1,500,000 gives -1 s and -500,000,000 ns, which Instant.ofEpochSecond
                // normalises to -1.5 s.
                long seconds = epoch / 1_000_000L;                  // 转为秒
                long nanos = (epoch % 1_000_000L) * 1_000L;         // 微秒转纳秒
                yield new DateWithType(FormatterType.DATE_TIME,
                        OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), ZoneOffset.UTC));
            }
            case TIMESTAMP_NANOS, LOCAL_TIMESTAMP_NANOS -> {
                long seconds = epoch / 1_000_000_000L;             // 转为秒
                // The nanosecond remainder keeps the sign of epoch; ofEpochSecond normalises a
                // negative adjustment.
                long nanos = epoch % 1_000_000_000L;               // 纳秒剩余部分
                yield new DateWithType(FormatterType.DATE_TIME,
                        OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), ZoneOffset.UTC));
            }
            // Any other logical type, including none, reads the value as epoch milliseconds.
            default -> new DateWithType(FormatterType.DATE_TIME,
                    OffsetDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.UTC));
        };
    }

    /**
     * Accepts the finite forms Double.parseDouble takes, such as "-5" or "1e3", but not "NaN",
     * "Infinity" or a number with a type suffix such as "5d" or "5f".
     */
    public static boolean isNumeric(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }

        try {
            // isFinite also rejects text that overflows, such as "1e400", which parses to
            // Infinity.
            return Double.isFinite(Double.parseDouble(str)) && !Character.isLetter(str.charAt(str.length() - 1));
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Couples the parsed value with the window length that date rules measure against.
     */
    protected record TargetDateAndDuration(DateWithType targetDate, Duration duration) {
    }
}
