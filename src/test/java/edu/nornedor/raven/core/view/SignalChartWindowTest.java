/*
 * Tests SignalChartWindow against WAV files that the sox command-line tool synthesizes into a
 * temporary folder, so sox must be on the path. The window helper writes the file, builds a signal
 * source from the folder, and creates both charts on the JavaFX thread. It then waits until the
 * background read has filled the sample data. Each test drives the window through fx, which runs a
 * block on the JavaFX thread and waits for it.
 */
package edu.nornedor.raven.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.gram.GramParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableFloatArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class SignalChartWindowTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() throws Exception {
        // Starts the JavaFX toolkit once for the class; every window below is built on its thread.
        FxToolkit.registerPrimaryStage();
        Guice.createInjector().getInstance(Application.class);
    }

    /** A window with both charts showing the sound sox makes in the folder "sound". */
    private SignalChartWindow window(String... soxArgs) throws Exception {
        final Path folder = Files.createDirectories(dir.resolve("sound"));
        // "-n" is sox's null input, so the synth effect among soxArgs makes the sound, and "-b 16"
        // sets 16-bit output; each test appends the rate, channels, output file and effect.
        final List<String> command = new ArrayList<>(List.of("sox", "-n", "-b", "16"));
        command.addAll(List.of(soxArgs));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        final SignalSource signal = SignalSourceBuilder.ofPath(folder, "wav", null, true);
        final SignalChartWindow window = fx(() -> {
            SignalChartWindow w = new SignalChartWindow();
            w.createWaveChart(null, "", "Amplitude");
            w.createGramChart(null, "", "Frequency");
            w.setSignalSource(signal);
            return w;
        });
        // The samples are read in the background.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> window.sampleDataProperty().get().size() > 0);
        return window;
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        // A failed assertion inside the block comes back through get as an ExecutionException,
        // which fails the calling test; a block that hangs fails after 10 s.
        return WaitForAsyncUtils.asyncFx(action).get(10, TimeUnit.SECONDS);
    }

    private static void assertExtent(SignalChartWindow w, long start, long end) {
        assertEquals(start + " -> " + end, w.getVisibleSampleExtent().getStart() + " -> " + w.getVisibleSampleExtent().getEnd());
    }

    @Test
    void zoomingAndPagingMoveTheVisibleExtent() throws Exception {
        // 1 s at 8000 Hz: 8000 samples, Nyquist 4000 Hz.
        final SignalChartWindow w = window("-r", "8000", "-c", "1", dir.resolve("sound/a.wav").toString(), "synth", "1", "sine", "440");
        fx(() -> {
            assertExtent(w, 0, 8000);
            // Zooming by 4 on all 8000 samples keeps the centre, 4000, with a span of 2000: 3000
            // to 5000.
            w.zoomX(4);
            assertExtent(w, 3000, 5000);
            // A page moves the view by one visible span, 2000 samples.
            w.pageForward(0);
            assertExtent(w, 5000, 7000);
            // The view stops at the end of the signal.
            w.pageForward(0);
            // The next page would be 7000 to 9000, so the 2000-sample span is shifted back to end
            // at 8000.
            assertExtent(w, 6000, 8000);
            // Start times are in nanoseconds: sample 6000 at 8000 Hz is 0.75 s.
            assertEquals(750_000_000L, w.getVisibleStartTime());
            w.zoomAllX();
            assertExtent(w, 0, 8000);

            w.zoomY(2);
            // The full vertical span is 2 (see zoomAllY below), and zooming by 2 halves it about
            // 0.
            assertEquals(-0.5, w.getVisibleVerticalExtent().getLow(), 1e-9);
            assertEquals(0.5, w.getVisibleVerticalExtent().getHigh(), 1e-9);
            w.zoomAllY();
            assertEquals(2.0, w.getVisibleVerticalExtent().getSpan(), 1e-9);

            // 0.25 .. 0.5 s and 1000 .. 2000 Hz
            w.zoomToSelection(new EventDefinition(250_000_000L, 500_000_000L, 1000, 2000));
            // 0.25 s and 0.5 s at 8000 Hz are samples 2000 and 4000.
            assertExtent(w, 2000, 4000);
            // The asserted extent fits 1000 and 2000 Hz taken as 0.25 and 0.5 of the 4000 Hz
            // Nyquist and laid over -1..1: 2 × 0.25 − 1 = −0.5 and 2 × 0.5 − 1 = 0.
            assertEquals(-0.5, w.getVisibleVerticalExtent().getLow(), 1e-9);
            assertEquals(0.0, w.getVisibleVerticalExtent().getHigh(), 1e-9);
            return null;
        });
    }

    @Test
    void parametersAppliedWhileTheSpectrogramIsComputedReplaceIt() throws Exception {
        final SignalChartWindow w = window("-r", "8000", "-c", "1", dir.resolve("sound/c.wav").toString(), "synth", "1", "sine", "440");
        final GramChart gram = (GramChart) w.getSignalCharts().stream().filter(c -> c instanceof GramChart).findFirst().orElseThrow();
        // Window 256, hop 128, DFT 256: 61 frames of 129 bins over the 8000 samples.
        final GramParameters narrow = new GramParameters();
        narrow.setWindowSize(256);
        narrow.setHopSize(128);
        narrow.setDftSize(256);
        fx(() -> {
            // The second set comes while the spectrogram of the first is being computed.
            w.setGramParameters(new GramParameters());
            w.setGramParameters(narrow);
            return null;
        });
        // A 256-point DFT gives 256 / 2 + 1 = 129 bins, and (8000 − 256) / 128 = 60.5, rounded
        // down to 60 hops, gives 61 frames; the wait ends only once the data has the size the
        // second set produces.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> gram.getData().size() == 61 * 129);
    }

    @Test
    void sampleDataHoldsTheSamplesOfTheMappedChannel() throws Exception {
        // Left channel a full-scale sine, right channel silent.
        final String file = dir.resolve("sound/b.wav").toString();
        // 0.5 s at 8000 Hz gives 4000 frames; "remix 1 0" puts input channel 1 on the left and
        // silence on the right.
        final SignalChartWindow w = window("-r", "8000", "-c", "2", file, "synth", "0.5", "sine", "440", "remix", "1", "0");
        ObservableFloatArray left = w.sampleDataProperty().get();
        assertEquals(4000, left.size());
        assertTrue(peak(left) > 0.9, "left channel is the sine");

        fx(() -> {
            w.setSignalSourceView(w.getSignalSource(), null, new int[]{0, 1});
            return null;
        });
        // Changing the mapping sets a new array, so the wait compares identity with the left
        // channel's array.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> w.sampleDataProperty().get() != left);
        assertEquals(4000, w.sampleDataProperty().get().size());
        assertTrue(peak(w.sampleDataProperty().get()) < 0.001, "right channel is silent (but for dither)");
    }

    private static double peak(ObservableFloatArray samples) {
        double peak = 0;
        for (int i = 0; i < samples.size(); i++) {
            peak = Math.max(peak, Math.abs(samples.get(i)));
        }
        return peak;
    }
}
