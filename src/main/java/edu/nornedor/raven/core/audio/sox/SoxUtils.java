package edu.nornedor.raven.core.audio.sox;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers around the SoX executable.
 */
public class SoxUtils {

    private static final Logger sLog = LoggerFactory.getLogger(SoxUtils.class);

    private static final Pattern CHANNELS = Pattern.compile("(?m)^Channels\\s*:\\s*(\\d+)");
    private static final Pattern SAMPLE_RATE = Pattern.compile("(?m)^Sample Rate\\s*:\\s*([\\d.]+)");
    private static final Pattern SAMPLES = Pattern.compile("(?m)^Duration\\s*:.*?=\\s*(\\d+) samples");

    private SoxUtils() {
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** @return the command shell of this platform */
    public static String getShell() {
        return isWindows() ? "cmd.exe" : "/bin/sh";
    }

    /** @return the shell's switch that runs the following command string */
    public static String getShellCommand() {
        return isWindows() ? "/c" : "-c";
    }

    /**
     * Reads a file's format with {@code sox --i}.
     *
     * @throws FileNotFoundException             the file does not exist
     * @throws UnsupportedAudioFileTypeException SoX cannot read the file as audio
     * @throws FileIoException                   SoX could not be run or the file not read
     */
    public static RavenAudioFileFormat getAudioFileFormat(Path path)
            throws FileNotFoundException, UnsupportedAudioFileTypeException, FileIoException {
        if (!Files.exists(path)) {
            throw new FileNotFoundException("File not found: " + path);
        }
        final String out;
        final String err;
        final int exit;
        try {
            final Process process = new ProcessBuilder(
                    SoxDeployment.getInstance().getSoxPath().toString(), "--i", path.toAbsolutePath().toString())
                    .start();
            process.getOutputStream().close();
            // sox --i prints a few short lines, so reading one stream after the other cannot block
            out = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            err = new String(process.getErrorStream().readAllBytes(), Charset.defaultCharset()).trim();
            exit = process.waitFor();
        } catch (IOException e) {
            throw new FileIoException("Could not run SoX on " + path + ": " + e.getMessage(), path.toFile());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FileIoException("Interrupted reading " + path, path.toFile());
        }

        final Matcher rate = SAMPLE_RATE.matcher(out);
        final Matcher channels = CHANNELS.matcher(out);
        if (exit != 0 || !rate.find() || !channels.find()) {
            sLog.debug("sox --i {} exited {}: {}", path, exit, err);
            if (err.contains("No such file")) {
                throw new FileNotFoundException(err);
            }
            if (err.contains("Permission denied") || err.contains("Input/output error") || err.contains("Is a directory")) {
                throw new FileIoException(err, path.toFile());
            }
            throw new UnsupportedAudioFileTypeException(err.isEmpty() ? "Not an audio file: " + path : err);
        }
        final Matcher samples = SAMPLES.matcher(out);
        return new RavenAudioFileFormat(Float.parseFloat(rate.group(1)), Integer.parseInt(channels.group(1)),
                samples.find() ? Long.parseLong(samples.group(1)) : 0);
    }
}
