package edu.nornedor.raven.core.file;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.function.BiPredicate;

/**
 * Matches regular files whose name ends with the given extension (case-insensitive, with or
 * without the leading dot). A null or empty extension matches every regular file.
 */
public class RegularFileWithExtensionMatcher implements BiPredicate<Path, BasicFileAttributes> {

    private final String extension;

    public RegularFileWithExtensionMatcher(String extension) {
        if (extension == null || extension.isEmpty()) {
            this.extension = "";
        } else {
            this.extension = (extension.startsWith(".") ? extension : "." + extension).toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public boolean test(Path path, BasicFileAttributes attributes) {
        return attributes.isRegularFile()
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
    }
}
