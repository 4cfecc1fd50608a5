package edu.nornedor.raven.core.fft;

/**
 * Hann (raised cosine) window, in its periodic form for spectral analysis.
 */
public class HannWindowType {

    public DataWindow createWindow(int size) {
        float[] w = new float[size];
        for (int i = 0; i < size; i++) {
            w[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / size));
        }
        return new DataWindow(w);
    }
}
