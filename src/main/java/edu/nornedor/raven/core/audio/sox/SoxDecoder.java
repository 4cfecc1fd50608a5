package edu.nornedor.raven.core.audio.sox;

import edu.nornedor.raven.core.audio.SequentialDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link SequentialDecoder} that decodes audio files
 * via sox.
 */
public class SoxDecoder implements SequentialDecoder {

    private final static Logger LOG = LoggerFactory.getLogger(SoxDecoder.class);

    private final static String shell = SoxUtils.getShell();
    private final static String shellCommand = SoxUtils.getShellCommand();

    private final InputStream is;
    private final SampleFormat format;
    private final String soxExe;
    private final String name;
    private final int numChannels;

    /**
     * Set by getStream.
     */
    private Process process;

    /**
     * Create a new decoder object connected to a {@code sox} subprocess that
     * is piped to {@link InputStream} which this {@link SoxDecoder} uses to
     * read decoded samples.
     *
     * @param file          the file to decode with {@code sox}.
     * @param nChannels     the number of channels in the decoded sample.
     * @param sampleRate    the new sample rate of the file. Sox resamples the
     *                      recording to this value if it is positive.
     *                      A value of 0 keeps the files native sample rate.
     * @param format        the {@link SampleFormat} to decode the file to.
     */
    public SoxDecoder(final File file, final int nChannels,
                      final float sampleRate, final SampleFormat format) {
        this.format       = format;
        this.numChannels  = nChannels;
        name              = file.getName();
        // soxExe must be assigned before getStream, which puts it first on the command line.
        soxExe            = SoxDeployment.getInstance().getSoxPath().toAbsolutePath().toString();
        is                = getStream(file.getAbsolutePath(), sampleRate, format);
    }

    /**
     * Create a sox decoding process and pipe the output to an {@link InputStream}
     *
     * @param filePath      full pathname of file.
     * @param sampleRate    sample rate (ignored if not positive)
     * @param format        sample format (sox identifiers)
     * @return  An {@link InputStream} that decodes to the specified {@link SampleFormat}
     * at the specified sample rate.
     * @throws UncheckedIOException if the process could not be started.
     */
    private InputStream getStream(final String filePath,
                                  final float sampleRate,
                                  final SampleFormat format) {
        // Arguments after the input path describe the output: 32-bit floating-point samples, file
        // type taken from format's string form, written to stdout ("-").
        final List<String> command = new ArrayList<>();
        // Decoder parameters
        command.add(soxExe);
        command.add(filePath);
        command.add("-b");
        command.add("32");
        command.add("-e");
        command.add("floating-point");
        command.add("-t");
        command.add(format.toString());
        command.add("-");
        // Optional parameters
        if (sampleRate > 0) {
            // The sox rate effect is added only for a positive rate. A rate of 0 or below keeps
            // the native rate.
            command.add("rate");
            command.add("-v");
            command.add("-I");
            command.add(String.valueOf(sampleRate));
        }

        final ProcessBuilder soxProcess = new ProcessBuilder(command);

        try {
            process = soxProcess.start();
            InputStream decodingIn = process.getInputStream();
            new StreamLogger(process.getErrorStream(), LOG).start();
            // This thread only logs the exit value; reading from the stream does not wait for it.
            new Thread(() -> {
                try {
                    int exitValue = process.waitFor();
                    LOG.debug("Finished piped decoding process with exit value {}", exitValue);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted while waiting for decoding sub process exit.", e);
                }
            }, "Decoding Pipe").start();

            return decodingIn;
        } catch (IOException e) {
            LOG.error("Error decoding audio. ", e);
            throw new UncheckedIOException("Could not start SoX to decode " + name, e);
        }
    }

    /**
     * Skip the specified number of frames by calling {@link InputStream#skip(long)}
     * on the underlying {@link InputStream}.
     * @param n the number of frames to skip.
     * @return the number of frames skipped.
     * @throws IOException if an exception occurred while skipping samples the
     * underlying {@link InputStream}.
     */
    @Override
    public long skip(long n) throws IOException {
        // Bytes per sample for the format; unlisted formats use 4.
        int bps;
        switch (format) {
            case SIGNED_16 -> bps = 2;
            case SIGNED_24 -> bps = 3;
            case FLOAT_32, SIGNED_32 -> bps = 4;
            default -> bps = 4;
        }
        // Converts frames to bytes and back. A pipe may skip fewer bytes than asked, so it is asked
        // again until all are skipped or the stream ends; only then does a partial frame remain.
        long bytes = n * bps * numChannels, skipped = 0, s;
        while (skipped < bytes && (s = is.skip(bytes - skipped)) > 0) skipped += s;
        return skipped / numChannels / bps;
    }

    /**
     * Reads a contiguous sample of frames according to the {@code channelMap}
     * (which channels get read and which are skipped) and packs them into {@code sample}
     * with an offset of {@code sampleOffset}.
     *
     * @param   nSamples        the number of frames to read.
     * @param   channelMap      an array of integers indicating which channels
     *                          should be decoded to the signal array. 0 indicate
     *                          channels that should be skipped.
     * @param   sample          a pre-allocated array to hold the decoded samples.
     * @param   sampleOffset    the starting index to place the sample.
     * @return  the total number of samples read.
     * @throws  IOException     if an error occurred while reading from the InputStream,
     *                          or parsing the {@link InputStream} bytes into sample.
     */
    @Override
    public int decodeSequential(int nSamples, int[] channelMap,
                                float[][] sample, int sampleOffset) throws IOException {
        // The map needs one entry per decoded channel.
        if (channelMap.length != numChannels) {
            LOG.error("Channel map length does not match SignalFile number of channels: {}, {}",
                    channelMap.length, numChannels);
            throw new IOException("Channel map length does not match SignalFile number of channels");
        }

        // Every positive map entry needs its own row in sample.
        final int numReadChan = (int) Arrays.stream(channelMap).filter(val -> val > 0).count();

        if (numReadChan != sample.length) {
            LOG.error("Number of read channels does not match sample array dimensions: {}, {}",
                    numReadChan, sample.length);
            throw new IOException("Number of read channels does not match sample array dimensions.");
        }

        float f;
        long val;
        int i = 0;
        byte[] b;
        int j = sampleOffset;
        int nSamplesRead = 0;
        boolean shortRead;
        // Every format consults channelMap: channels with a positive entry fill consecutive rows of
        // sample, the others are read and dropped so the stream stays frame-aligned.
        switch (format) {
            case SIGNED_16 -> {
                shortRead = false;
                b = new byte[2];
                for (; i < nSamples; i++, j++) {
                    for (int k = 0, r = 0; k < numChannels; k++) {
                        if (is.readNBytes(b, 0, b.length) < b.length) {
                            shortRead = true;
                            break;
                        }
                        if (channelMap[k] <= 0) {
                            continue;
                        }
                        val = 0;
                        // Little-endian assembly: bytes 0x34, 0x12 give 0x1234 (4660).
                        val += b[0] & 0x000000FF;
                        val += ((long) b[1] << 8) & 0x0000FF00;

                        if ((val & 0x8000) == 0x8000) {
                            // The int literal widens to a negative long, so bytes 0xFF, 0xFF
                            // become -1.
                            val |= 0xFFFF0000;
                        }
                        sample[r++][j] = val;
                    }
                    // A frame cut short by end of stream is not counted, so nSamplesRead covers
                    // only complete frames.
                    if (shortRead) {
                        break;
                    }
                    nSamplesRead++;
                }
            }
            case SIGNED_24 -> {
                b = new byte[3];
                for (; i < nSamples; i++, j++) {
                    for (int k = 0, r = 0; k < numChannels; k++) {
                        if (is.readNBytes(b, 0, b.length) < b.length) {
                            // End of stream returns at once; only complete frames are counted.
                            return nSamplesRead;
                        }
                        if (channelMap[k] <= 0) {
                            continue;
                        }
                        val = 0;
                        val += b[0] & 0x000000FF;
                        val += ((long) b[1] << 8) & 0x0000FF00;
                        val += ((long) b[2] << 16) & 0x00FF0000;

                        if ((val & 0x00800000) == 0x00800000) {
                            // Sign extension as in SIGNED_16; bytes 0xFF, 0xFF, 0xFF give -1.
                            val |= 0xFF000000;
                        }
                        sample[r++][j] = val;
                    }
                    nSamplesRead++;
                }
            }
            case FLOAT_32 -> {
                shortRead = false;
                b = new byte[4];
                int k = 0;
                for (; i < nSamples; i++, j++) {
                    for (int l = 0; l < numChannels; l++) {
                        if (is.readNBytes(b, 0, b.length) < b.length) {
                            LOG.debug("EOF for {}", name);
                            shortRead = true;
                            break;
                        }
                        // Only positive entries are stored, as the check above counts them. Other
                        // channels are still read so the stream stays frame-aligned.
                        if (channelMap[l] <= 0) {
                            continue;
                        }
                        f = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        // k advances only for stored channels, so the selected channels fill
                        // consecutive rows of sample.
                        sample[k++][j] = f;
                    }
                    k = 0;
                    if (shortRead) {
                        break;
                    }
                    nSamplesRead++;
                }
            }
            case SIGNED_32 -> {
                b = new byte[4];
                for (; i < nSamples; i++, j++) {
                    for (int k = 0, r = 0; k < numChannels; k++) {
                        if (is.readNBytes(b, 0, b.length) < b.length) {
                            return nSamplesRead;
                        }
                        if (channelMap[k] <= 0) {
                            continue;
                        }
                        val = 0;
                        val += b[0] & 0x000000FF;
                        val += ((long) b[1] << 8) & 0x0000FF00;
                        val += ((long) b[2] << 16) & 0x00FF0000;
                        // The negative int mask widens to 0xFFFFFFFFFF000000 and keeps the sign of
                        // b[3]. Bytes 00 00 00 80 give -2147483648.
                        val += ((long) b[3] << 24) & 0xFF000000;
                        sample[r++][j] = val;
                    }
                    nSamplesRead++;
                }
            }
        }
        return nSamplesRead;
    }

    /**
     * Closes the {@link InputStream} and destroys the subprocess.
     */
    @Override
    public void close() {
        try {
            // The process is destroyed before its stdout stream is closed.
            process.destroy();
            is.close();
        } catch (IOException e) {
            LOG.error("Error closing decoder InputStream.");
        }
    }

    /**
     * {@link Thread} that continuously logs an {@link InputStream} with a {@link Logger}.
     */
    private static class StreamLogger extends Thread {

        private final Logger logger;
        private final InputStream is;

        private StreamLogger(InputStream is, Logger logger) {
            this.is = is;
            this.logger = logger;
        }

        @Override
        public void run() {
            // Reads until sox closes stderr; try-with-resources then closes the stream.
            try (var reader = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logger.info("SoX: {}", line);
                }
            } catch (IOException e) {
                LOG.error("Error in stream logger", e);
            }
        }
    }
}
