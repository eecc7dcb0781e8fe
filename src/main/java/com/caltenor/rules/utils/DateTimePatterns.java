/*
 * Holds a fixed set of java.time formatters grouped by the kind of value they yield. It also
 * detects a pattern for a given string with the Talend pattern manager and turns that pattern into
 * a SMART-resolving formatter. Each detected formatter is classified, added to the shared
 * restFormatters map and returned alone as a one-entry map. restFormatters grows with every call
 * that detects a date-time or date pattern and is never cleared here.
 */
package com.caltenor.rules.utils;

import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.talend.dataquality.statistics.datetime.ChronologyParameterManager;
import org.talend.dataquality.statistics.datetime.DateTimePatternCheckerUtils;
import org.talend.dataquality.statistics.datetime.SystemDateTimePatternManager;
import org.talend.dataquality.statistics.type.SortedList;

public class DateTimePatterns {

	/**
	 * Kind of value a formatter yields: an instant with an offset or zone, a local date-time, or a
	 * date only.
	 */
	public enum FormatterType {
		ZONE,  // Date and time with zone offset
		DATE_TIME,  // Datetime in local timezone
		DATE_ONLY  // Date only
	}

	/**
	 * Built once at class load with Map.of and Set.of, so these collections reject changes.
	 */
	public static Map<FormatterType, Set<DateTimeFormatter>> frequentDateFormatters = getFrequentDateFormatters();

	/**
	 * Rest less frequent date formatters that has been detected for each formatter type.
	 */
	public static Map<FormatterType, Set<DateTimeFormatter>> restFormatters = new HashMap<>();

	// Cached pre-compiled frequent DATE patterns
	private static SortedList<Map<Pattern, String>> frequentDatePatternsCache = new SortedList<>();

	/**
	 * Only the first pattern in the detected map's iteration order is used; the loop always
	 * returns on its first pass.
	 */
	public static Map<FormatterType, Set<DateTimeFormatter>> findRestFormatters(String datestr) {
		// The cache is passed in so the pattern manager can reuse compiled patterns across calls.
		Map<String, Locale> datePatterns = SystemDateTimePatternManager.getDatePatterns(datestr, frequentDatePatternsCache);

		if (datePatterns.isEmpty()) {
			return Collections.emptyMap();
		}

		// Get any
		for(Iterator<String> it = datePatterns.keySet().iterator(); it.hasNext();) {
			String pattern = it.next();

			// Stays ZONE when the pattern is neither a valid date-time nor a valid date pattern;
			// such formatters are returned but never recorded in restFormatters.
			FormatterType formatType = FormatterType.ZONE;
			DateTimeFormatter dateTimeFormatter = ChronologyParameterManager.getDateTimeFormatterWithChronology(pattern, datePatterns.get(pattern));
			// Use SMART resolver style
			dateTimeFormatter = dateTimeFormatter.withResolverStyle(ResolverStyle.SMART);

			// The date-time check runs first, so a pattern with both date and time fields is filed
			// under DATE_TIME, not DATE_ONLY.
			if (DateTimePatternCheckerUtils.isValidDateTimePattern(pattern)) {
				formatType = FormatterType.DATE_TIME;
				restFormatters.computeIfAbsent(FormatterType.DATE_TIME, k -> new HashSet<>()).add(dateTimeFormatter);
			}else if (DateTimePatternCheckerUtils.isValidDatePattern(pattern)) {
				formatType = FormatterType.DATE_ONLY;
				restFormatters.computeIfAbsent(FormatterType.DATE_ONLY, k -> new HashSet<>()).add(dateTimeFormatter);
			}
			return Map.of(formatType, Set.of(dateTimeFormatter));
		}

		return Collections.emptyMap();
	}

	/**
	 * Unlike detected formatters, these keep their own resolver styles instead of being switched
	 * to SMART.
	 */
	private static Map<FormatterType, Set<DateTimeFormatter>> getFrequentDateFormatters() {
		return Map.of(
				FormatterType.ZONE, Set.of(
						// "Wed, 02 Oct 2002 12:30:26 GMT"
						DateTimeFormatter.RFC_1123_DATE_TIME,
						//  "2002-10-02T12:30:26.123-07:00"
						DateTimeFormatter.ISO_OFFSET_DATE_TIME,
						// "2002-10-02T12:30:26.123-07:00[America/Denver]"
						DateTimeFormatter.ISO_ZONED_DATE_TIME),
				FormatterType.DATE_TIME, Set.of(
						//  "2002-10-02T12:30:26.123456789"
						DateTimeFormatter.ISO_LOCAL_DATE_TIME,
						// "dd/MM/yy HH:mm"
						DateTimeFormatter.ofPattern("dd/MM/yy HH:mm")
				),
				// Date only formatters
                FormatterType.DATE_ONLY, Set.of(
						// yyyy-MM-dd
						DateTimeFormatter.ISO_LOCAL_DATE,
						DateTimeFormatter.ISO_OFFSET_DATE,
						// "20221116"
						DateTimeFormatter.BASIC_ISO_DATE)
		);
	}

}
