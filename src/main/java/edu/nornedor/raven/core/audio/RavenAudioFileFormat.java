/*
 * Holds the sample rate, channel count and per-channel sample count of one audio file. SignalFile
 * and SignalSource read these to turn sample counts into times and back, and nothing here changes
 * them after construction.
 */
package edu.nornedor.raven.core.audio;

/**
 * The format of one audio file as SoX reports it.
 */
public class RavenAudioFileFormat {

    private float sampleRate;
    private int numChannels;
    /** Samples per channel. */
    private long numSamples;

    public RavenAudioFileFormat(float sampleRate, int numChannels, long numSamples) {
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.numSamples = numSamples;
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

    @Override
    public String toString() {
        return "RavenAudioFileFormat{sampleRate=" + sampleRate + ", numChannels=" + numChannels
                + ", numSamples=" + numSamples + "}";
    }
}
