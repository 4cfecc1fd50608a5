package edu.nornedor.raven.core.view;

/**
 * Parameters of a long-term spectral average. Plain fields, so Gson can store them in
 * .ravenltsa files. Sizes are in samples.
 */
public class LtsaParams {

    /** Requested bin width in Hz. */
    private float frequencyResolution = 10f;
    /** Requested frame length in seconds. */
    private float timeResolution = 60f;
    private int dftSize = 512;
    private int windowSize = 512;
    /** Samples between windows; 0 means windowSize (windows do not overlap). */
    private int hopSize = 0;
    private int numAverages = 1;
    private int bins = 257;
    private boolean hybridMilliDecades = false;
    /** One entry per channel, 1 = read; null = the first channel only. */
    private int[] channelMap;

    public float getFrequencyResolution() {
        return frequencyResolution;
    }

    public float getTimeResolution() {
        return timeResolution;
    }

    public void setTimeResolution(float timeResolution) {
        this.timeResolution = timeResolution;
    }

    public int getDftSize() {
        return dftSize;
    }

    public void setDftSize(int dftSize) {
        this.dftSize = dftSize;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public int getHopSize() {
        return hopSize > 0 ? hopSize : windowSize;
    }

    public int getNumAverages() {
        return numAverages;
    }

    public void setNumAverages(int numAverages) {
        this.numAverages = numAverages;
    }

    public int getBins() {
        return bins;
    }

    public void setBins(int bins) {
        this.bins = bins;
    }

    public boolean isHybridMilliDecades() {
        return hybridMilliDecades;
    }

    public void setHybridMilliDecades(boolean hybridMilliDecades) {
        this.hybridMilliDecades = hybridMilliDecades;
    }

    public int[] getChannelMap() {
        return channelMap;
    }

    public void setChannelMap(int[] channelMap) {
        this.channelMap = channelMap;
    }
}
