/*
 * Walks every available zone ID and, for each one whose offset is zero at this moment, prints
 * three values. These are the offset seconds of the fixed zone "UTC-01:00" built from -60 minutes
 * by Tet.formatUtcOffset (that is, -3600), the current Atlantic/Azores offset, and the zone ID
 * itself.
 */
package com.caltenor.rules;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Set;

public class TimeZoneExample {
    public static void main(String[] args) {
        // 目标UTC偏移量
        ZoneOffset utcOffset = ZoneOffset.ofHours(0);
        //获取ZoneId列表
        Set<String> allZones = ZoneId.getAvailableZoneIds();

        // 遍历时区列表进行匹配
        for (String zone : allZones) {
            ZoneId zoneId = ZoneId.of(zone);
            if (zoneId.getRules().getOffset(Instant.now()).equals(utcOffset)) {
                System.out.println(ZoneId.of(Tet.formatUtcOffset("-60")).getRules().getOffset(Instant.now()).getTotalSeconds());

                System.out.println(ZoneId.of("Atlantic/Azores").getRules().getOffset(Instant.now()).getTotalSeconds());
                System.out.println(zone);
            }
        }

    }


}
