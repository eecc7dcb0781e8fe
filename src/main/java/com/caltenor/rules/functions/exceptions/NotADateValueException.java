/*
 * Unchecked argument exception with a fixed not-a-date message.
 */
package com.caltenor.rules.functions.exceptions;

public class NotADateValueException extends IllegalArgumentException {
    public NotADateValueException() {
        super("The value is not a date");
    }
}
