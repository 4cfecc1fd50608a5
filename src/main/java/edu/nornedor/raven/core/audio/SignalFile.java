package edu.nornedor.raven.core.audio;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

/**
 * One audio file of a {@link SignalSource}, with its place on the signal's time line.
 */
public class SignalFile {

    private Path filePath;
    private RavenAudioFileFormat fileFormat;
    /** Start of the recording; set by {@link SignalSource#addSignalFile} when not known. */
    private Instant start;
    /** Time from one file's start to the next; null when the files' start times decide it. */
    private Duration workingInterval;
    /** Samples between the end of this file and the start of the next; set by SignalSource. */
    private long gapSamples;

    public SignalFile(Path path, RavenAudioFileFormat format, Instant start, Duration workingInterval) {
        this.filePath = path;
        this.fileFormat = format;
        this.start = start;
        this.workingInterval = workingInterval;
    }

    public Path getFilePath() {
        return filePath;
    }

    public RavenAudioFileFormat getFileFormat() {
        return fileFormat;
    }

    public Instant getStart() {
        return start;
    }

    void setStart(Instant start) {
        this.start = start;
    }

    void setGapSamples(long gapSamples) {
        this.gapSamples = gapSamples;
    }

    /** @return the samples recorded in the file, per channel */
    public long getSamplesRaw() {
        return fileFormat.getNumSamples();
    }

    /**
     * @return the samples this file takes on the padded time line: the working interval's worth
     * when one is given (at least the recorded samples), else the recorded samples plus the gap to
     * the next file
     */
    public long getSamplesExpected() {
        if (workingInterval != null) {
            return Math.max(getSamplesRaw(), Math.round(workingInterval.toNanos() / 1e9 * fileFormat.getSampleRate()));
        }
        return getSamplesRaw() + gapSamples;
    }

    @Override
    public String toString() {
        return "SignalFile{" + filePath.getFileName() + ", start=" + start + ", raw=" + getSamplesRaw()
                + ", expected=" + getSamplesExpected() + "}";
    }
}
