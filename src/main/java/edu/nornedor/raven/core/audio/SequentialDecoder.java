package edu.nornedor.raven.core.audio;

import java.io.IOException;

/**
 * Decodes the frames of one audio file in order.
 */
public interface SequentialDecoder {

    /**
     * Decodes up to nSamples frames; the channels selected by channelMap go to consecutive rows
     * of sample, starting at sampleOffset.
     *
     * @return the number of frames decoded
     */
    int decodeSequential(int nSamples, int[] channelMap, float[][] sample, int sampleOffset) throws IOException;

    /**
     * Skips up to n frames.
     *
     * @return the number of frames skipped
     */
    long skip(long n) throws IOException;

    /** Releases the decoder. */
    void close();
}
