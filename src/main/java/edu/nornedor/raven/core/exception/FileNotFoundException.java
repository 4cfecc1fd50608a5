package edu.nornedor.raven.core.exception;

import java.io.IOException;

/**
 * An audio file that does not exist.
 */
public class FileNotFoundException extends IOException {

    public FileNotFoundException(String message) {
        super(message);
    }
}
