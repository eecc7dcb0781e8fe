package com.caltenor.rules.functions.exceptions;

/**
 * The type Dq category not found exception.
 */
public class DQCategoryNotFoundException extends RuntimeException {

    /**
     * Instantiates a new Dq category not found exception.
     *
     * @param categoryId the category id
     */
    public DQCategoryNotFoundException(String categoryId) {
        // The category id alone becomes the exception message.
        super(categoryId);
    }
}
