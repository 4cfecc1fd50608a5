package edu.nornedor.raven.core.exception;

/**
 * Saved data written in a version that cannot be read.
 */
public class DataVersionException extends Exception {

    public DataVersionException(String message) {
        super(message);
    }
}
