/*
 * Finds the SoX program that SoxUtils runs. A path from the system property or environment
 * variable wins. Otherwise each PATH folder is searched for an executable regular file. As a last
 * resort the bare program name, resolved against the working directory, is returned after an error
 * is logged. The path is worked out afresh on every call, and one shared instance serves all
 * callers.
 */
package edu.nornedor.raven.core.audio.sox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the SoX executable: the system property {@value #SOX_PATH_PROPERTY}, else the
 * environment variable {@value #SOX_PATH_ENV}, else {@code sox} on the PATH.
 */
public class SoxDeployment {

    private static final Logger sLog = LoggerFactory.getLogger(SoxDeployment.class);

    public static final String SOX_PATH_PROPERTY = "sox.path";
    public static final String SOX_PATH_ENV = "SOX_PATH";

    private static final SoxDeployment instance = new SoxDeployment();

    private SoxDeployment() {
    }

    public static SoxDeployment getInstance() {
        return instance;
    }

    /**
     * @return the absolute path of the SoX executable
     */
    public Path getSoxPath() {
        String setting = System.getProperty(SOX_PATH_PROPERTY);
        // A blank property counts as unset, so the environment variable is checked next.
        if (setting == null || setting.isBlank()) {
            setting = System.getenv(SOX_PATH_ENV);
        }
        if (setting != null && !setting.isBlank()) {
            return Path.of(setting.trim()).toAbsolutePath();
        }
        final String exe = SoxUtils.isWindows() ? "sox.exe" : "sox";
        final String searchPath = System.getenv("PATH");
        if (searchPath != null) {
            for (String dir : searchPath.split(File.pathSeparator)) {
                // An empty PATH entry would resolve against the working directory, so it is
                // skipped.
                if (dir.isEmpty()) {
                    continue;
                }
                final Path candidate = Path.of(dir, exe);
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    return candidate.toAbsolutePath();
                }
            }
        }
        sLog.error("SoX not found: set -D{} or {}, or put {} on the PATH", SOX_PATH_PROPERTY, SOX_PATH_ENV, exe);
        // This path may not exist; starting SoX from it then fails, and
        // SoxUtils.getAudioFileFormat turns that IOException into a FileIoException.
        return Path.of(exe).toAbsolutePath();
    }
}
