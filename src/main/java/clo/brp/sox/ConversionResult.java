package clo.brp.sox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a conversion run produced: the output files, and the input files that failed with the
 * reason.
 */
public class ConversionResult {

    private final List<Path> outputFiles = new ArrayList<>();
    private final Map<Path, String> failedFiles = new LinkedHashMap<>();

    public List<Path> getOutputFiles() {
        return outputFiles;
    }

    public Map<Path, String> getFailedFiles() {
        return failedFiles;
    }
}
