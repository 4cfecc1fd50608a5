/*
 * Offered audio formats; each carries its file suffix with the leading dot, which the conversion
 * task uses to pick input files.
 */
package clo.brp.sox;

/**
 * Audio file formats SoX reads and writes.
 */
public enum Extension {
    WAV(".wav"),
    FLAC(".flac"),
    AIF(".aif"),
    MP3(".mp3"),
    OGG(".ogg");

    private final String dotExtension;

    Extension(final String dotExtension) {
        this.dotExtension = dotExtension;
    }

    public String getDotExtension() {
        return dotExtension;
    }
}
