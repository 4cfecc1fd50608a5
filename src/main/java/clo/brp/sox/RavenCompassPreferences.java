package clo.brp.sox;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;

/**
 * The Compass program's preferences, defined in the preference manager when this class is
 * initialised: the last input and output folders and the panels' settings (JSON of the data model).
 */
public final class RavenCompassPreferences {

    public static final StringPreference INPUT_FOLDER;
    public static final StringPreference OUTPUT_FOLDER;
    public static final StringPreference SETTINGS;

    static {
        final PreferenceManager manager = Application.getPreferenceManager();
        INPUT_FOLDER = manager.createPrivateStringPreference("compass.input.folder", "");
        OUTPUT_FOLDER = manager.createPrivateStringPreference("compass.output.folder", "");
        SETTINGS = manager.createPrivateStringPreference("compass.settings", "");
    }

    private RavenCompassPreferences() {
    }
}
