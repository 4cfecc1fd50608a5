/*
 * Immutable key and value pair that Preference.setValue builds and passes to each listener, only
 * when the value actually changes.
 */
package edu.nornedor.ornith.raven.prefs;

/**
 * A preference's key and its new value.
 */
public class PreferenceChangeEvent {

    private final String key;
    private final Object value;

    public PreferenceChangeEvent(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
