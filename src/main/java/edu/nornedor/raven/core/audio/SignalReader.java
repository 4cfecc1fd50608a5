package edu.nornedor.raven.core.audio;

import java.io.IOException;

/**
 * Reads the samples of a {@link SignalSource} in order, across its files.
 */
public interface SignalReader extends AutoCloseable {

    /**
     * Reads up to requestSize samples of the channels selected by channelMap (1 = read) into
     * buffer[k][offset...], one row per selected channel.
     *
     * @return the number of samples read, fewer than requested at the end of the signal
     */
    int readData(int requestSize, int[] channelMap, float[][] buffer, int offset) throws IOException;

    /**
     * Skips up to n samples.
     *
     * @return the number of samples skipped
     */
    long skip(long n) throws IOException;
}
