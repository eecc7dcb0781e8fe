/*
 * Supplies the isInTheFuture comparison to DateOperator: a target date counts only when strictly
 * after the current date, so an equal instant gives false.
 */
package com.caltenor.rules.functions;

import java.time.OffsetDateTime;
import java.util.Map;

public class IsInTheFuture extends DateOperator {

    final static public String FUNCTION_NAME = "isInTheFuture";

    public IsInTheFuture(Map<String, String> fieldNameToLogicalType, String zoneId) {
        super(FUNCTION_NAME, fieldNameToLogicalType, zoneId);
    }

    @Override
    protected boolean compare(OffsetDateTime targetDate, OffsetDateTime currentDate) {
        return targetDate.isAfter(currentDate);
    }
}
