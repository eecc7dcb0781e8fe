/*
 * Unchecked argument exception with a fixed not-a-duration message.
 */
package com.caltenor.rules.functions.exceptions;

public class NotADurationValueException extends IllegalArgumentException {
    public NotADurationValueException() {
        super("The value is not a duration");
    }
}
