/*
 * Builds one SoX command per input file for a conversion job, using the job's input root and
 * output root plus the format, options and rename models taken from the shared data model.
 * getSoxForFile first works out the output folder, mirroring input subfolders and adding date
 * folders when those options are on. It then sets the output name and extension, and adds the
 * format arguments, the output file and the effects in that order. Each output path is appended to
 * the caller's ConversionResult as its command is built.
 */
package clo.brp.sox;

import clo.brp.sox.data.FormatPanelDataModel;
import clo.brp.sox.data.OptionsPanelDataModel;
import clo.brp.sox.data.RavenCompassDataModel;
import clo.brp.sox.data.RenamePanelDataModel;

import edu.nornedor.raven.core.audio.sox.SoxDeployment;

import ie.corballis.sox.AudioFileFormat;
import ie.corballis.sox.SoXEffect;
import ie.corballis.sox.Sox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.Temporal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoxTaskConfiguration {

    private final Path inputPath;
    private final Path outputPath;
    private final OptionsPanelDataModel options;
    private final RenamePanelDataModel rename;
    private final FormatPanelDataModel formats;
    private static final Logger sLog = LoggerFactory.getLogger(SoxTaskConfiguration.class);

    public SoxTaskConfiguration(final Path inputPath,
                                final Path outputPath,
                                final RavenCompassDataModel data) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        formats = data.getFormatModel();
        options = data.getOptionsModel();
        rename = data.getRenameModel();
    }

    public Extension getInputExtension() {
        return formats.getInputFormat();
    }

    public Path getInputPath() {
        return inputPath;
    }

    public Extension getOutputExtension() {
        return formats.getOutputFormat();
    }

    public Path getOutputPath() {
        return outputPath;
    }

    public OptionsPanelDataModel getOptions() {
        return options;
    }

    public RenamePanelDataModel getRename() {
        return rename;
    }

    public FormatPanelDataModel getFormats() {
        return formats;
    }

    /**
     * The channel arguments matter only when channel splitting is on and channelCount is above 1;
     * channelIndex goes to the SoX remix effect, which numbers channels from 1.
     */
    public Sox getSoxForFile(final Path inputFile,
                             final int channelCount,
                             final int channelIndex,
                             final ConversionResult results)
            throws Exception {
        Path outputFile = null;
        final Path parentPath = inputFile.getParent();
        Path outputPath = getOutputPath();
        String filename = inputFile.getFileName().toString();
        // Only the last extension is stripped, e.g. rec.a.wav gives rec.a; a name without a dot
        // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        filename = filename.substring(0, filename.lastIndexOf("."));
        String outputFilename = filename;

        if (options.isPreserveFolders()) {
            // Name counts show how deep the file sits below the input root, which assumes the
            // parent is that root or lies under it, written in the same absolute or relative form.
            // Example: root /in/data (2 names) and parent /in/data/a/b (4 names) give subpath a/b,
            // so the output goes to the output root plus a/b.
            final int basePathCount = getInputPath().getNameCount();
            final int parentPathCount = parentPath.getNameCount();
            if (basePathCount == parentPathCount) {
                // Directly in the input root directory: no need to modify output path
                outputPath = getOutputPath();
            } else {
                // In a nested folder: add relative path to output path
                final Path relatedPath = parentPath.subpath(basePathCount, parentPathCount);
                outputPath = getOutputPath().resolve(relatedPath);
            }
            Files.createDirectories(outputPath);
        }
        if (rename.isRename()) {
            if (rename.isBrpFormat() && rename.isCreateFolders()) {
                // The date is read from the original base name, before renaming, and the date
                // folders are placed below any mirrored subfolders.
                final Temporal date = rename.getDateTime(filename);
                outputPath = outputPath.resolve(rename.getRelativeOutputPath(formats.getOutputFormat(),
                                                                             date));
                Files.createDirectories(outputPath);
            }
            outputFilename = rename.getFilename(filename);
        }
        if (options.isSplitChannels() && channelCount > 1)
            outputFilename += String.format("_CH%02d", channelIndex);
        final String outputExtension = formats.getOutputFormat().getDotExtension();
        outputFile = outputPath.resolve(outputFilename + outputExtension);

        // Path.equals compares path values without touching the file system; the exception is
        // thrown before anything is added to results.
        if (inputFile.equals(outputFile)) {
            sLog.error("Source and destination file are the same. Skipping " + inputFile);
            outputFile = null;
            throw new IOException("Source and destination file are the same.");
        }

        final Sox sox = new Sox(SoxDeployment.getInstance().getSoxPath().toAbsolutePath().toString());
        sox.inputFile(inputFile.toAbsolutePath().toString());
        // To avoid copying source data's metadata, we overwrite it with an empty comment.
        // Windows requires additional quoting
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            sox.argument("\"--comment\"");
            sox.argument("\"\"");
        } else {
            sox.argument("--comment");
            sox.argument("");
        }
        // Bits, compression and file type are added after the input file and before outputFile, so
        // SoX applies them to the output file.
        if (getOptions().isChangeBits())
            sox.bits(getOptions().getBits());

        // Apply the configured FLAC compression level
        if (getOutputExtension().equals(Extension.FLAC))
            sox.argument("-C" + getOptions().getFlacCompression());

        if ((getOutputExtension().equals(Extension.WAV)) && getOptions().isWavpcm())
            sox.fileType(AudioFileFormat.WAVPCM);

        sox.outputFile(outputFile.toAbsolutePath().toString());
        // The file is recorded when the command is built, before SoX runs.
        results.getOutputFiles().add(outputFile);

        // Effects come after the output file and run in this order: rate, channel remix, gain.
        // "Very High" maps to -v and "High" to -h; any other quality string adds no rate effect,
        // even with resampling switched on.
        if (getOptions().isChangeSampleRate()) {
            final String quality = getOptions().getQuality();
            if (quality.equals("Very High")) {
                sox.effect(SoXEffect.RATE, "-v", getOptions().getSampleRate());
            } else if (quality.equals("High")) {
                sox.effect(SoXEffect.RATE, "-h", getOptions().getSampleRate());
            }
        }
        if (getOptions().isSplitChannels() && channelCount > 1) {
            sox.effect(SoXEffect.REMIX, Integer.toString(channelIndex));
        }

        if (getOptions().isChangeGain()) {
            sox.effect(SoXEffect.GAIN, getOptions().getGainValue());
        }
        return sox;
    }
}
