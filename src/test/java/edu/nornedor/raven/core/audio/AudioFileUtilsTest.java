/*
 * Runs AudioFileUtils.getFileFormat on a WAV file that SoX writes into a JUnit temporary folder,
 * then on a missing file, on unreadable bytes and on a text file. The first case checks the sample
 * rate, channel count and sample count it reports. The other three check which exception each bad
 * input throws.
 */
package edu.nornedor.raven.core.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File formats read through SoX, and the errors for files it cannot read.
 */
class AudioFileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void formatOfAStereoFile() throws Exception {
        Path wav = dir.resolve("t.wav");
        // SoX makes 0.5 s of 440 Hz sine at 8000 Hz, two channels and 16 bits, from nothing (-n).
        Process p = new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "2", "-b", "16", wav.toString(),
                "synth", "0.5", "sine", "440").inheritIO().start();
        // An exit code of zero means SoX wrote the file, so later failures are about the reader.
        assertEquals(0, p.waitFor());

        RavenAudioFileFormat format = AudioFileUtils.getFileFormat(wav.toFile());
        assertEquals(8000f, format.getSampleRate());
        assertEquals(2, format.getNumChannels());
        // 0.5 s × 8000 Hz = 4000, so the sample count is per channel (frames), not summed over
        // both channels.
        assertEquals(4000, format.getNumSamples());
    }

    @Test
    void missingAndNonAudioFiles() throws Exception {
        assertThrows(FileNotFoundException.class,
                () -> AudioFileUtils.getFileFormat(dir.resolve("missing.wav").toFile()));

        File noise = dir.resolve("noise.wav").toFile();
        // Bytes with a .wav name but no usable audio header must be reported as unsupported, not
        // as missing.
        Files.write(noise.toPath(), new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2});
        assertThrows(UnsupportedAudioFileTypeException.class, () -> AudioFileUtils.getFileFormat(noise));

        File text = dir.resolve("notes.txt").toFile();
        Files.writeString(text.toPath(), "not audio");
        assertThrows(UnsupportedAudioFileTypeException.class, () -> AudioFileUtils.getFileFormat(text));
    }
}
