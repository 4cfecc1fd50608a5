package edu.nornedor.ornith.raven.prefs;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's preferences, kept with java.util.prefs in the user node named by the system
 * property {@value #NODE_PROPERTY} (default {@value #DEFAULT_NODE}). A preference is defined once
 * with its default value; a stored value replaces the default when it is defined.
 */
@Singleton
public class PreferenceManager {

    private static final Logger sLog = LoggerFactory.getLogger(PreferenceManager.class);

    public static final String NODE_PROPERTY = "raven.prefs.node";
    public static final String DEFAULT_NODE = "edu/nornedor/ornith/raven";

    private final Preferences node;
    private final Map<String, Preference> preferences = new ConcurrentHashMap<>();

    public PreferenceManager() {
        node = Preferences.userRoot().node(System.getProperty(NODE_PROPERTY, DEFAULT_NODE));
    }

    /**
     * The preference defined under key, or null.
     */
    public Preference getPreference(final String key) {
        return preferences.get(key);
    }

    /**
     * Defines a preference, or returns the one already defined under key.
     */
    public Preference definePreference(final String key, final Object defaultValue) {
        return preferences.computeIfAbsent(key, k -> load(new Preference(k, defaultValue)));
    }

    public StringPreference createPrivateStringPreference(final String key, final String defaultValue) {
        return (StringPreference) preferences.computeIfAbsent(key, k -> load(new StringPreference(k, defaultValue)));
    }

    /**
     * Writes the preference's current value to the store.
     */
    public void storePreference(final Preference preference) {
        node.put(preference.getKey(), preference.toText());
        try {
            node.flush();
        } catch (BackingStoreException e) {
            sLog.error("Cannot store preference " + preference.getKey(), e);
        }
    }

    private Preference load(final Preference preference) {
        final String text = node.get(preference.getKey(), null);
        if (text != null) {
            try {
                preference.setValue(preference.fromText(text));
            } catch (IllegalArgumentException e) {
                sLog.warn("Ignoring stored value '{}' of preference {}", text, preference.getKey());
            }
        }
        return preference;
    }
}
