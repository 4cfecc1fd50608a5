package edu.nornedor.raven.core.fft;

import java.util.ArrayList;
import java.util.List;

/**
 * Frequency band tables.
 */
public class BandTable {

    /** Upper edge of the linear 1 Hz bands of the hybrid millidecade scheme. */
    public static final double HYBRID_LINEAR_LIMIT = 455.0;

    private static final double MILLIDECADE_RATIO = Math.pow(10.0, 1.0 / 1000.0);

    private BandTable() {
    }

    /**
     * Hybrid millidecade bands: 1 Hz bands from 0 to 455 Hz, then bands whose upper edge is
     * 10^(1/1000) times their lower edge, up to the Nyquist frequency. The bands are contiguous;
     * the last one is cut at Nyquist.
     *
     * @return one row per band: low edge, centre and high edge in Hz, ascending
     */
    public static double[][] getMilliDecadeBandTable(float sampleRate) {
        final double nyquist = sampleRate / 2.0;
        final List<double[]> bands = new ArrayList<>();
        double low = 0;
        while (low < nyquist) {
            double high = low < HYBRID_LINEAR_LIMIT ? low + 1.0 : low * MILLIDECADE_RATIO;
            high = Math.min(high, nyquist);
            double centre = low < HYBRID_LINEAR_LIMIT ? (low + high) / 2.0 : Math.sqrt(low * high);
            bands.add(new double[]{low, centre, high});
            low = high;
        }
        return bands.toArray(new double[0][]);
    }
}
