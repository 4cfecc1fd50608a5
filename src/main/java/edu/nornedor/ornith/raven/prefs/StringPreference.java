/*
 * A Preference with a String default; fromText then returns stored text unchanged, so the cast in
 * getValue holds for loaded values.
 */
package edu.nornedor.ornith.raven.prefs;

/**
 * A preference holding a String.
 */
public class StringPreference extends Preference {

    public StringPreference(final String key, final String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }

    public void setValue(final String value) {
        super.setValue(value);
    }
}
