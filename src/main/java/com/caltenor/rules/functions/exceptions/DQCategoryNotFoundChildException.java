/*
 * Unchecked exception whose message is the category id.
 */
package com.caltenor.rules.functions.exceptions;

public class DQCategoryNotFoundChildException extends RuntimeException {
    public DQCategoryNotFoundChildException(String categoryId) {
        super(categoryId);
    }
}
