/*
 * Checks FrequencyAxis on its own, with the JavaFX toolkit started once for the class. A 1 s, 1000
 * Hz tone at 8000 Hz supplies a signal source for the hybrid milli-decade mode, whose display
 * mapping must place 1000 Hz inside the axis and map it back again. Two smaller checks cover tick
 * units for a 4 MHz range and the text produced by formatFrequency.
 */
package edu.nornedor.raven.core.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.audio.SignalSourceBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LTSA's frequency axis on its own. */
class FrequencyAxisTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    @Test
    void hybridModePlacesFrequenciesBeforeTheVisibleRangeIsSet() throws Exception {
        final Path folder = Files.createDirectory(dir.resolve("sound"));
        // At 8000 Hz the Nyquist frequency is 4000 Hz, which sets the top of the axis.
        assertEquals(0, new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", "-b", "16",
                folder.resolve("tone.wav").toString(), "synth", "1", "sine", "1000").inheritIO().start().waitFor());
        FrequencyAxis axis = new FrequencyAxis();
        axis.setSignalSource(SignalSourceBuilder.ofPath(folder, "wav", null, true));
        axis.setAxisMode(FrequencyAxis.AxisMode.HYBRIDMILLIDECADE);
        // Sizes the axis to 70 × 500 pixels without any visible range being set.
        axis.resize(70, 500);
        double y = axis.getDisplayPosition(1000);
        assertTrue(y > 0 && y < 500, "1000 Hz at " + y);
        // Mapping the position back to a value must return 1000 Hz to within 1 Hz.
        assertEquals(1000, axis.getValueForDisplay(y).doubleValue(), 1);
        // the top edge is the upper edge of the last band
        assertEquals(4000, axis.getValueForDisplay(0).doubleValue(), 1);
    }

    @Test
    void rangeWiderThanTheLargestTickUnitTakesThatUnit() {
        // 0 .. 4 MHz: half of it is more than the largest unit, 1 MHz.
        FrequencyAxis axis = new FrequencyAxis();
        axis.setUpperBound(4e6);
        // The timeout fails the test if computing the range does not finish.
        FrequencyAxis.Range<?> range = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> (FrequencyAxis.Range<?>) axis.getRange());
        assertEquals(1e6, range.getTickUnit().doubleValue());
    }

    @Test
    void formatFrequencyShowsTheFrequencyInTheFormattersUnit() {
        // 2500 Hz is expected as "2.5 kHz".
        assertEquals("2.5 kHz", FrequencyAxis.formatFrequency(2500, 7));
    }
}
