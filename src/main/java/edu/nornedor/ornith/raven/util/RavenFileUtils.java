package edu.nornedor.ornith.raven.util;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.raven.core.audio.SignalSource;

import java.io.File;

import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenFileUtils {

    private static final Logger sLog = LoggerFactory.getLogger(RavenFileUtils.class);

    /**
     * True if the file is a saved signal that SignalSource.load reads (one with files).
     */
    public static boolean isRavenSignal(final File file) {
        try {
            final SignalSource signal = SignalSource.load(file.toPath());
            return signal != null && !signal.getFileList().isEmpty();
        } catch (Exception e) {
            sLog.debug("{} is not a saved signal: {}", file, e.getMessage());
            return false;
        }
    }

    /**
     * Opens the chooser in the folder the preference holds, if that folder exists.
     */
    public static void setLastDirFromPref(final StringPreference lastDir, final FileChooser chooser) {
        final String path = lastDir.getValue();
        final File dir = path == null ? null : new File(path);
        chooser.setInitialDirectory(dir != null && dir.isDirectory() ? dir : null);
    }
}
