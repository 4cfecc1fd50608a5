package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.json.RavenGson;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A signal made of audio files laid on a time line by their start times. Sample 0 is the start
 * of the first file (the reference time). With padGaps the gaps between files are part of the
 * signal (read as zeros); without it the files' samples follow each other directly.
 */
public class SignalSource {

    private final List<SignalFile> fileList = new ArrayList<>();
    private boolean padGaps;

    /**
     * @param files   files to add in order, or null for an empty signal
     * @param padGaps whether the gaps between files belong to the signal
     */
    public SignalSource(List<SignalFile> files, boolean padGaps) {
        this.padGaps = padGaps;
        if (files != null) {
            files.forEach(this::addSignalFile);
        }
    }

    /**
     * Adds a file at its place by start time. A file without a start time is laid right after
     * the file before it (the first at {@link Instant#EPOCH}).
     */
    public void addSignalFile(SignalFile file) {
        int index = fileList.size();
        if (file.getStart() == null) {
            file.setStart(index == 0 ? Instant.EPOCH : endOf(fileList.get(index - 1)));
        } else {
            while (index > 0 && fileList.get(index - 1).getStart().isAfter(file.getStart())) {
                index--;
            }
        }
        fileList.add(index, file);
        if (index > 0) {
            updateGap(fileList.get(index - 1), file);
        }
        if (index + 1 < fileList.size()) {
            updateGap(file, fileList.get(index + 1));
        }
    }

    /** The time the file's recorded samples end. */
    private static Instant endOf(SignalFile file) {
        return file.getStart().plusNanos(Math.round(file.getSamplesRaw() * 1e9 / file.getFileFormat().getSampleRate()));
    }

    private static void updateGap(SignalFile file, SignalFile next) {
        final double seconds = Duration.between(file.getStart(), next.getStart()).toNanos() / 1e9;
        final long samplesToNext = Math.round(seconds * file.getFileFormat().getSampleRate());
        file.setGapSamples(Math.max(0, samplesToNext - file.getSamplesRaw()));
    }

    public List<SignalFile> getFileList() {
        return fileList;
    }

    public boolean isPadGaps() {
        return padGaps;
    }

    /** @return the format of the first file, or null for an empty signal */
    public RavenAudioFileFormat getSignalFormat() {
        return fileList.isEmpty() ? null : fileList.get(0).getFileFormat();
    }

    /** @return the time of sample 0, the first file's start */
    public Instant getReferenceTime() {
        return fileList.isEmpty() ? Instant.EPOCH : fileList.get(0).getStart();
    }

    /** @return the recorded samples of all files */
    public SimpleExtent getExtentRaw() {
        return new SimpleExtent(0, fileList.stream().mapToLong(SignalFile::getSamplesRaw).sum());
    }

    /** @return the samples of the signal, with the gaps when they are padded */
    public SimpleExtent getExtentComposite() {
        if (!padGaps) {
            return getExtentRaw();
        }
        return new SimpleExtent(0, fileList.stream().mapToLong(SignalFile::getSamplesExpected).sum());
    }

    /** @return the length of {@link #getExtentComposite()} in time */
    public Duration getDurationComposite() {
        if (fileList.isEmpty()) {
            return Duration.ZERO;
        }
        return Duration.ofNanos(Math.round(getExtentComposite().getSpan() * 1e9 / getSignalFormat().getSampleRate()));
    }

    public SignalReaderImpl getReader() throws UnsupportedAudioFileException {
        return new SignalReaderImpl(this, padGaps);
    }

    /** @return the deepest folder that holds all files, or null for an empty signal */
    public Path getCommonRootPath() {
        Path root = null;
        for (SignalFile file : fileList) {
            Path folder = file.getFilePath().toAbsolutePath().getParent();
            if (root == null) {
                root = folder;
            }
            while (root != null && !folder.startsWith(root)) {
                root = root.getParent();
            }
        }
        return root;
    }

    /**
     * @return the name of the file recorded at that time of the signal, or "" in a gap or outside
     * the signal
     */
    public static String getSignalFileNameAtTime(SignalSource source, Instant time) {
        if (source == null || source.fileList.isEmpty()) {
            return "";
        }
        final double seconds = Duration.between(source.getReferenceTime(), time).toNanos() / 1e9;
        final long sample = (long) Math.floor(seconds * source.getSignalFormat().getSampleRate());
        long position = 0;
        for (SignalFile file : source.fileList) {
            if (sample >= position && sample < position + file.getSamplesRaw()) {
                return file.getFilePath().getFileName().toString();
            }
            position += source.padGaps ? file.getSamplesExpected() : file.getSamplesRaw();
        }
        return "";
    }

    /**
     * Reads a signal saved as JSON.
     */
    public static SignalSource load(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            return RavenGson.getGson().fromJson(reader, SignalSource.class);
        }
    }

    @Override
    public String toString() {
        return "SignalSource{files=" + fileList.size() + ", padGaps=" + padGaps + ", reference="
                + getReferenceTime() + ", extent=" + getExtentComposite() + "}";
    }
}
