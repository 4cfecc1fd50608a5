package edu.nornedor.raven.core.exception;

import java.io.IOException;

/**
 * A file that SoX cannot read as audio.
 */
public class UnsupportedAudioFileTypeException extends IOException {

    public UnsupportedAudioFileTypeException(String message) {
        super(message);
    }
}
