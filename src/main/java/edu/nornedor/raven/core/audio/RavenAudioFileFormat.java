package edu.nornedor.raven.core.audio;

/**
 * The format of one audio file as SoX reports it.
 */
public class RavenAudioFileFormat {

    private float sampleRate;
    private int numChannels;
    /** Samples per channel. */
    private long numSamples;
    private int bitsPerSample;

    public RavenAudioFileFormat(float sampleRate, int numChannels, long numSamples, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.numSamples = numSamples;
        this.bitsPerSample = bitsPerSample;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public long getNumSamples() {
        return numSamples;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    @Override
    public String toString() {
        return "RavenAudioFileFormat{sampleRate=" + sampleRate + ", numChannels=" + numChannels
                + ", numSamples=" + numSamples + ", bitsPerSample=" + bitsPerSample + "}";
    }
}
