package com.fenvidex.tablogo.androidtranscoder.engine;

/**
 * Exception thrown when a given output format is not allowed.
 */
public class InvalidOutputFormatException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is passed to RuntimeException
     * unchanged.
     */
    public InvalidOutputFormatException(String detailMessage) {
        super(detailMessage);
    }
}
