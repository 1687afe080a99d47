package com.selnoto.collaboration.exception;

/**
 * 
 * It encapsulates the exceptions raised while reading or writing the database.
 *
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(Throwable cause) {
        super(cause);
    }

}
