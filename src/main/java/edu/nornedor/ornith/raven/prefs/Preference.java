package edu.nornedor.ornith.raven.prefs;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.paint.Color;

/**
 * A named setting. Its value has the type of its default value (Boolean, Color or String); a
 * change of value is passed to the listeners. PreferenceManager stores it.
 */
public class Preference {

    private final String key;
    private final Object defaultValue;
    private Object value;
    private final List<PreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();

    public Preference(final String key, final Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(final Object value) {
        if (Objects.equals(this.value, value)) return;
        this.value = value;
        final PreferenceChangeEvent event = new PreferenceChangeEvent(key, value);
        for (PreferenceChangeListener listener : listeners) listener.changed(event);
    }

    public void addPreferenceChangeListener(final PreferenceChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * The stored text of a value; Color.toString gives 0xrrggbbaa, which Color.web reads back.
     */
    String toText() {
        return String.valueOf(value);
    }

    Object fromText(final String text) {
        if (defaultValue instanceof Boolean) return Boolean.valueOf(text);
        if (defaultValue instanceof Color) return Color.web(text);
        return text;
    }
}
