package edu.nornedor.raven.core.gram;

import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Computes spectrogram frames {@code startFrame..endFrame-1} of a sample array. Frame i takes
 * {@code windowSize} samples from sample {@code i * hopSize} (zeros past the end of the array),
 * applies a Hann window, zero-pads to {@code dftSize} and hands {@code getBins()} values, bin 0 =
 * 0 Hz up to Nyquist, to {@link #getDataQueue()} as soon as the frame is done. Values are power
 * spectral density in dB (re 1/Hz for samples in -1..1); silence gives negative infinity.
 */
public class GramTask extends Task<Void> {

    private final ObservableFloatArray samples;
    private final int startFrame;
    private final int endFrame;
    private final GramParameters params;
    private final float sampleRate;
    private final ConcurrentLinkedQueue<FloatBuffer> dataQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean complete = false;

    public GramTask(ObservableFloatArray samples, int startFrame, int endFrame, GramParameters params, float sampleRate) {
        this.samples = samples;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.params = new GramParameters(params);
        this.sampleRate = sampleRate;
    }

    @Override
    protected Void call() {
        try {
            updateMessage("Computing spectrogram");
            final int windowSize = params.getWindowSize();
            final int hop = params.getHopSize();
            final int dft = params.getDftSize();
            final DataWindow window = new HannWindowType().createWindow(windowSize);
            final FloatFFT_1D fft = new FloatFFT_1D(dft);
            final float[] buf = new float[Math.max(dft, windowSize)];
            final double[] power = new double[params.getBins()];
            final double scale = 1.0 / (sampleRate * window.getSumOfSquares());
            for (int i = startFrame; i < endFrame && !isCancelled(); i++) {
                Arrays.fill(buf, 0f);
                final long start = (long) i * hop;
                final int available = (int) Math.max(0, Math.min(windowSize, samples.size() - start));
                if (available > 0) {
                    samples.toArray((int) start, buf, available);
                }
                window.apply(buf);
                fft.realForward(buf);
                Arrays.fill(power, 0);
                addPower(buf, dft, power);
                scaleToDensity(power, dft, scale);
                dataQueue.add(FloatBuffer.wrap(decibels(power)));
                updateProgress(i - startFrame + 1, endFrame - startFrame);
            }
        } finally {
            complete = true;
        }
        return null;
    }

    /** True once the task has stopped computing frames, normally or not. */
    public boolean isComplete() {
        return complete;
    }

    public ConcurrentLinkedQueue<FloatBuffer> getDataQueue() {
        return dataQueue;
    }

    /**
     * Adds |X(k)|^2 of a JTransforms {@code realForward} result of size {@code n} to
     * {@code power[0..n/2]}.
     */
    static void addPower(float[] a, int n, double[] power) {
        final int half = n / 2;
        power[0] += a[0] * a[0];
        for (int k = 1; 2 * k + 1 < n; k++) {
            power[k] += a[2 * k] * a[2 * k] + a[2 * k + 1] * a[2 * k + 1];
        }
        if (n % 2 == 0) {
            power[half] += a[1] * a[1];
        } else {
            power[half] += a[n - 1] * a[n - 1] + a[1] * a[1];
        }
    }

    /**
     * Turns summed |X(k)|^2 into one-sided power spectral density, in place: bins other than 0 Hz
     * and Nyquist count twice; {@code scale} is 1 / (sample rate * sum of squared window values *
     * number of spectra summed).
     */
    static void scaleToDensity(double[] power, int n, double scale) {
        for (int k = 0; k < power.length; k++) {
            final boolean single = k == 0 || (n % 2 == 0 && k == n / 2);
            power[k] *= single ? scale : 2 * scale;
        }
    }

    static float decibels(double value) {
        return (float) (10.0 * Math.log10(value));
    }

    /** Each value in dB, as a frame. */
    static float[] decibels(double[] values) {
        final float[] frame = new float[values.length];
        for (int k = 0; k < frame.length; k++) {
            frame[k] = decibels(values[k]);
        }
        return frame;
    }
}
