package edu.nornedor.raven.core.file;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * Orders paths by file name, then by the whole path for equal names in different folders.
 */
public class FilenameComparator implements Comparator<Path> {

    @Override
    public int compare(Path a, Path b) {
        final int byName = a.getFileName().toString().compareTo(b.getFileName().toString());
        return byName != 0 ? byName : a.compareTo(b);
    }
}
