package edu.nornedor.raven.core.utils;

import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing helpers for times.
 */
public class ParseUtils {

    /**
     * A date-time in a file name: yyyyMMdd, then '_', '-' or 'T', then HHmmss, not part of a
     * longer run of digits.
     */
    private static final Pattern FILENAME_DATE_TIME =
            Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})(\\d{2})[_T-](\\d{2})(\\d{2})(\\d{2})(?!\\d)");

    private ParseUtils() {
    }

    /**
     * The start time encoded in a file name such as {@code site_20240131_235959.wav}, read as UTC.
     *
     * @param path the file
     * @return the instant, or null when the name holds no valid date-time
     */
    public static Instant getInstantFromFilename(Path path) {
        final Matcher m = FILENAME_DATE_TIME.matcher(path.getFileName().toString());
        while (m.find()) {
            try {
                return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                        Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)))
                        .toInstant(ZoneOffset.UTC);
            } catch (DateTimeException e) {
                // not a real date, look further
            }
        }
        return null;
    }

    /**
     * @param reference the time of x-axis value 0
     * @param timeIndex an x-axis value, nanoseconds since the reference
     * @return the instant of that value
     */
    public static Instant convertToInstant(Instant reference, long timeIndex) {
        return reference.plusNanos(timeIndex);
    }
}
