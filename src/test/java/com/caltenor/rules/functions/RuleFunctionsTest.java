/*
 * Checks the functions a rule condition may call by running one rule per condition over records
 * that each hold one value. checkAll turns each condition into a rule whose mapping id is the
 * condition text and wraps each value as a record. It returns, for each rule, the results in
 * record order, and check keeps only the first rule's list.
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
import com.caltenor.rules.validation.ValidationResult;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class RuleFunctionsTest {

    /**
     * A generic field hands its value to the rule as it is.
     */
    private static final FieldDefinition VALUE = new FieldDefinition("value", "generic");

    private static final FieldDefinition EXPECTED = new FieldDefinition("expected", "number");

    /**
     * One rule over records that each hold the given value.
     */
    private static List<ValidationResult> check(String zoneId, String condition, Object... values) {
        return checkAll(zoneId, List.of(condition), values).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<List<ValidationResult>> checkAll(String zoneId, List<String> conditions, Object... values) {
        return run(zoneId, conditions.stream().map(condition -> rule(condition, null, condition, null, VALUE)).toList(),
                Stream.of(values).map(value -> Map.<String, Object>of("value", value)).toArray(Map[]::new));
    }

    @Test
    void isTrueAndIsFalseReadTextAndBooleansAndRejectOtherText() {
        // Case is ignored for text and booleans pass through; text that is no boolean word makes
        // the rule NOT_EXECUTABLE.
        assertEquals(List.of(VALID, VALID, INVALID, INVALID, NOT_EXECUTABLE),
                check(DQDataUtils.DEFAULTZONEID, "isTrue(value)", "TRUE", true, "false", false, "yes"));
        assertEquals(List.of(VALID, VALID, INVALID, NOT_EXECUTABLE),
                check(DQDataUtils.DEFAULTZONEID, "isFalse(value)", "false", false, "TRUE", "yes"));
    }

    @Test
    void isEmptyTakesOnlyEmptyTextAndIsBlankAlsoWhitespace() {
        // For "", "  " and "a", only "" is empty, while "  " is also blank.
        assertEquals(List.of(List.of(VALID, INVALID, INVALID), List.of(VALID, VALID, INVALID)),
                checkAll(DQDataUtils.DEFAULTZONEID, List.of("isEmpty(value)", "isBlank(value)"), "", "  ", "a"));
    }

    @Test
    void doubleConvertsNumbersAndDotOrCommaTextAndBoolReadsTextInAnyCase() {
        var results = run(DQDataUtils.DEFAULTZONEID,
                List.of(rule("double", null, "double(value) == expected", null, VALUE, EXPECTED),
                        rule("literal", null, "double(2) == 2.0", null),
                        rule("receiver", null, "(2).double() == 2.0 && (2.5).double() == 2.5 && size(value).double() == 3.0", null, VALUE)),
                Map.of("value", 3.5, "expected", "3.5"), Map.of("value", 3L, "expected", "3"),
                Map.of("value", "2.5", "expected", "2.5"), Map.of("value", "3,5", "expected", "3.5"),
                Map.of("value", "abc", "expected", "0"), Map.of("value", "12kg", "expected", "12"));
        // double reads "3,5" as 3.5, so a comma decimal mark works; "abc" and "12kg" are not
        // numbers and give NOT_EXECUTABLE.
        assertEquals(List.of(VALID, VALID, VALID, VALID, NOT_EXECUTABLE, NOT_EXECUTABLE), results.get(0));
        // A rule without fields still runs once per record.
        assertEquals(List.of(VALID, VALID, VALID, VALID, VALID, VALID), results.get(1));
        // size needs text, so the numbers 3.5 and 3 are NOT_EXECUTABLE. "12kg" has size 4, so 4.0
        // == 3.0 is INVALID, and the three-character texts pass.
        assertEquals(List.of(NOT_EXECUTABLE, NOT_EXECUTABLE, VALID, VALID, VALID, INVALID), results.get(2));

        // The function and method forms agree: text in any case is read, and "abc" is
        // NOT_EXECUTABLE.
        assertEquals(List.of(List.of(VALID, VALID, INVALID, NOT_EXECUTABLE), List.of(VALID, VALID, INVALID, NOT_EXECUTABLE)),
                checkAll(DQDataUtils.DEFAULTZONEID, List.of("bool(value)", "value.bool()"), "tRuE", true, "FALSE", "abc"));
    }

    @Test
    void startsWithAndLowerAsciiWorkOnText() {
        assertEquals(List.of(VALID, INVALID),
                check(DQDataUtils.DEFAULTZONEID, "value.lowerAscii().startsWith('ab')", "ABc", "xab"));
    }

    @Test
    void timestampReadsIsoTextAndEpochMillis() {
        // ISO text, epoch millis as a number and epoch millis as text all give the same instant;
        // one second later is INVALID.
        assertEquals(List.of(VALID, VALID, VALID, INVALID, NOT_EXECUTABLE),
                check(DQDataUtils.DEFAULTZONEID, "timestamp(value) == 1700000000000", "2023-11-14T22:13:20Z",
                        1700000000000L, "1700000000000", "2023-11-14T22:13:21Z", "not a date"));
    }

    @Test
    void dateFunctionsCompareWithNowInEveryDateForm() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // A +02:00 offset checks that date-times are compared by instant, not by their local
        // fields.
        ZoneOffset plusTwo = ZoneOffset.ofHours(2);

        var results = checkAll(DQDataUtils.DEFAULTZONEID,
                List.of("isInTheLast(value, 'P7D')", "isInTheNext(value, 'P7D')", "isBeforeTheLast(value, 'P7D')",
                        "isAfterTheNext(value, 'P7D')", "isInThePast(value)", "isInTheFuture(value)"),
                today.toString(),
                today.minusDays(3).toString(),
                now.minusDays(3).withOffsetSameInstant(plusTwo).toString(),
                now.minusDays(3).toInstant().toEpochMilli(),
                today.plusDays(3).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                today.minusDays(10).toString(),
                now.plusDays(10).withOffsetSameInstant(plusTwo).toString(),
                "not a date");

        // Records: today, 3 days ago as a date, a date-time and epoch millis, 3 days ahead as
        // MM/dd/yyyy, 10 days ago, 10 days ahead, no date.
        assertEquals(List.of(VALID, VALID, VALID, VALID, INVALID, INVALID, INVALID, NOT_EXECUTABLE), results.get(0));
        // Today counts as within the next seven days, as does three days ahead written as
        // MM/dd/yyyy.
        assertEquals(List.of(VALID, INVALID, INVALID, INVALID, VALID, INVALID, INVALID, NOT_EXECUTABLE), results.get(1));
        // Only the date ten days ago lies before the last seven days.
        assertEquals(List.of(INVALID, INVALID, INVALID, INVALID, INVALID, VALID, INVALID, NOT_EXECUTABLE), results.get(2));
        // Only the date-time ten days ahead lies after the next seven days.
        assertEquals(List.of(INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, VALID, NOT_EXECUTABLE), results.get(3));
        // Today is not in the past, but all three forms of three days ago are.
        assertEquals(List.of(INVALID, VALID, VALID, VALID, INVALID, VALID, INVALID, NOT_EXECUTABLE), results.get(4));
        // Nor is today in the future; only the values ahead are.
        assertEquals(List.of(INVALID, INVALID, INVALID, INVALID, VALID, INVALID, VALID, NOT_EXECUTABLE), results.get(5));
    }

    @Test
    void zoneIdShiftsALocalDateTimeBeforeComparing() {
        // A local date-time without a zone, three hours ahead of the UTC clock.
        String inThreeHours = LocalDateTime.now(ZoneOffset.UTC).plusHours(3).toString();

        assertEquals(List.of(VALID), check(DQDataUtils.DEFAULTZONEID, "isInTheFuture(value)", inThreeHours));
        // At UTC+08:00 that local time is five hours before now in UTC, so it is no longer in the
        // future.
        assertEquals(List.of(INVALID), check(DQDataUtils.formatUtcOffset("480"), "isInTheFuture(value)", inThreeHours));
    }
}
