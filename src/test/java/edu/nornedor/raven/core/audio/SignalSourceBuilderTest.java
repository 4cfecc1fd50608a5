/*
 * Builds one SignalSource from a temporary folder before all tests: two dated 1000 Hz WAV files
 * with a gap between them, a dated but unreadable file, and a text file. The tests then check how
 * the builder lays the files on a timeline and reports the bad file, and how SignalReader reads
 * across the gap and skips over it. Further tests cover an mp3 whose decoded length falls short of
 * its reported length, 24-bit stereo decoding in SoxDecoder, undated files, and saving a signal as
 * JSON and loading it back. Every fixture is written by the sox command-line tool.
 */
package edu.nornedor.raven.core.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import edu.nornedor.raven.core.audio.sox.SampleFormat;
import edu.nornedor.raven.core.audio.sox.SoxDecoder;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A folder of two dated files with a two-second gap, built and read through SoX (needs a display, e.g. xvfb-run).
 */
class SignalSourceBuilderTest {

    /**
     * Sample rate of every generated WAV, so one sample is one millisecond.
     */
    static final int RATE = 1000;

    @TempDir
    static Path dir;

    /** 16-bit values of the first file (1000 samples, 1 s) and the second (500 samples). */
    static short[] first = new short[1000], second = new short[500];

    /**
     * Shared by all tests and built once in buildSignal; tests only read it or open new readers on
     * it.
     */
    static SignalSourceResult result;

    @BeforeAll
    static void buildSignal() throws Exception {
        // a Task posts its state to the FX thread, so the toolkit must run
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
        // A positive ramp in the first file and a negative one in the second, with no zero values,
        // so each read sample shows which file it came from and cannot be mistaken for gap
        // padding.
        for (int i = 0; i < first.length; i++) first[i] = (short) (100 + i);
        for (int i = 0; i < second.length; i++) second[i] = (short) -(100 + i);
        // The names place the files at 00:00:00 and 00:00:03; the first lasts 1 s, so the gap runs
        // from 1 s to 3 s, which is 2000 samples.
        makeWav(dir.resolve("site_20240101_000000.wav"), first);
        makeWav(dir.resolve("site_20240101_000003.wav"), second);
        // Dated like a signal file but not readable as audio; it is expected to be the only entry
        // in badFiles.
        Files.write(dir.resolve("site_20240101_000002.wav"), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        // The assertions expect this file not to be reported as bad.
        Files.writeString(dir.resolve("notes.txt"), "not audio");

        Task<SignalSourceResult> task = SignalSourceBuilder.taskForPath(dir, null, true);
        // run() executes the task on this thread, so get() returns at once with its result or
        // rethrows its failure.
        task.run();
        result = task.get();
    }

    /** Writes the samples as raw 16-bit data and has SoX make a mono wav of them. */
    static void makeWav(Path wav, short[] samples) throws Exception {
        // Two bytes per sample, written little-endian.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) bytes.putShort(s);
        // One scratch raw file is reused by each call and deleted afterwards.
        Path raw = dir.resolve("samples.raw");
        Files.write(raw, bytes.array());
        sox("-t", "raw", "-r", String.valueOf(RATE), "-e", "signed", "-b", "16", "-c", "1", raw.toString(), wav.toString());
        Files.delete(raw);
    }

    static void sox(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("sox"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, p.waitFor(), "sox " + command);
    }

    static float value(short s) {
        // Scales a 16-bit value into -1..1, as the reader is expected to; for example, 100 becomes
        // about 0.00305.
        return s / 32768f;
    }

    @Test
    void unreadableFileIsListedAndTheOthersLaidOnTheTimeLine() {
        assertEquals(List.of(dir.resolve("site_20240101_000002.wav")), result.badFiles());
        SignalSource signal = result.signal();
        assertEquals(2, signal.getFileList().size());
        assertEquals(Instant.parse("2024-01-01T00:00:00Z"), signal.getReferenceTime());
        // The raw span counts only file samples (1000 + 500). The composite span runs from the
        // reference time to the end of the second file (3000 + 500).
        assertEquals(1500, signal.getExtentRaw().getSpan());
        assertEquals(3500, signal.getExtentComposite().getSpan());
        // 3.2 s lies within the second file, which covers 3.0 s to 3.5 s.
        assertEquals("site_20240101_000003.wav", SignalSource.getSignalFileNameAtTime(signal, Instant.parse("2024-01-01T00:00:03.2Z")));
        // 2 s falls in the gap, where no file covers the time and an empty name is returned.
        assertEquals("", SignalSource.getSignalFileNameAtTime(signal, Instant.parse("2024-01-01T00:00:02Z")));
    }

    @Test
    void paddedReadGivesFirstFileThenZerosThenSecondFile() throws Exception {
        // One channel wide enough for the whole composite span of 3500 samples.
        float[][] buffer = new float[1][3500];
        try (SignalReader reader = result.signal().getReader()) {
            // two requests, the second starting inside the first file and ending in the second
            assertEquals(700, reader.readData(700, new int[]{1}, buffer, 0));
            assertEquals(2800, reader.readData(2800, new int[]{1}, buffer, 700));
        }
        for (int i = 0; i < 1000; i++) assertEquals(value(first[i]), buffer[0][i], "sample " + i);
        // Samples 1000 to 2999 are the 2000-sample gap and must read as zeros.
        for (int i = 1000; i < 3000; i++) assertEquals(0f, buffer[0][i], "sample " + i);
        for (int i = 0; i < 500; i++) assertEquals(value(second[i]), buffer[0][3000 + i], "sample " + (3000 + i));
    }

    @Test
    void skipLandsOnTheRightSample() throws Exception {
        float[][] buffer = new float[1][10];
        try (SignalReader reader = result.signal().getReader()) {
            // from the start, over the first file and the gap into the second file
            assertEquals(3100, reader.skip(3100));
            reader.readData(10, new int[]{1}, buffer, 0);
            assertEquals(value(second[100]), buffer[0][0]);
        }
        try (SignalReader reader = result.signal().getReader()) {
            // from inside the first file into the gap, then from inside the gap into the second file
            reader.readData(10, new int[]{1}, buffer, 0);
            // After a 10-sample read the position is 10; skipping 1490 lands on 1500, inside the
            // gap.
            assertEquals(1490, reader.skip(1490));
            reader.readData(10, new int[]{1}, buffer, 0);
            assertEquals(0f, buffer[0][0]);
            // The read moved the position to 1510, and 1510 + 1590 = 3100, which is second[100]
            // again.
            assertEquals(1590, reader.skip(1590));
            reader.readData(10, new int[]{1}, buffer, 0);
            assertEquals(value(second[100]), buffer[0][0]);
        }
    }

    @Test
    void mp3DecodingShorterThanItsReportedLengthEndsTheRead() throws Exception {
        // SoX estimates an mp3's length (here 23040 samples) but decodes fewer
        Path mp3 = dir.resolve("short.mp3");
        // 2.7 s at 8000 Hz is 21600 samples actually decoded, fewer than SoX's estimate.
        sox("-n", "-r", "8000", "-c", "1", mp3.toString(), "synth", "2.7", "sine", "300");
        SignalSource signal = new SignalSource(null, true);
        signal.addSignalFile(new SignalFile(mp3, AudioFileUtils.getFileFormat(mp3.toFile()), null, null));
        // The span comes from the format's reported length, so it is larger than what the decoder
        // delivers.
        int span = (int) signal.getExtentComposite().getSpan();
        float[][] buffer = new float[1][span];
        // The timeout fails the test if the read waits for samples that never come; the read is
        // still expected to return the full reported span.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            try (SignalReader reader = signal.getReader()) {
                assertEquals(span, reader.readData(span, new int[]{1}, buffer, 0));
            }
        });
    }

    @Test
    void integerDecodingKeepsTheMappedChannelAndTheFramesAligned() throws Exception {
        // 24-bit stereo frames (6 bytes) straddle the pipe's buffer ends; only the right channel is kept
        short[] left = new short[4000], right = new short[4000];
        for (int i = 0; i < left.length; i++) {
            // The largest values are 3999 × 7 = 27993 and -19995, both within the range of a
            // short.
            left[i] = (short) (i * 7);
            right[i] = (short) -(i * 5);
        }
        makeWav(dir.resolve("left.wav"), left);
        makeWav(dir.resolve("right.wav"), right);
        Path stereo = dir.resolve("stereo.wav");
        // -M merges the two mono files into one stereo file, with left as channel 0 and right as
        // channel 1.
        sox("-M", dir.resolve("left.wav").toString(), dir.resolve("right.wav").toString(), stereo.toString());
        float[][] buffer = new float[1][10];
        SoxDecoder decoder = new SoxDecoder(stereo.toFile(), 2, 0, SampleFormat.SIGNED_24);
        assertEquals(10, decoder.decodeSequential(10, new int[]{0, 1}, buffer, 0));
        // The map keeps only the right channel, and 16-bit values widened to 24 bits are 256 times
        // larger; for example, right[9] = -45 is read as -11520.
        assertEquals(right[9] * 256f, buffer[0][9]);
        // The read left the position at 10, so after skipping 3000 the next frame is right[3010].
        assertEquals(3000, decoder.skip(3000));
        decoder.decodeSequential(10, new int[]{0, 1}, buffer, 0);
        assertEquals(right[3010] * 256f, buffer[0][0]);
        decoder.close();
    }

    @Test
    void undatedFilesFollowEachOther() throws Exception {
        Path a = dir.resolve("a.wav"), b = dir.resolve("b.wav");
        makeWav(a, first);
        makeWav(b, second);
        // Undated names place the files end to end from the epoch: a covers 0 to 1000 ms and b
        // covers 1000 to 1500 ms, so 1100 ms falls in b.
        Task<SignalSourceResult> task = SignalSourceBuilder.taskForList(List.of(a, b), null, true);
        task.run();
        SignalSource signal = task.get().signal();
        assertEquals(Instant.EPOCH, signal.getReferenceTime());
        assertEquals(1500, signal.getExtentComposite().getSpan());
        assertEquals("b.wav", SignalSource.getSignalFileNameAtTime(signal, Instant.EPOCH.plusMillis(1100)));
    }

    @Test
    void savedSignalLoadsBack() throws IOException {
        Path saved = dir.resolve("signal.ravensignal");
        // The signal is written through the project's Gson setup and read back with
        // SignalSource.load; the 3500 span shows that the gap survives the round trip.
        Files.writeString(saved, RavenGson.getGson().toJson(result.signal()));
        SignalSource loaded = SignalSource.load(saved);
        assertEquals(result.signal().getFileList().get(1).getFilePath(), loaded.getFileList().get(1).getFilePath());
        assertEquals(result.signal().getReferenceTime(), loaded.getReferenceTime());
        assertEquals(3500, loaded.getExtentComposite().getSpan());
    }
}
