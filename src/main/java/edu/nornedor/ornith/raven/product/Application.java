package edu.nornedor.ornith.raven.product;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.nornedor.ornith.raven.lang.LanguageManager;
import edu.nornedor.ornith.raven.prefs.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running application's services. Guice builds it; building it sets what the static
 * accessors return, so every window reaches the services without an injector.
 */
@Singleton
public class Application {

    private static final Logger sLog = LoggerFactory.getLogger(Application.class);

    private static Product product;
    private static LanguageManager languageManager;
    private static PreferenceManager preferenceManager;
    private static String version;
    private static Image icon;

    @Inject
    public Application(final Product product,
                       final LanguageManager languageManager,
                       final PreferenceManager preferenceManager) {
        Application.product = product;
        Application.languageManager = languageManager;
        Application.preferenceManager = preferenceManager;
        version = readVersion();
        // The charts read these in their constructors, so they are defined before any chart exists.
        preferenceManager.definePreference("show.file.boundaries", Boolean.TRUE);
        preferenceManager.definePreference("file.boundaries.color", Color.GRAY);
        preferenceManager.definePreference("file.boundaries.number", Boolean.FALSE);
    }

    private static String readVersion() {
        final Properties properties = new Properties();
        try (InputStream in = Application.class.getResourceAsStream("product.properties")) {
            properties.load(in);
        } catch (IOException e) {
            sLog.error("Cannot read the product properties", e);
        }
        return properties.getProperty("version", "");
    }

    public static LanguageManager getLanguageManager() {
        return languageManager;
    }

    public static Product getProduct() {
        return product;
    }

    public static String getVersion() {
        return version;
    }

    public static PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * The application icon, loaded on first use (loading an image needs the JavaFX toolkit).
     */
    public static synchronized Image getIcon() {
        if (icon == null) icon = new Image(Application.class.getResourceAsStream("icon.png"));
        return icon;
    }
}
