package edu.nornedor.raven.core.audio.sox;

/**
 * Sample formats a {@link SoxDecoder} can produce; {@link #toString()} is the SoX file type.
 */
public enum SampleFormat {
    SIGNED_16("s16"),
    SIGNED_24("s24"),
    SIGNED_32("s32"),
    FLOAT_32("f32");

    private final String soxType;

    SampleFormat(String soxType) {
        this.soxType = soxType;
    }

    @Override
    public String toString() {
        return soxType;
    }
}
