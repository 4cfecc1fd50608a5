/*
 * An IOException that also carries the file it concerns.
 */
package edu.nornedor.raven.core.exception;

import java.io.File;
import java.io.IOException;

/**
 * An error reading or writing a file.
 */
public class FileIoException extends IOException {

    /**
     * Stored as given; it may be null.
     */
    private final File file;

    public FileIoException(String message, File file) {
        super(message);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
