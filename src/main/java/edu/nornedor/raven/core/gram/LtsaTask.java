package edu.nornedor.raven.core.gram;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.view.LtsaParams;

import java.util.Arrays;

import javafx.concurrent.Task;

import org.jtransforms.fft.FloatFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Long-term spectral average of a signal. The signal is read from its start in windows of the
 * data window's size that do not overlap; each window is tapered, zero-padded to the DFT size and
 * its power spectrum taken; {@code getNumAverages()} spectra (of every channel the channel map
 * selects) are averaged into one frame. Frames hold power spectral density in dB (re 1/Hz for
 * samples in -1..1) in {@code getDftSize() / 2 + 1} linear bins or, with hybrid millidecades, the
 * mean density in each band of {@link BandTable#getMilliDecadeBandTable(float)}. Samples that do
 * not fill a whole frame are dropped.
 */
public class LtsaTask extends Task<float[][]> {

    private static final Logger sLog = LoggerFactory.getLogger(LtsaTask.class);

    private final SignalSource signal;
    private final DataWindow window;
    private final LtsaParams params;

    public LtsaTask(SignalSource signal, DataWindow window, LtsaParams params) {
        this.signal = signal;
        this.window = window;
        this.params = params;
    }

    @Override
    protected float[][] call() throws Exception {
        final float sampleRate = signal.getSignalFormat().getSampleRate();
        final int windowSize = window.getSize();
        final int dft = params.getDftSize();
        final int averages = params.getNumAverages();
        int[] channelMap = params.getChannelMap();
        if (channelMap == null) {
            channelMap = new int[signal.getSignalFormat().getNumChannels()];
            channelMap[0] = 1;
        }
        final int channels = (int) Arrays.stream(channelMap).filter(c -> c > 0).count();
        final long numSamples = signal.isPadGaps() ? signal.getExtentComposite().getSpan() : signal.getExtentRaw().getSpan();
        final int numFrames = (int) (numSamples / windowSize / averages);
        final double[][] bands = params.isHybridMilliDecades() ? BandTable.getMilliDecadeBandTable(sampleRate) : null;
        final double binWidth = sampleRate / dft;
        sLog.info("LTSA of {} frames, {} spectra of {} samples each, DFT {}", numFrames, averages, windowSize, dft);

        final float[][] result = new float[numFrames][];
        final FloatFFT_1D fft = new FloatFFT_1D(dft);
        final float[][] samples = new float[channels][windowSize];
        final float[] buf = new float[Math.max(dft, windowSize)];
        final double[] power = new double[dft / 2 + 1];
        final double scale = 1.0 / (sampleRate * window.getSumOfSquares() * averages * channels);

        try (var reader = signal.getReader()) {
            for (int f = 0; f < numFrames; f++) {
                if (isCancelled()) {
                    return null;
                }
                Arrays.fill(power, 0);
                for (int a = 0; a < averages; a++) {
                    int read = 0;
                    while (read < windowSize) {
                        final int n = reader.readData(windowSize - read, channelMap, samples, read);
                        if (n <= 0) {
                            break;
                        }
                        read += n;
                    }
                    for (float[] channel : samples) {
                        Arrays.fill(channel, read, windowSize, 0f);
                        Arrays.fill(buf, 0f);
                        System.arraycopy(channel, 0, buf, 0, windowSize);
                        window.apply(buf);
                        fft.realForward(buf);
                        GramTask.addPower(buf, dft, power);
                    }
                }
                GramTask.scaleToDensity(power, dft, scale);
                result[f] = bands == null ? GramTask.decibels(power) : bandFrame(power, bands, binWidth);
                updateProgress(f + 1, numFrames);
            }
        }
        return result;
    }

    /** Mean density in each band; bin k covers (k - 1/2) to (k + 1/2) bin widths. */
    private static float[] bandFrame(double[] density, double[][] bands, double binWidth) {
        final float[] frame = new float[bands.length];
        final int last = density.length - 1;
        for (int b = 0; b < bands.length; b++) {
            final double low = bands[b][0];
            final double high = bands[b][2];
            double sum = 0;
            final int kEnd = Math.min(last, (int) Math.floor(high / binWidth + 0.5));
            for (int k = (int) Math.floor(low / binWidth + 0.5); k <= kEnd; k++) {
                final double overlap = Math.min(high, (k + 0.5) * binWidth) - Math.max(low, (k - 0.5) * binWidth);
                if (overlap > 0) {
                    sum += density[k] * overlap;
                }
            }
            frame[b] = GramTask.decibels(sum / (high - low));
        }
        return frame;
    }
}
