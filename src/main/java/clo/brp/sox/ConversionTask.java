package clo.brp.sox;

import edu.nornedor.raven.core.audio.AudioFileUtils;

import ie.corballis.sox.Sox;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts every file of the input format under the input folder (sub-folders included): one SoX
 * command per file, or per channel when channels are split. A file that fails is recorded with
 * SoX's message and the run goes on.
 */
public class ConversionTask extends Task<ConversionResult> {

    private static final Logger sLog = LoggerFactory.getLogger(ConversionTask.class);

    private final SoxTaskConfiguration configuration;

    public ConversionTask(final SoxTaskConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected ConversionResult call() throws Exception {
        final ConversionResult result = new ConversionResult();
        final String extension = configuration.getInputExtension().getDotExtension();
        final List<Path> inputs = AudioFileUtils.getListFile(configuration.getInputPath(), extension);
        if (inputs == null) {
            throw new IOException("Cannot list the files of " + configuration.getInputPath());
        }
        Files.createDirectories(configuration.getOutputPath());
        for (int i = 0; i < inputs.size() && !isCancelled(); i++) {
            final Path input = inputs.get(i);
            updateMessage(input.getFileName().toString());
            final int outputCount = result.getOutputFiles().size();
            try {
                final int channels = configuration.getOptions().isSplitChannels()
                        ? AudioFileUtils.getFileFormat(input.toFile()).getNumChannels() : 1;
                for (int channel = 1; channel <= channels; channel++) {
                    run(configuration.getSoxForFile(input, channels, channel, result));
                }
            } catch (Exception e) {
                sLog.error("Conversion of {} failed: {}", input, e.getMessage());
                result.getOutputFiles().subList(outputCount, result.getOutputFiles().size()).clear();
                result.getFailedFiles().put(input, e.getMessage());
            }
            updateProgress(i + 1, inputs.size());
        }
        return result;
    }

    /**
     * Runs the command. Sox.execute() only logs a failure, so the command is run here to get the
     * exit status and SoX's message.
     */
    private static void run(final Sox sox) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>();
        command.add(sox.getSoXBinaryPath());
        command.addAll(sox.getArguments());
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
        if (process.waitFor() != 0) throw new IOException(output);
    }
}
