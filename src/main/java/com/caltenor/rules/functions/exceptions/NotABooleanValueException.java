package com.caltenor.rules.functions.exceptions;

/**
 * The Exception the String data is not a boolean value.
 */
public class NotABooleanValueException extends IllegalArgumentException {

    /**
     * Extends IllegalArgumentException, so handlers catching that type also catch this one.
     */
    public NotABooleanValueException() {
        super("The value is not a boolean");
    }
}
