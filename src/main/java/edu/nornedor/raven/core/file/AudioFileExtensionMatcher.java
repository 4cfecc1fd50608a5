/*
 * Accepts a path only when its attributes mark a regular file and the lowercased end of its file
 * name, from the last dot on, is in AudioFileUtils.VALID_EXT.
 */
package edu.nornedor.raven.core.file;

import edu.nornedor.raven.core.audio.AudioFileUtils;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.function.BiPredicate;

/**
 * Matches regular files with one of the audio extensions of {@link AudioFileUtils#VALID_EXT}.
 */
public class AudioFileExtensionMatcher implements BiPredicate<Path, BasicFileAttributes> {

    @Override
    public boolean test(Path path, BasicFileAttributes attributes) {
        if (!attributes.isRegularFile()) {
            return false;
        }
        final String name = path.getFileName().toString();
        final int dotIndex = name.lastIndexOf('.');
        // A name with no dot never matches; for "a.b.WAV" the tested text is ".wav", dot included.
        return dotIndex >= 0 && AudioFileUtils.VALID_EXT.contains(name.substring(dotIndex).toLowerCase(Locale.ROOT));
    }
}
