/*
 * Drives the wave view through the screen with TestFX. Each test gets a stage with a fresh view
 * loaded from its FXML, and most tests first open a 2 s sine made by sox. The robot types, clicks
 * and drags as a user would. State is read through the controller, through the charts found in the
 * scene, and through the table pane controller taken from a private field by reflection.
 */
package edu.nornedor.raven.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.SelectionView;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.table.EventTabPaneController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The wave view as its host shows it: loaded from WaveView.fxml, with a sox-made sound opened.
 */
@ExtendWith(ApplicationExtension.class)
class WaveViewTest {

    @TempDir
    Path dir;

    private WaveViewController controller;

    @BeforeAll
    static void services() {
        Guice.createInjector().getInstance(Application.class);
    }

    /**
     * ApplicationExtension calls this before each test with a new stage, so controller always
     * belongs to the view that the current test sees.
     */
    @Start
    void start(Stage stage) throws Exception {
        FXMLLoader loader = WaveViewController.getFxmlLoader();
        stage.setScene(new Scene(loader.load()));
        controller = loader.getController();
        controller.setStage(stage);
        stage.show();
        controller.initializeAccelerators(stage);
    }

    /** Opens a 2 s, 8 kHz sine and waits until both charts hold their data. */
    private void openSound(FxRobot robot) throws Exception {
        File wav = dir.resolve("t.wav").toFile();
        // 2 s at 8000 Hz in one channel makes the 16000 samples the wait below expects; the
        // spectrogram only has to hold some data.
        assertEquals(0, new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", "-b", "16", wav.getPath(),
                "synth", "2", "sine", "440").inheritIO().start().waitFor());
        // interact runs openFile on the JavaFX thread and waits for pending FX events before the
        // lookups.
        robot.interact(() -> controller.openFile(wav));
        WaveChart wave = robot.lookup(n -> n instanceof WaveChart).query();
        GramChart gram = robot.lookup(n -> n instanceof GramChart).query();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> wave.getData() != null && wave.getData().size() == 16000
                && gram.getData() != null && gram.getData().size() > 0);
    }

    @Test
    void opensASoundFileInBothCharts(FxRobot robot) throws Exception {
        openSound(robot);
        assertTrue(controller.isSignalLoaded());
        for (Class<?> type : List.of(WaveChart.class, GramChart.class)) {
            // Sizes over 100 by 50 pixels show that layout gave each chart real room, not only
            // that the chart exists.
            Bounds b = robot.lookup(type::isInstance).queryAs(javafx.scene.layout.Region.class).getLayoutBounds();
            assertTrue(b.getWidth() > 100 && b.getHeight() > 50, type.getSimpleName() + " " + b);
        }
        // The spectrogram is drawn on the canvas from its left edge, where the signal starts.
        Canvas canvas = robot.lookup(n -> n instanceof GramChart).queryAs(GramChart.class).getGraphicsContext().getCanvas();
        // With a transparent fill, a pixel the chart has not painted reads opacity 0, so opacity
        // above 0 at x 0 means drawing has reached the left edge.
        SnapshotParameters transparent = new SnapshotParameters();
        transparent.setFill(Color.TRANSPARENT);
        // snapshot must run on the JavaFX thread, so each poll queues it there and waits for its
        // image.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> canvas.snapshot(transparent, null)
                .getPixelReader().getColor(0, (int) canvas.getHeight() / 2).getOpacity() > 0).get());
    }

    @Test
    void brightnessFieldRefusesTextOutside0To100(FxRobot robot) {
        robot.interact(() -> controller.txfdBrightness.setText(""));
        robot.clickOn(controller.txfdBrightness).write("120");
        // The field keeps "12" because the "0" would make 120, above 100; the letters are refused
        // in the same way, and ENTER carries the text over to the slider.
        assertEquals("12", controller.txfdBrightness.getText());
        robot.write("abc");
        assertEquals("12", controller.txfdBrightness.getText());
        robot.type(KeyCode.ENTER);
        assertEquals(12, controller.sliderBrightness.getValue());
    }

    @Test
    void committedSelectionSavedAsTableOpensBack(FxRobot robot) throws Exception {
        openSound(robot);
        GramChart gram = robot.lookup(n -> n instanceof GramChart).query();
        Bounds b = gram.getSelectionArea().localToScreen(gram.getSelectionArea().getLayoutBounds());
        // Drags from 30 % to 60 % across and from 30 % to 70 % down the selection area, in screen
        // coordinates; ENTER then commits the drawn box to the current table.
        robot.drag(new Point2D(b.getMinX() + b.getWidth() * 0.3, b.getMinY() + b.getHeight() * 0.3), MouseButton.PRIMARY)
                .dropTo(new Point2D(b.getMinX() + b.getWidth() * 0.6, b.getMinY() + b.getHeight() * 0.7));
        robot.type(KeyCode.ENTER);

        EventTabPaneController tables = tableController();
        // copyOf copies the list but not its EventDefinition objects, so def is the same object
        // the later handle drag changes, and the final comparison checks the edited values.
        List<EventDefinition> committed = List.copyOf(tables.getCurrentTable().getSelectionList());
        assertEquals(1, committed.size());
        EventDefinition def = committed.get(0);
        assertTrue(def.getMaxTime() > def.getMinTime() && def.getMaxFreq() > def.getMinFreq(), def.toString());

        // Picked, then its right handle dragged to 80 % of the chart: the table row follows.
        Node rect = robot.lookup(n -> n instanceof SelectionView).queryAs(SelectionView.class).getChildrenUnmodifiable().get(0);
        Bounds v = rect.localToScreen(rect.getLayoutBounds());
        robot.clickOn(new Point2D(v.getMinX() + v.getWidth() * 0.25, v.getMinY() + v.getHeight() * 0.25));
        robot.drag(new Point2D(v.getMaxX(), v.getCenterY()), MouseButton.PRIMARY)
                .dropTo(new Point2D(b.getMinX() + b.getWidth() * 0.8, v.getCenterY()));
        // The expected 1.6 s is 80 % of the 2 s sound; times are in nanoseconds.
        assertEquals(1.6, def.getMaxTime() / 1e9, 0.1);
        // Row 0 of the third column must show that end time in seconds with three decimals.
        TableCell<?, ?> endCell = robot.lookup(n -> n instanceof TableCell<?, ?> c && c.getIndex() == 0
                && c.getTableColumn() == c.getTableView().getColumns().get(2)).query();
        assertEquals(String.format("%.3f", def.getMaxTime() / 1e9), endCell.getText());

        File file = dir.resolve("events.raventable").toFile();
        save(robot, tables, file);
        // A press and release on a handle of the saved selection, without a move, changes nothing.
        rect = robot.lookup(n -> n instanceof SelectionView).queryAs(SelectionView.class).getChildrenUnmodifiable().get(0);
        v = rect.localToScreen(rect.getLayoutBounds());
        robot.moveTo(new Point2D(v.getMaxX(), v.getCenterY())).press(MouseButton.PRIMARY).release(MouseButton.PRIMARY);
        assertFalse(tables.getCurrentTable().isModified());
        // The reopened table must be current, named after the file without its extension, and hold
        // the committed selection with its edited end.
        robot.interact(() -> controller.openTableFile(file));
        assertEquals("events", tables.getCurrentTable().getName());
        assertEquals(committed, tables.getCurrentTable().getSelectionList());
    }

    @Test
    void closingOffersToSaveUnsavedTablesAndCancelKeepsThem(FxRobot robot) throws Exception {
        openSound(robot);
        EventTabPaneController tables = tableController();
        robot.interact(() -> tables.getCurrentTable().getSelectionList().add(new EventDefinition(0, 500_000_000L, 100, 900)));

        // asyncFx leaves the test thread free to click in the dialog this call shows;
        // waitForFxEvents lets the dialog appear before the click, and Cancel must yield false and
        // keep the table.
        Future<Boolean> cancelled = WaitForAsyncUtils.asyncFx(() -> controller.offerToSaveAndRemoveAllEventTables(false));
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn("Cancel");
        assertFalse(cancelled.get(5, TimeUnit.SECONDS));
        assertEquals(1, tables.getCurrentTable().getSelectionList().size());

        // Forced (a new signal replaces the old one): no Cancel; "No" drops the table for a new empty one.
        Future<Boolean> forced = WaitForAsyncUtils.asyncFx(() -> controller.offerToSaveAndRemoveAllEventTables(true));
        WaitForAsyncUtils.waitForFxEvents();
        // tryQuery is empty when no node shows "Cancel", so this checks that the forced dialog has
        // no Cancel button.
        assertTrue(robot.lookup("Cancel").tryQuery().isEmpty());
        robot.clickOn("No");
        assertTrue(forced.get(5, TimeUnit.SECONDS));
        assertTrue(tables.getCurrentTable().getSelectionList().isEmpty());

        // A table saved to a file, then emptied, is offered for saving.
        robot.interact(() -> tables.getCurrentTable().getSelectionList().add(new EventDefinition(0, 500_000_000L, 100, 900)));
        save(robot, tables, dir.resolve("emptied.raventable").toFile());
        robot.interact(() -> tables.getCurrentTable().getSelectionList().clear());
        // After a save and a clear, the table is offered again: the click on "No" succeeds only if
        // the dialog appears, and "No" yields true.
        Future<Boolean> emptied = WaitForAsyncUtils.asyncFx(() -> controller.offerToSaveAndRemoveAllEventTables(false));
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn("No");
        assertTrue(emptied.get(5, TimeUnit.SECONDS));
    }

    private void save(FxRobot robot, EventTabPaneController tables, File file) {
        // interact takes a Runnable, so the checked exception from saveCurrentTable is wrapped in
        // a RuntimeException.
        robot.interact(() -> {
            try {
                tables.saveCurrentTable(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private EventTabPaneController tableController() throws Exception {
        // The controller is held in a private field of WaveViewController and reached by
        // reflection, so renaming that field breaks these tests at run time.
        Field field = WaveViewController.class.getDeclaredField("eventTabPaneController");
        field.setAccessible(true);
        return (EventTabPaneController) field.get(controller);
    }
}
