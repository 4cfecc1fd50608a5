package edu.nornedor.ornith.raven.lang;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.prefs.StringPreference;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The active language and the resource bundles in that language.
 */
@Singleton
public class LanguageManager {

    private final StringPreference language;

    @Inject
    public LanguageManager(final PreferenceManager preferenceManager) {
        // A language tag such as "de" or "fr-CA"; empty means the system locale.
        language = preferenceManager.createPrivateStringPreference("language", "");
    }

    /**
     * The saved language choice, else the system locale.
     */
    public Locale getActiveLocale() {
        final String tag = language.getValue();
        return tag == null || tag.isBlank() ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    public ResourceBundle getResourceBundle(final String baseName) {
        return ResourceBundle.getBundle(baseName, getActiveLocale());
    }
}
