package edu.nornedor.raven.core.gram;

/**
 * Spectrogram parameters, in samples: each frame is {@code windowSize} samples, Hann-windowed
 * and zero-padded to {@code dftSize}; frames start {@code hopSize} samples apart.
 */
public class GramParameters {

    private int windowSize = 512;
    private int hopSize = 256;
    private int dftSize = 512;

    public GramParameters() {
    }

    public GramParameters(GramParameters other) {
        this.windowSize = other.windowSize;
        this.hopSize = other.hopSize;
        this.dftSize = other.dftSize;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public int getHopSize() {
        return hopSize;
    }

    public void setHopSize(int hopSize) {
        this.hopSize = hopSize;
    }

    public int getDftSize() {
        return dftSize;
    }

    public void setDftSize(int dftSize) {
        this.dftSize = dftSize;
    }

    /** Number of frequency bins from 0 Hz to Nyquist: dftSize / 2 + 1. */
    public int getBins() {
        return dftSize / 2 + 1;
    }

    @Override
    public String toString() {
        return "GramParameters[window=" + windowSize + ", hop=" + hopSize + ", dft=" + dftSize + ", bins=" + getBins() + "]";
    }
}
