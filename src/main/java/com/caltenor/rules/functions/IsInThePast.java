/*
 * Supplies the isInThePast comparison to DateOperator: a target date counts only when strictly
 * before the current date, so an equal instant gives false.
 */
package com.caltenor.rules.functions;

import java.time.OffsetDateTime;
import java.util.Map;

public class IsInThePast extends DateOperator {

    final static public String FUNCTION_NAME = "isInThePast";

    public IsInThePast(Map<String, String> fieldNameToLogicalType, String zoneId) {
        super(FUNCTION_NAME, fieldNameToLogicalType, zoneId);
    }

    @Override
    protected boolean compare(OffsetDateTime targetDate, OffsetDateTime currentDate) {
        return targetDate.isBefore(currentDate);
    }
}
