/*
 * Checked exception for data access failures, carrying a message and optionally a cause.
 */
package com.welvotor.phoenix.data;

public class TSDataAccessException extends Exception {
    public TSDataAccessException(String msg) {
        super(msg);
    }

    public TSDataAccessException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
