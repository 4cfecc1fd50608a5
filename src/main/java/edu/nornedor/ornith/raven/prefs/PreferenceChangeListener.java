package edu.nornedor.ornith.raven.prefs;

/**
 * Told when the value of a preference it listens to changes.
 */
public interface PreferenceChangeListener {

    void changed(PreferenceChangeEvent event);
}
