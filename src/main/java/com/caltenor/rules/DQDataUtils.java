/*
 * Static time-zone helpers for epoch milliseconds, OffsetDateTime and zone IDs. They shift a
 * timestamp by the default zone's offset or a named zone's offset, format and parse fixed date
 * patterns in UTC, and list or label zones by their UTC offset in minutes. The OffsetDateTime
 * shifts and the zone lookups read the offset in force now, not at the time being converted.
 * getTimeZonesMap produces string minute keys that formatUtcOffset turns into labels, and main
 * prints sample conversions to standard output.
 */
package com.caltenor.rules;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.zone.ZoneRules;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class DQDataUtils {

    /**
     * ZoneId.of accepts this prefixed form with a zero offset, so
     * calculateTimeZoneDifferenceInHours(DEFAULTZONEID) returns 0.
     */
    public static final String DEFAULTZONEID = "UTC+00:00";

    /**
     * Prints the results of several helpers for fixed inputs to standard output.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("date str:" + convertTimestampToString(1774231691000l));
        System.out.println("date str:" + convertTimestampToString(1774256916438l));
        System.out.println("date str:" + convertTimestampToString(1774285716438l));
        System.out.println("date str:" + convertTimestampToString(1774419900856l));
        System.out.println("date str:" + convertTimestampToString(1774448638184l));
        System.out.println("date str:" + convertTimestampToString(1774444827418l));
        System.out.println("==>" + OffsetDateTime.now(ZoneOffset.systemDefault()).toInstant().toEpochMilli());
        System.out
                .println("==>" + addOffsetDateTime(OffsetDateTime.now(ZoneOffset.systemDefault()), "UTC+8")
                        .toInstant().toEpochMilli());
        // Adding and then eliminating the same zone shifts by the same number of seconds each way,
        // so the printed millis match the first now-based line apart from the time elapsed between
        // calls.
        System.out
                .println("==>" + eliminateOffsetDateTime(
                        addOffsetDateTime(OffsetDateTime.now(ZoneOffset.systemDefault()), "UTC+8"), "UTC+8")
                        .toInstant().toEpochMilli());
        System.out
                .println("==>" + addOffsetDateTime(OffsetDateTime.now(ZoneOffset.systemDefault()), "UTC")
                        .toInstant().toEpochMilli());
        OffsetDateTime dateTime = OffsetDateTime.ofInstant(
                Instant.ofEpochMilli(1773828757972l),
                ZoneOffset.UTC);
        System.out.println(dateTime);

        long defaultTzTimestamp = 1773788399000L;

        // 转换到 UTC
        long utcTimestamp = convertTimestampToUTC(defaultTzTimestamp);

        // 打印结果
        System.out.println("转换前 (" + TimeZone.getDefault().getID() + "): " + defaultTzTimestamp);
        System.out.println("转换后 (UTC): " + utcTimestamp);

        // 再测一个示例
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date date = sdf.parse("2026-02-02T10:00:00Z");
        defaultTzTimestamp = date.getTime();
        utcTimestamp = convertTimestampToUTC(defaultTzTimestamp);

        System.out.println("转换前 (" + TimeZone.getDefault().getID() + "): " + defaultTzTimestamp);
        System.out.println("转换后 (UTC): " + utcTimestamp);

    }

    /**
     * Parses day-first text as UTC and prints the Date; text that does not match the pattern
     * throws ParseException.
     */
    public static Date parseAndPrintTimestamp(String dateString) throws Exception {
        // 定义日期格式：dd-MM-yyyy HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // 设置时区为 UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // 解析日期字符串
        Date result = sdf.parse(dateString);

        // 输出结果
        System.out.println("解析结果: " + result);

        return result;
    }

    /**
     * Formats in UTC whatever the default zone is, with the year, month, day, hour, minute and
     * second labels as quoted literals and the zone name at the end.
     */
    public static String convertTimestampToString(long timestamp) {
        // 定义输出格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年'M'月'd'日' H'時'mm'分'ss'秒' z");

        // 设置时区为 UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // 转换为 Date 对象
        Date date = new Date(timestamp);

        // 格式化并返回
        return sdf.format(date);
    }

    /**
     * Parses a fixed 12-hour string, reading its am/pm marker with the CHINA locale; the trailing
     * zone text is parsed but not kept by LocalDateTime, and the time is then treated as UTC.
     */
    public static void parseChineseDate() {
        // 原始日期字符串
        String text = "2026年2月2日 上午12時00分00秒 UTC";

        // 构建格式化器
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive() // 不区分大小写

                // 解析：年月日
                .appendPattern("yyyy'年'M'月'd'日' ")
                // 解析上午/下午（支持AM/PM语义）
                .appendPattern("ahh'時'mm'分'ss'秒' z")
                // 构建为 DateTimeFormatter
                .toFormatter(Locale.CHINA);

        // 解析为 LocalDateTime
        LocalDateTime dateTime = LocalDateTime.parse(text, formatter);

        // 输出结果（ISO 格式：2026-02-02T00:00:00）
        System.out.println("解析结果: " + dateTime);

        long timestamp = ZonedDateTime.of(dateTime, ZoneId.of("UTC")).toInstant().toEpochMilli();
        System.out.println("Timestamp: " + timestamp);

    }

    /**
     * Same approach for month-first text, so 01-13-2025 is read as 13 January.
     */
    public static void parseSpecialDate() {
        // 原始日期字符串
        String text = "01-13-2025 00:00:00";

        // 构建格式化器
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive() // 不区分大小写

                // 解析：月日年 时分秒
                .appendPattern("MM-dd-yyyy HH:mm:ss")
                .toFormatter(Locale.CHINA);

        // 解析为 LocalDateTime
        LocalDateTime dateTime = LocalDateTime.parse(text, formatter);

        // 输出结果
        System.out.println("解析结果: " + dateTime);

        long timestamp = ZonedDateTime.of(dateTime, ZoneId.of("UTC")).toInstant().toEpochMilli();
        System.out.println("Timestamp: " + timestamp);

    }

    /**
     * 将默认时区（机器时区）的时间戳转换为 UTC 时区的相同时间点
     * 
     * 例如：2026-03-18T15:23:01+07:00 转换为 UTC
     * 
     * @param timestampInDefaultTz 默认时区中的时间戳（毫秒）
     * @return UTC 时间戳（毫秒）
     */
    public static long convertTimestampFromDefaultTzToUTC(long timestampInDefaultTz) {
        // 获取默认时区
        TimeZone defaultTz = TimeZone.getDefault();
        TimeZone utcTz = TimeZone.getTimeZone("UTC");

        // 获取时区偏移量（毫秒）
        int defaultOffset = defaultTz.getOffset(timestampInDefaultTz);
        // UTC's offset is 0, so the result is the input plus the default zone's offset at that
        // instant. In a UTC+7 zone this adds 25,200,000 ms, and milliseconds are kept.
        int utcOffset = utcTz.getOffset(timestampInDefaultTz);

        // 计算时区差异（毫秒）
        long tzDifference = defaultOffset - utcOffset;

        // 转换：将默认时区的时间戳加上时区差异
        return timestampInDefaultTz + tzDifference;
    }

    /**
     * 将时区时间转换为 UTC 时区（使用字符串格式化方法）
     * 
     * @param timestampObj 默认时区中的时间戳（Long 或 Instant）
     * @return UTC 时间戳
     */
    public static Long convertTimestampToUTC(Object timestampObj) {
        // Null, and any type other than Long or Instant (Integer included), gives 0 rather than an
        // exception.
        if (timestampObj == null) {
            return 0L;
        }

        long timestampInDefaultTz = 0;
        if (timestampObj instanceof Long) {
            timestampInDefaultTz = (Long) timestampObj;
        } else if (timestampObj instanceof Instant) {
            timestampInDefaultTz = ((Instant) timestampObj).toEpochMilli();
        } else {
            return 0L;
        }

        // 在默认时区中格式化日期
        SimpleDateFormat sdfDefault = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting the wall-clock time in the default zone and reparsing it as UTC adds that
        // zone's offset at that instant: with UTC+8, epoch 0 formats as 08:00:00 and parses back
        // to 28,800,000. The pattern has no milliseconds, so they are dropped; in a UTC default
        // zone, 1,500 becomes 1,000.
        sdfDefault.setTimeZone(TimeZone.getDefault());
        Date date = new Date(timestampInDefaultTz);
        String dateString = sdfDefault.format(date);

        // 使用 UTC 时区重新解析
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date dateUTC = sdfUTC.parse(dateString);
            return dateUTC.getTime();
        } catch (Exception e) {
            // The text was produced with the same pattern, so a parse failure is only wrapped as
            // an unchecked exception.
            throw new RuntimeException("Failed to convert timezone", e);
        }
    }

    /**
     * 消除OffsetDateTime时间中的时区偏移差异
     * 从时间中减去指定时区当前相对UTC的偏移量
     *
     * @param dateTime 原始的时间对象（可能带有某种偏移）
     * @param zoneId 目标时区ID，例如 "UTC+8", "GMT-5" 等
     * @return 一个新的OffsetDateTime对象，其时间值已减去指定时区的偏移量
     */
    public static OffsetDateTime eliminateOffsetDateTime(OffsetDateTime dateTime, String zoneId) {
        // 计算相对于目标时区的秒数差异
        long offsetInSecondDiff = calculateTimeZoneDifferenceInHours(zoneId);

        // 通过减去时区差异来调整时间，将其转换为以UTC为基准的时间
        return dateTime.minusSeconds(offsetInSecondDiff);
    }

    /**
     * 为OffsetDateTime时间添加指定时区的偏移量
     * 此方法会将输入的时间按照指定时区的偏移量进行调整
     *
     * @param dateTime 原始的时间对象
     * @param zoneId 目标时区ID，例如 "UTC+8", "GMT-5" 等
     * @return 一个新的OffsetDateTime对象，其时间值已根据指定时区的偏移量进行了调整
     */
    public static OffsetDateTime addOffsetDateTime(OffsetDateTime dateTime, String zoneId) {
        // 计算相对于目标时区的秒数差异
        long offsetInSecondDiff = calculateTimeZoneDifferenceInHours(zoneId);
        // 在输入时间的基础上添加时区差异，得到按指定时区偏移调整后的时间
        return dateTime.plusSeconds(offsetInSecondDiff);
    }

    /**
     * Returns the default zone's offset now, in seconds, for example 28,800 for a UTC+8 zone.
     */
    public static long calculateTimeZoneDifferenceInHours() {
        // 获取系统默认时区的当前时间
        OffsetDateTime systemNow = OffsetDateTime.now(ZoneOffset.systemDefault());
        return systemNow.getOffset().getTotalSeconds();
    }

    /**
     * Same for a named zone, in seconds; ZoneId.of throws DateTimeException for an unknown or
     * malformed ID. addOffsetDateTime and eliminateOffsetDateTime shift by this value, so "UTC+8"
     * moves a time by 28,800 seconds in either direction.
     */
    public static long calculateTimeZoneDifferenceInHours(String zoneId) {
        // 获取指定时区的当前时间
        OffsetDateTime systemNow = OffsetDateTime.now(ZoneId.of(zoneId));
        // 返回指定时区相对于UTC的偏移秒数
        return systemNow.getOffset().getTotalSeconds();
    }

    /**
     * Keys are current offsets in minutes as strings, in ascending numeric order ("-300", "0",
     * "480"), and each value is one zone ID with that offset. When two IDs share an offset, an
     * existing ID containing '+' is replaced by the newcomer; otherwise the first one is kept.
     * Etc/GMT+12 is renamed UTC-12 before this merge.
     */
    public static Map<String, String> getTimeZonesMap() {
        // 1. 获取所有可用的时区ID
        Set<String> zoneIds = ZoneId.getAvailableZoneIds();

        // 2. 获取当前时间点，用于计算偏移量
        final Instant now = Instant.now();

        // 3. 创建以偏移量（分钟数）为键，时区ID为值的TreeMap（自动按偏移量升序排序）
        Map<Integer, String> zoneMap = zoneIds.stream()
                .collect(Collectors.toMap(
                        // 键提取器：计算时区相对于UTC的偏移量（以分钟为单位）
                        zoneIdStr -> {
                            // Every zone is measured at the same captured instant, so all keys
                            // refer to one moment.
                            ZoneId zoneId = ZoneId.of(zoneIdStr);
                            ZoneRules rules = zoneId.getRules();
                            ZoneOffset offset = rules.getOffset(now);
                            // 将偏移量（秒转分钟，用于排序和显示）
                            return offset.getTotalSeconds() / 60;
                        },
                        // 值提取器：时区ID
                        zoneIdStr -> zoneIdStr.equals("Etc/GMT+12") ? "UTC-12" : zoneIdStr,
                        // 合并函数：偏移量相同时，优先保留不含“+”的时区ID
                        (existing, replacement) -> existing.contains("+") ? replacement : existing,
                        TreeMap::new));
        // The TreeMap is already in integer order, and copying it into a LinkedHashMap keeps that
        // order, which sorting the string keys would not: "-60" would come before "-600".
        return zoneMap.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> String.valueOf(entry.getKey()), // 新键：将 Integer 转为 String
                        entry -> entry.getValue(), // 新值：保持不变
                        (existing, replacement) -> existing, // 合并函数（处理键冲突，本例应无冲突）
                        LinkedHashMap::new // 指定返回LinkedHashMap以保持原有顺序
                ));
    }

    /**
     * "-330" gives 330 absolute minutes, which is 5 hours 30 minutes, hence UTC-05:30; "0" gives
     * UTC+00:00. Non-numeric or null text throws NumberFormatException.
     */
    public static String formatUtcOffset(String totalMinutesStr) {
        // 1. 获取总分钟数的时间绝对值
        int totalMinutes = Integer.valueOf(totalMinutesStr);
        int absMinutes = Math.abs(totalMinutes);

        // 2. 计算小时和分钟
        int hours = absMinutes / 60;
        int minutes = absMinutes % 60;

        // 3. 确定符号：负表示减，0 或者正数表示加。
        String sign = totalMinutes >= 0 ? "+" : "-";
        // 格式化：UTC加减hh:mm，例如 UTC-05:30，UTC+08:00
        return String.format("UTC%s%02d:%02d", sign, hours, minutes);
    }

    /**
     * Returns the first zone ID, in the set's iteration order, whose offset now equals the given
     * whole hours, or null if there is none; ZoneOffset.ofHours throws for values outside -18 to
     * 18.
     */
    public static String findZoneStr(int offsetHours) {
        ZoneOffset utcOffset = ZoneOffset.ofHours(offsetHours);
        Set<String> allZones = ZoneId.getAvailableZoneIds();
        for (String zone : allZones) {
            ZoneId zoneId = ZoneId.of(zone);
            if (zoneId.getRules().getOffset(Instant.now()).equals(utcOffset)) {
                return zone;
            }
        }
        return null;
    }

}
