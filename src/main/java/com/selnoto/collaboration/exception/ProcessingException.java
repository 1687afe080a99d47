/*
 * Checked exception that wraps other failures and keeps its own message copy, so getMessage
 * returns the given text, or the cause's message when built from a cause alone.
 */
package com.selnoto.collaboration.exception;

/**
 * 
 * It encapsulates those other runtime or application exceptions.
 *
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;
    private String message;

    public ProcessingException() {
        super();
    }

    public ProcessingException(String message) {
        super(message);
        this.message = message;
    }

    public ProcessingException(Throwable cause) {
        super(cause);
        // A null cause makes this call throw NullPointerException.
        this.message = cause.getMessage();
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    /**
     * Returns the stored field rather than the superclass message, so the no-argument constructor
     * yields null.
     */
    public String getMessage() {
        return this.message;
    }

}
