package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalSource;

import java.time.Instant;

/**
 * Signal window provides a view over the given
 * signal source
 *
 */
public abstract class SignalWindow {

    /** Reference time of the signal */
    private Instant signalReference;

    /** Map of channels */
    private int[] channelMap;

    public abstract void setSignalSource(SignalSource signalSource);

    public abstract SignalSource getSignalSource();

    public Instant getReference() {
        return signalReference;
    }

    public void setSignalReference(Instant signalReference) {
        this.signalReference = signalReference;
    }

    /**
     * Returns the stored array itself; changes made by callers are seen by this window.
     */
    public int[] getChannelMap() {
        return channelMap;
    }

    /**
     * Keeps a reference to the caller's array rather than a copy.
     */
    public void setChannelMap(int[] channelMap) {
        this.channelMap = channelMap;
    }
}
