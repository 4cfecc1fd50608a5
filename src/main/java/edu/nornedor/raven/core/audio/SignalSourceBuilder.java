package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.utils.ParseUtils;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper methods for building {@link SignalSource}, which is
 * necessary for reading audio files.
 */
public class SignalSourceBuilder {

    private static final Logger sLog = LoggerFactory.getLogger(SignalSourceBuilder.class);

    /**
     * Creates a new {@link SignalSource} containing the audio files listed
     * for the specified path. The start time of each file is parsed from
     * its file name.
     *
     * @param   path    the source directory for the {@link SignalSource}.
     * @return  a new {@link SignalSource} containing the listed audio files.
     */
    public static SignalSource ofPath(Path path, String channelOrder, Duration workingInterval,
                                      boolean padGaps) {
        // Only the files listed for this path under channelOrder are used; their list order
        // becomes the order in which they are added to the signal.
        final List<Path> files = AudioFileUtils.getListFile(path, channelOrder);
        final SignalSource signal = new SignalSource(null, padGaps);

        // Reads every file's format in parallel before the ordered pass. One bad file stops the
        // whole build with a RuntimeException, so no partial source is returned.
        files.parallelStream().forEach(p -> {
            try { AudioFileUtils.getFileFormat(p.toFile()); }
            catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                throw new RuntimeException(e);
            }
        });
        // This sequential pass asks for each format again and adds the files to the signal in list
        // order.
        for (var file : files) {
            RavenAudioFileFormat signalFormat;
            try { signalFormat = AudioFileUtils.getFileFormat(file.toFile()); }
            catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                throw new RuntimeException(e);
            }
            // The file's start time is parsed from its file name, not read from the file.
            final Instant start = ParseUtils.getInstantFromFilename(file);

            final SignalFile signalFile
                    = new SignalFile(file, signalFormat, start, workingInterval);
            signal.addSignalFile(signalFile);
        }
        return signal;
    }

    /**
     * Generates a new task that scans a directory (or files contained in a directory)
     * and creates a new {@link SignalSource} containing all valid audio files.
     *
     * @param   path        the source directory for the {@link SignalSource}.
     * @param   padGaps     passed on to the new {@link SignalSource}.
     * @return  a {@link Task} instance that builds a {@link SignalSource}.
     */
    public static Task<SignalSourceResult> taskForPath(Path path,
                                                       Duration workingInterval,
                                                       boolean padGaps) {
        // Counts files whose format read has started (incremented before the call), not finished.
        // The parallel workers and the progress thread share it.
        final AtomicInteger count = new AtomicInteger(0);
        // Parallel workers read this copy of the task's cancelled state. Only the progress thread
        // updates it, about every 100 ms and only while that thread runs.
        final var isCancelled = new AtomicBoolean(false);

        return new Task<>() {
            @Override
            protected SignalSourceResult call() {
                sLog.debug("Started build task for path " + path);

                final List<Path> files = AudioFileUtils.getAllAudioFiles(path);
                final var badFiles = new ArrayList<Path>();
                // Progress thread polls every 100 ms and ends once every file has been counted or
                // the task is cancelled. With no files it ends at once.
                new Thread(() -> {
                    while (count.get() < files.size() && !isCancelled.get()) {
                        updateProgress(count.get(), files.size());
                        updateMessage(count.get() + " / " + files.size() + " files");
                        try { Thread.sleep(100);} catch (InterruptedException ignored) { }
                        isCancelled.set(isCancelled());
                    }
                }).start();

                final SignalSource signal = new SignalSource(null, padGaps);

                // Pre-cache file formats
                files.parallelStream().forEach(p -> {
                    // After cancellation, files are neither read nor counted.
                    if (!isCancelled.get()) {
                        try {
                            sLog.debug("Loading file format for {}", p);
                            count.incrementAndGet();
                            AudioFileUtils.getFileFormat(p.toFile());
                        } // Don't need error handling, file format will be re-attempted during linear pass
                        catch (FileNotFoundException
                                | FileIoException
                                | UnsupportedAudioFileTypeException e) {
                            sLog.error("Exception: " + e.getMessage());
                        }
                    }
                });

                // Shadows the AtomicInteger. The ordered pass reports its own progress. With 4
                // files the message reads 0.0% before the first file and 75.0% before the last,
                // while progress uses the incremented value (1/4 for the first).
                int count = 0;
                for (var file : files) {
                    updateMessage(String.format("Building signal  %2.1f %%",
                            (float) count++ / files.size() * 100));
                    updateProgress(count, files.size());
                    try {
                        final RavenAudioFileFormat signalFormat = AudioFileUtils.getFileFormat(file.toFile());
                        final Instant start = ParseUtils.getInstantFromFilename(file);
                        final SignalFile sf = new SignalFile(file, signalFormat, start, workingInterval);
                        signal.addSignalFile(sf);
                        sLog.debug("Added signal file" + sf);
                    } catch (Exception e) {
                        sLog.error("Bad file skipped: {}", file.getFileName(), e);
                        badFiles.add(file);
                    }
                }
                sLog.debug("Completed task for path " + path);
                return new SignalSourceResult(signal, badFiles);
            }
        };
    }

    /**
     * Creates a new task to build a list of audio files into a {@link SignalSource}. Logs
     * warnings if one or more files cannot be built due to IO errors or files being
     * otherwise unreadable.
     * @param paths a list of audio files to convert to a {@link SignalSource}.
     * @param padGaps passed on to the new {@link SignalSource}.
     * @return a build task for this list of audio files.
     */
    public static Task<SignalSourceResult> taskForList(final List<Path> paths,
                                                       final Duration workingInterval,
                                                       final boolean padGaps) {
        final AtomicInteger count = new AtomicInteger(0);
        return new Task<>() {
            @Override
            protected SignalSourceResult call() {
                new Thread(() -> {
                    // Reads the task's own cancelled state directly rather than a shared flag.
                    while (count.get() < paths.size() && !isCancelled()) {
                        updateProgress(count.get(), paths.size());
                        updateMessage(count.get() + " / " + paths.size() + " files");
                        try { Thread.sleep(100);} catch (InterruptedException ignored) { }
                    }
                }).start();

                final SignalSource signal = new SignalSource(null, padGaps);

                // Pre-cache file formats
                paths.parallelStream().forEach(path -> {
                    // Files skipped after cancellation are not counted.
                    if (!isCancelled()) {
                        try {
                            count.incrementAndGet();
                            AudioFileUtils.getFileFormat(path.toFile());
                        } // Don't need error handling, file format will be re-attempted during linear pass
                        catch (FileNotFoundException
                                | FileIoException
                                | UnsupportedAudioFileTypeException e) {
                            sLog.warn("Could not get audio file format for {}: {}",
                                    path.getFileName(), e.getMessage());
                        }
                    }
                });

                // Shadows the AtomicInteger; this pass counts separately.
                int count = 0;
                final ArrayList<Path> badFiles = new ArrayList<>();
                // Only the ordered pass filters to audio files. Non-audio paths are still
                // format-read and counted above, but are neither added nor reported as bad. toList
                // keeps the original order.
                final List<File> files = paths.parallelStream()
                        .map(Path::toFile)
                        .filter(AudioFileUtils::isAudioFile)
                        .toList();

                for (File file : files) {
                    updateMessage(String.format("Building signal  %2.1f %%",
                            (float) count++ / files.size() * 100));
                    // The progress denominator is the number of audio files, not paths.size().
                    updateProgress(count, files.size());
                    Instant start = null;
                    try {
                        final RavenAudioFileFormat signalFormat = AudioFileUtils.getFileFormat(file);
                        start = ParseUtils.getInstantFromFilename(file.toPath());
                        final SignalFile sf = new SignalFile(file.toPath(), signalFormat, start, workingInterval);
                        signal.addSignalFile(sf);
                    } catch (FileNotFoundException
                            | FileIoException
                            | UnsupportedAudioFileTypeException e) {
                        sLog.error("Bad file skipped: {}", file.getName(), e);
                        badFiles.add(file.toPath());
                    }
                }
                return new SignalSourceResult(signal, badFiles);
            }
        };
    }
}
