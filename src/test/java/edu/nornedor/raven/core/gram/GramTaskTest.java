/*
 * Makes a 2 s, 1000 Hz, 8000 Hz tone once with SoX and opens it through SignalSourceBuilder. One
 * test reads all 16000 samples, runs GramTask over them and checks that every spectrogram frame
 * peaks at the tone's bin. The other runs LtsaTask on the signal, first with 10 Hz linear bins and
 * then with hybrid milli-decade bands, and checks the frame count, bin count and peak of each
 * result.
 */
package edu.nornedor.raven.core.gram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.view.LtsaParams;

import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spectrogram and LTSA of a 1 kHz tone at 8 kHz, read through the signal reader. */
class GramTaskTest {

    @TempDir
    static Path dir;
    static SignalSource signal;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        Path wav = dir.resolve("tone.wav");
        // 2 s at 8000 Hz is 16000 samples, at half amplitude.
        Process sox = new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", "-b", "16", wav.toString(),
                "synth", "2", "sine", "1000", "vol", "0.5").inheritIO().start();
        assertEquals(0, sox.waitFor());
        var build = SignalSourceBuilder.taskForList(List.of(wav), null, false);
        build.run();
        signal = build.get().signal();
    }

    /**
     * Index of the largest value; on a tie the earlier index stays.
     */
    private static int peak(float[] frame) {
        int best = 0;
        for (int k = 1; k < frame.length; k++) {
            if (frame[k] > frame[best]) {
                best = k;
            }
        }
        return best;
    }

    @Test
    void spectrogramFramesPeakAtToneBin() throws Exception {
        float[][] buffer = new float[1][16000];
        try (var reader = signal.getReader()) {
            assertEquals(16000, reader.readData(16000, new int[]{1}, buffer, 0));
        }
        ObservableFloatArray samples = FXCollections.observableFloatArray(buffer[0]);
        GramParameters params = new GramParameters();
        // Counts the windows that fit in 16000 samples when each starts one hop after the last.
        int frames = (16000 - params.getWindowSize() + params.getHopSize()) / params.getHopSize();
        GramTask task = new GramTask(samples, 2, frames, params, 8000f);
        task.run();

        // The queue is expected to hold two fewer frames than the count passed in.
        assertEquals(frames - 2, task.getDataQueue().size());
        for (FloatBuffer frame : task.getDataQueue()) {
            float[] values = new float[params.getBins()];
            frame.get(values);
            assertEquals(64, peak(values)); // 1000 Hz / (8000 Hz / 512)
        }
    }

    @Test
    void ltsaFramesPeakAtToneInLinearAndHybridBins() throws Exception {
        LtsaParams params = new LtsaParams();
        // An 800-point DFT at 8000 Hz gives 10 Hz bins, 800 / 2 + 1 = 401 of them.
        params.setDftSize(800);
        params.setWindowSize(800);
        params.setNumAverages(3);
        var linear = new LtsaTask(signal, new HannWindowType().createWindow(800), params);
        linear.run();
        float[][] data = linear.get();
        // 16000 / 800 = 20 windows, and grouping them in threes gives 6 frames by integer
        // division.
        assertEquals(16000 / 800 / 3, data.length);
        assertEquals(401, data[0].length);
        for (float[] frame : data) {
            assertEquals(100, peak(frame)); // 1000 Hz / 10 Hz
        }

        // Changes the output from linear bins to the milli-decade band table for 8000 Hz, one
        // value per band.
        params.setHybridMilliDecades(true);
        var hybrid = new LtsaTask(signal, new HannWindowType().createWindow(800), params);
        hybrid.run();
        double[][] bands = BandTable.getMilliDecadeBandTable(8000f);
        float[] frame = hybrid.get()[0];
        assertEquals(bands.length, frame.length);
        // Column 1 of the peak band's row must be within 5 Hz of the tone.
        assertEquals(1000, bands[peak(frame)][1], 5); // within the 10 Hz DFT bin of the tone
    }
}
