package com.fenvidex.tablogo.androidtranscoder.format;

/**
 * Exception thrown when an output format doesn't work for some reason.
 */
public class OutputFormatUnavailableException extends RuntimeException {
    /**
     * Unchecked, so it can propagate without a throws clause on callers.
     */
    public OutputFormatUnavailableException(String detailMessage) {
        super(detailMessage);
    }
}
