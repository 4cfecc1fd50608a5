/*
 * Checks that a preference defined through PreferenceManager tells its listeners when its value
 * changes and keeps a stored value across managers. The system property
 * PreferenceManager.NODE_PROPERTY points every manager in the test at a scratch node under the
 * user root, so nothing touches real settings. The finally block removes that node and puts the
 * property back as it was, whether or not the assertions pass.
 */
package edu.nornedor.ornith.raven.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.nornedor.ornith.raven.prefs.Preference;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class ApplicationServicesTest {

    @Test
    void preferenceChangeReachesListenerAndStoredValueIsReadBack() throws Exception {
        final String node = "edu/nornedor/ornith/raven/test/services";
        // setProperty returns the previous value or null, kept so the finally block can restore it
        // or clear the property.
        final String previous = System.setProperty(PreferenceManager.NODE_PROPERTY, node);
        try {
            final PreferenceManager manager = new PreferenceManager();
            final Preference color = manager.definePreference("file.boundaries.color", Color.GRAY);
            final List<PreferenceChangeEvent> events = new ArrayList<>();
            color.addPreferenceChangeListener(events::add);
            color.setValue(Color.RED);
            // Exactly one event is expected for one setValue call.
            assertEquals(1, events.size());
            assertEquals("file.boundaries.color", events.get(0).getKey());
            assertEquals(Color.RED, events.get(0).getValue());

            manager.storePreference(color);
            // A fresh manager defining the same key with the default GRAY must still return RED,
            // which shows that the stored value wins over the default.
            assertEquals(Color.RED, new PreferenceManager().definePreference("file.boundaries.color", Color.GRAY).getValue());
        } finally {
            Preferences.userRoot().node(node).removeNode();
            if (previous == null) System.clearProperty(PreferenceManager.NODE_PROPERTY);
            else System.setProperty(PreferenceManager.NODE_PROPERTY, previous);
        }
    }
}
