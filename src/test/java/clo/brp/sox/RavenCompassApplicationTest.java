/*
 * Runs the whole application through TestFX: it clears saved preferences, launches the app, fills
 * in both folder fields, starts a conversion with Shortcut+R from the results list and waits for
 * its first line. It then requests the window to close and checks that the input folder was stored
 * in the preferences.
 */
package clo.brp.sox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class RavenCompassApplicationTest extends FxRobot {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() throws Exception {
        FxToolkit.cleanupStages();
    }

    @Test
    void convertsWithShortcutAndSavesSettingsOnClose() throws Exception {
        // Clearing the preference node makes the settings restored at start the defaults, whatever
        // earlier runs saved.
        Preferences.userRoot().node(System.getProperty(PreferenceManager.NODE_PROPERTY)).clear();
        final Path in = Files.createDirectories(dir.resolve("in"));
        ConversionTaskTest.tone(in.resolve("a.wav"), 1);
        final Stage stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(RavenCompassApplication.class);
        assertEquals("Compass 1.0.0", stage.getTitle());

        interact(() -> {
            lookup("#txtInputFolder").queryAs(TextField.class).setText(in.toString());
            lookup("#txtOutputFolder").queryAs(TextField.class).setText(dir.resolve("out").toString());
        });
        // The click gives the results list focus so the key press reaches the scene's shortcut.
        clickOn("#lstResults").push(KeyCode.SHORTCUT, KeyCode.R);
        final ListView<?> results = lookup("#lstResults").queryAs(ListView.class);
        // The conversion runs in the background, so the test polls for up to 20 seconds for the
        // first result line.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !results.getItems().isEmpty());
        // The first line lists the output file (its name follows the settings restored at start).
        assertTrue(Files.isRegularFile(Path.of(results.getItems().get(0).toString())));

        // Firing a close request, rather than hiding the stage, lets the application's close
        // handling run and save its settings.
        interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals(in.toString(), RavenCompassPreferences.INPUT_FOLDER.getValue());
    }
}
