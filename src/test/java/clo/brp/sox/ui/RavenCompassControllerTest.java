/*
 * Checks that settings saved by one controller come back in a fresh one. Each part runs on the
 * JavaFX thread through onFx: the first loads the FXML, sets fields through the loader's
 * namespace, calls saveCurrentSettings and returns the data model as JSON; the second loads a new
 * controller, calls postStartup and compares its model's JSON and two text fields with what was
 * saved. The preference node is cleared once before all tests so only values saved here are
 * restored.
 */
package clo.brp.sox.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import clo.brp.sox.Extension;
import clo.brp.sox.RavenCompassModule;

import com.google.gson.Gson;
import com.google.inject.Guice;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.product.Application;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RavenCompassControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        Preferences.userRoot().node(System.getProperty(PreferenceManager.NODE_PROPERTY)).clear();
        Guice.createInjector(new RavenCompassModule()).getInstance(Application.class);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
    }

    /**
     * The task runs on the FX thread while the test thread waits up to 10 seconds; an assertion
     * failing inside comes back wrapped in an ExecutionException, so the test still fails.
     */
    static <T> T onFx(final Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static FXMLLoader load() throws Exception {
        // The loader uses the same "compass" bundle as the application, and the fx:id names of the
        // controls can then be read from its namespace.
        final FXMLLoader loader = new FXMLLoader(RavenCompassController.class.getResource("/clo/brp/sox/ui/RavenCompass.fxml"),
                                                 Application.getLanguageManager().getResourceBundle("compass"));
        loader.load();
        return loader;
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedSettingsComeBackInNewController() throws Exception {
        final String saved = onFx(() -> {
            final FXMLLoader loader = load();
            ((TextField) loader.getNamespace().get("txtInputFolder")).setText("/data/in");
            ((TextField) loader.getNamespace().get("txtOutputFolder")).setText("/data/out");
            ((ComboBox<Extension>) loader.getNamespace().get("cboOutputFormat")).setValue(Extension.WAV);
            ((CheckBox) loader.getNamespace().get("chkSplitChannels")).setSelected(true);
            ((CheckBox) loader.getNamespace().get("chkChangeGain")).setSelected(true);
            ((TextField) loader.getNamespace().get("txtGain")).setText("-3");
            ((CheckBox) loader.getNamespace().get("chkRename")).setSelected(true);
            ((TextField) loader.getNamespace().get("txtPrefix")).setText("site");
            // Fields are set before the controller is fetched, so the save reads what the form
            // currently shows.
            final RavenCompassController controller = loader.getController();
            controller.saveCurrentSettings();
            // Gson JSON compares every field of the model without relying on an equals method.
            return new Gson().toJson(controller.getDataModel());
        });

        onFx(() -> {
            final FXMLLoader loader = load();
            final RavenCompassController controller = loader.getController();
            // Nothing is set on this controller's form, so the values checked below can only come
            // from the saved settings.
            controller.postStartup();
            assertEquals(saved, new Gson().toJson(controller.getDataModel()));
            assertEquals("/data/in", ((TextField) loader.getNamespace().get("txtInputFolder")).getText());
            assertEquals("/data/out", ((TextField) loader.getNamespace().get("txtOutputFolder")).getText());
            // Callable needs a value; null is discarded.
            return null;
        });
    }
}
