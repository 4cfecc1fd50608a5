package clo.brp.sox.data;

import clo.brp.sox.Extension;

import edu.nornedor.raven.core.utils.ParseUtils;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;

import lombok.Getter;
import lombok.Setter;

/**
 * Renaming of the output files. In BRP format a file is named {@code <prefix>_<yyyyMMdd>_<HHmmss>}
 * from the date-time in its source name, and "create folders" puts it under
 * {@code <FORMAT>/<yyyyMMdd>}; otherwise the prefix is put before the old name.
 */
@Getter
@Setter
public class RenamePanelDataModel {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private boolean rename;
    private boolean brpFormat;
    private boolean createFolders;
    private String prefix = "";

    /**
     * The date-time in a file name without extension, or null if the name holds none.
     */
    public LocalDateTime getDateTime(final String baseName) {
        final Instant instant = ParseUtils.getInstantFromFilename(Path.of(baseName));
        return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    /**
     * The folder for the format and, under it, the day's folder (none for an undated file).
     */
    public Path getRelativeOutputPath(final Extension format, final Temporal date) {
        final Path formatFolder = Path.of(format.name());
        return date == null ? formatFolder : formatFolder.resolve(DAY.format(date));
    }

    /**
     * The new name (without extension) of a file named baseName.
     */
    public String getFilename(final String baseName) {
        final LocalDateTime date = brpFormat ? getDateTime(baseName) : null;
        final String name = date == null ? baseName : DATE_TIME.format(date);
        return prefix == null || prefix.isEmpty() ? name : prefix + "_" + name;
    }
}
