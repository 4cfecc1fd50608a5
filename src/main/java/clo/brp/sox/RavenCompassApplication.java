/*
 * Starts the JavaFX user interface. start builds a Guice injector, reads the locale, title,
 * version, icon and resource bundle through the product Application's static accessors, loads the
 * FXML view with that bundle and shows it in a scene sized to the screen. The stage and bundle go
 * into static fields, which the static getters read once start has run. The FXML controller then
 * gets the shown stage for its accelerators, runs its post-startup step and saves its settings
 * when the window closes.
 */
package clo.brp.sox;

import clo.brp.sox.ui.RavenCompassController;

import com.google.inject.Guice;
import com.google.inject.Injector;

import edu.nornedor.ornith.raven.util.StyleUtils;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenCompassApplication extends Application {

    private static final Logger sLog = LoggerFactory.getLogger(RavenCompassApplication.class);
    private static Stage primaryStage;
    private static RavenCompassApplication instance;
    private static ResourceBundle bundle;

    public void start(final Stage primaryStage) throws Exception {
        RavenCompassApplication.primaryStage = primaryStage;
        // The product Application is taken from the injector before any of its static accessors
        // are called below.
        final Injector injector = Guice.createInjector(new RavenCompassModule());
        final edu.nornedor.ornith.raven.product.Application application =
                injector.getInstance(edu.nornedor.ornith.raven.product.Application.class);
        // Setting the default locale before the bundle and FXML are loaded lets locale-sensitive
        // lookups during loading use the active language.
        Locale.setDefault(edu.nornedor.ornith.raven.product.Application.getLanguageManager().getActiveLocale());
        RavenCompassApplication.primaryStage.setTitle(edu.nornedor.ornith.raven.product.Application.getProduct().getAppName() + " " +
                                    edu.nornedor.ornith.raven.product.Application.getVersion());
        sLog.info("Starting application, version string is '" + edu.nornedor.ornith.raven.product.Application.getVersion() + "'");
        sLog.info("user dir property is " + System.getProperty("user.dir"));

        final URL resourceURL = getClass().getResource("/clo/brp/sox/ui/RavenCompass.fxml");
        bundle = edu.nornedor.ornith.raven.product.Application.getLanguageManager().getResourceBundle("compass");
        // With the bundle passed in, %key texts in the FXML resolve against the "compass" bundle.
        final FXMLLoader loader = new FXMLLoader(resourceURL, bundle);
        final Parent root = loader.load();
        // Force evaluation so the preferences get defined
        Class.forName("clo.brp.sox.RavenCompassPreferences");

        // The first size is 70% of the primary screen in each direction, e.g. 1920 by 1080 gives
        // 1344 by 756; the minimum set below is 500 wide by 600 high.
        final Scene scene = new Scene(root,
                                      Screen.getPrimary().getBounds().getWidth() * 0.7,
                                      Screen.getPrimary().getBounds().getHeight() * 0.7);
        scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        final RavenCompassController controller = loader.getController();
        RavenCompassApplication.primaryStage.setScene(scene);
        RavenCompassApplication.primaryStage.setMinHeight(600);
        RavenCompassApplication.primaryStage.setMinWidth(500);
        RavenCompassApplication.primaryStage.getIcons().add(edu.nornedor.ornith.raven.product.Application.getIcon());
        RavenCompassApplication.primaryStage.show();
        // Accelerators are attached after show, to the stage that now holds the scene, and
        // postStartup runs only once the window is visible.
        controller.initializeAccelerators(RavenCompassApplication.primaryStage);
        controller.postStartup();
        // The handler does not consume the event, so the window still closes after the settings
        // are saved.
        RavenCompassApplication.primaryStage.setOnCloseRequest((WindowEvent e) -> {
            sLog.info("Closing application...");
            controller.saveCurrentSettings();
        });
    }

    /**
     * Returns null until start has run.
     */
    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static ResourceBundle getResourceBundle() {
        return bundle;
    }

    public static void main(final String[] args) {
        // This object is separate from the one launch constructs and calls start on.
        getInstance();
        sLog.info("Starting application");
        launch(args);
    }

    public static RavenCompassApplication getInstance() {
        if (instance == null) instance = new RavenCompassApplication();
        return instance;
    }
}
