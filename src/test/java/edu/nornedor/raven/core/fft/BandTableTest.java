package edu.nornedor.raven.core.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BandTableTest {

    @Test
    void hybridMillidecadeBandsAreContiguousUpToNyquist() {
        double[][] bands = BandTable.getMilliDecadeBandTable(44100f);
        assertEquals(0.0, bands[0][0]);
        assertEquals(1.0, bands[0][2]);
        assertEquals(455, bands[455][0], 1e-9);
        assertEquals(455 * Math.pow(10, 0.001), bands[455][2], 1e-9);
        for (int i = 1; i < bands.length; i++) {
            assertEquals(bands[i - 1][2], bands[i][0]);
            assertEquals(true, bands[i][0] < bands[i][1] && bands[i][1] < bands[i][2]);
        }
        assertEquals(22050.0, bands[bands.length - 1][2]);
    }
}
