/*
 * Drives LTSAChartWindow in a real stage on a 3 s, 1000 Hz tone made by SoX for each test. Work
 * that touches the window runs on the FX thread through fx, which waits for it and rethrows its
 * failure. Mouse and scroll input are fired as synthetic events in scene coordinates. The tests
 * cover drawing, committing, clearing and deleting selections; computing an LTSA, saving it and
 * loading it back, and exporting it as CSV and PNG; and zooming, scrolling, panning and scroll-bar
 * movement of the visible extents. Each test's stage is closed afterwards.
 */
package edu.nornedor.raven.core.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.LTSAChart;
import edu.nornedor.raven.core.chart.SelectionView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The LTSA window on a 3 s, 8000 Hz tone (24000 samples, Nyquist 4000 Hz) starting at the epoch. */
class LTSAChartWindowTest {

    @TempDir
    Path dir;
    private SignalSource signal;
    private Stage stage;

    @BeforeAll
    static void startFx() throws Exception {
        // TestFX starts the toolkit and a primary stage before any window is made.
        FxToolkit.registerPrimaryStage();
        // Builds Application through Guice before any window is created.
        Guice.createInjector().getInstance(Application.class);
    }

    @BeforeEach
    void makeSignal() throws Exception {
        final Path folder = Files.createDirectory(dir.resolve("sound"));
        assertEquals(0, new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", "-b", "16",
                folder.resolve("tone.wav").toString(), "synth", "3", "sine", "1000").inheritIO().start().waitFor());
        signal = SignalSourceBuilder.ofPath(folder, "wav", null, true);
    }

    @AfterEach
    void closeStage() throws Exception {
        // stage stays null if a test failed before showing a window, hence the check.
        fx(() -> {
            if (stage != null) {
                stage.close();
            }
            return null;
        });
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        // Runs the action on the FX thread and waits up to 20 s; get rethrows any failure inside
        // as an ExecutionException.
        return WaitForAsyncUtils.asyncFx(action).get(20, TimeUnit.SECONDS);
    }

    /** A shown window, its scroll bars placed by the host as the Wave view does. */
    private LTSAChartWindow shownWindow() throws Exception {
        return fx(() -> {
            LTSAChartWindow w = new LTSAChartWindow();
            // The window does not place its own scroll bars, so the host puts them at the bottom
            // and right of its signal pane.
            BorderPane root = new BorderPane(w.getSignalPane());
            root.setBottom(w.getHorizontalScrollbar());
            root.setRight(w.getVerticalScrollbar());
            stage = new Stage();
            stage.setScene(new Scene(root, 800, 400));
            stage.show();
            // Accelerators are bound to the stage, so this comes after the stage exists.
            w.initializeAccelerators(stage);
            return w;
        });
    }

    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type, MouseButton button, double x, double y) {
        // Events are fired in scene coordinates, so the node-local point is converted first; the
        // button-down flags match the button being pressed.
        Point2D scene = node.localToScene(x, y);
        Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, button, 1,
                false, false, false, false, button == MouseButton.PRIMARY, button == MouseButton.MIDDLE, false,
                false, false, false, null));
    }

    @Test
    void selectionDrawnWithTheMouseBecomesActiveAndIsCommitted() throws Exception {
        final LTSAChartWindow w = shownWindow();
        fx(() -> {
            w.setSignalSource(signal);
            return null;
        });
        // Lets the layout triggered by setting the signal finish before the axis sizes are read.
        WaitForAsyncUtils.waitForFxEvents();
        fx(() -> {
            Node region = w.getChart().getSelectionArea();
            double width = w.getChart().getXAxis().getWidth();
            double height = w.getChart().getYAxis().getHeight();
            // Pressing at (300, 150) and releasing at (100, 50) drags up and to the left, so the
            // selection must still come out with min below max.
            mouse(region, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 300, 150);
            mouse(region, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 200, 100);
            mouse(region, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 100, 50);

            // x axis 0 .. 3 s over the plot width, y axis 0 .. 4000 Hz over its height
            EventDefinition active = w.getActiveSelection();
            double nsPerPixel = 3e9 / width;
            double hzPerPixel = 4000 / height;
            assertEquals(100 * nsPerPixel, active.getMinTime(), nsPerPixel);
            assertEquals(300 * nsPerPixel, active.getMaxTime(), nsPerPixel);
            // Pixel rows count down from the top, so y = 150 is 4000 - 150 × hzPerPixel Hz and is
            // the lower frequency.
            assertEquals(4000 - 150 * hzPerPixel, active.getMinFreq(), hzPerPixel);
            assertEquals(4000 - 50 * hzPerPixel, active.getMaxFreq(), hzPerPixel);
            // A drawn selection is active but not in the list until it is committed.
            assertTrue(w.getSelectionList().isEmpty());
            // The active selection has a dashed border, a view made committed a solid one.
            Node shown = ((Parent) w.getChart().getSelectionArea().getChildrenUnmodifiable().get(0)).getChildrenUnmodifiable().get(0);
            assertEquals(List.of(10d, 5d), border(shown).getStrokeDashArray());
            assertEquals(List.of(), border(new SelectionView(w.getChart().getSelectionArea(), active, true)).getStrokeDashArray());

            w.commitSelection();
            assertEquals(List.of(active), w.getSelectionList());
            // The first committed selection gets id 1.
            assertEquals(1, active.getIdNum());
            assertNull(w.getActiveSelection());

            // Esc drops a new, uncommitted selection; Backspace deletes an activated committed one.
            mouse(region, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 400, 100);
            mouse(region, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 500, 200);
            w.clearSelection();
            assertNull(w.getActiveSelection());
            assertEquals(1, w.getSelectionList().size());
            w.activateSelection(active);
            w.deleteActiveSelection();
            assertTrue(w.getSelectionList().isEmpty());
            return null;
        });
    }

    @Test
    void computedLtsaSavesLoadsAndExports() throws Exception {
        final LTSAChartWindow w = shownWindow();
        fx(() -> {
            // 10 Hz bins: DFT 800 (401 bins); 0.2 s: 2 averages of 0.1 s, so 15 frames of 1600 samples
            w.getLtsaParams().setTimeResolution(0.2f);
            w.setSignalSourceAndGenerateLTSA(signal);
            return null;
        });
        // The LTSA is computed in the background, so the test waits up to 20 s for chart data to
        // appear.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> fx(() -> w.getChart().getData().size()) > 0);
        final float[] computed = fx(() -> w.getChart().getData().toArray(null));
        // 24000 / 1600 = 15 frames of 401 bins each.
        assertEquals(15 * 401, computed.length);

        final Path saved = dir.resolve("tone.ravenltsa");
        fx(() -> {
            w.saveLTSA(saved);
            return null;
        });
        // The window is created on the FX thread.
        final LTSAChartWindow loaded = fx(LTSAChartWindow::new);
        final SignalSource loadedSignal = fx(() -> loaded.loadLTSA(saved));
        assertArrayEquals(computed, fx(() -> loaded.getChart().getData().toArray(null)));
        assertEquals(15, loaded.getTotalFrames());
        assertEquals(401, loaded.getLtsaParams().getBins());
        assertEquals(signal.getReferenceTime(), loadedSignal.getReferenceTime());
        // The loaded LTSA keeps the signal's 24000-sample span and reference time without the
        // audio.
        assertEquals(24000, loaded.getTotalSignalSpan());

        final Path csv = dir.resolve("tone.csv");
        w.exportLTSAToCSV(csv);
        List<String> lines = Files.readAllLines(csv);
        // Two header lines are followed by one line per frame.
        assertEquals(List.of("Frames,15", "Bins,401"), lines.subList(0, 2));
        assertEquals(2 + 15, lines.size());
        // The CSV export fails with IOException when the parent folder does not exist.
        assertThrows(IOException.class, () -> w.exportLTSAToCSV(dir.resolve("missing").resolve("tone.csv")));

        // From a worker thread, as the export task runs it.
        final Path png = dir.resolve("tone.png");
        w.exportLTSAToPNG(png);
        BufferedImage image = ImageIO.read(png.toFile());
        LTSAChart chart = w.getChart();
        // The PNG matches the chart's size, rounded to whole pixels.
        assertEquals(Math.round(chart.getWidth()), image.getWidth());
        assertEquals(Math.round(chart.getHeight()), image.getHeight());
    }

    @Test
    void zoomScrollAndPanMoveTheVisibleExtent() throws Exception {
        final LTSAChartWindow w = shownWindow();
        fx(() -> {
            w.setSignalSource(signal);
            // The first second of 1970-01-01 is where the recording starts, so the view covers
            // samples 0 to 8000.
            w.zoomToLocation(LocalDate.of(1970, 1, 1), Duration.ofSeconds(1));
            return null;
        });
        WaitForAsyncUtils.waitForFxEvents();
        fx(() -> {
            assertExtent(w, 0, 8000);
            // One second out of three fills a third of the scroll bar, which sits at the start.
            assertEquals(1.0 / 3, w.getHorizontalScrollbar().getVisibleAmount(), 1e-9);
            assertEquals(0.0, w.getHorizontalScrollbar().getValue(), 1e-9);
            // Tick labels show the clock time (UTC) of the axis values.
            assertTrue(w.getChart().getXAxis().lookupAll("Text").stream()
                    .anyMatch(t -> ((Text) t).getText().matches("00:00:00\\.\\d{3}")));

            // One wheel notch down scrolls a tenth of the view later.
            LTSAChart chart = w.getChart();
            Point2D c = chart.localToScene(400, 100);
            // A vertical delta of -40 is one notch down and moves the view 8000 / 10 = 800 samples
            // later.
            Event.fireEvent(chart, new ScrollEvent(ScrollEvent.SCROLL, c.getX(), c.getY(), 0, 0, false, false, false, false,
                    false, false, 0, -40, 0, -40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            assertExtent(w, 800, 8800);

            // Dragging with the middle button 100 px left and 50 px down shows later times and higher values.
            w.getVisibleVerticalExtent().setLow(-1);
            w.getVisibleVerticalExtent().setHigh(0);
            mouse(chart, MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 300, 100);
            mouse(chart, MouseEvent.MOUSE_DRAGGED, MouseButton.MIDDLE, 200, 150);
            mouse(chart, MouseEvent.MOUSE_RELEASED, MouseButton.MIDDLE, 200, 150);
            // 100 px of drag at 8000 samples per chart width; the test truncates the result to
            // whole samples.
            long moved = (long) (8000 / chart.getWidth() * 100);
            assertExtent(w, 800 + moved, 8800 + moved);
            // 50 px down raises the vertical extent by 50 / height of its unit span, and the span
            // stays 1.
            assertEquals(-1 + 50 / chart.getHeight(), w.getVisibleVerticalExtent().getLow(), 1e-9);
            assertEquals(1.0, w.getVisibleVerticalExtent().getSpan(), 1e-9);

            // The scroll bars move the extents within the signal.
            w.getHorizontalScrollbar().setValue(1.0);
            // A scroll-bar value of 1.0 puts the 8000-sample view at the end of the 24000 samples.
            assertExtent(w, 16000, 24000);
            w.getVerticalScrollbar().setValue(0.0);
            // A vertical value of 0.0 puts the view at the top, where the high end is 1.0.
            assertEquals(1.0, w.getVisibleVerticalExtent().getHigh(), 1e-9);

            w.zoomAllX();
            w.zoomAllY();
            assertExtent(w, 0, 24000);
            // Zooming all vertically spans -1 to 1.
            assertEquals(-1.0, w.getVisibleVerticalExtent().getLow(), 1e-9);
            assertEquals(1.0, w.getHorizontalScrollbar().getVisibleAmount(), 1e-9);

            // A date after the recording shows its last second.
            w.zoomToLocation(LocalDate.of(1970, 1, 2), Duration.ofSeconds(1));
            assertExtent(w, 16000, 24000);
            return null;
        });
    }

    private static Rectangle border(Node view) {
        return (Rectangle) ((SelectionView) view).getChildrenUnmodifiable().get(0);
    }

    private static void assertExtent(LTSAChartWindow w, long start, long end) {
        // Compared as one string so that a failure shows both ends at once.
        assertEquals(start + " -> " + end, w.getVisibleSampleExtent().getStart() + " -> " + w.getVisibleSampleExtent().getEnd());
    }
}
