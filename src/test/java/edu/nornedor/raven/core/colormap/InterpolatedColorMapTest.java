/*
 * Checks InterpolatedColorMap's jet-black map: how brightness and contrast set its limits, how
 * values at or beyond the limits get the end colours, and how the two getColors overloads write
 * ARGB values. It then checks that an inverted copy swaps the end colours but keeps the limits.
 */
package edu.nornedor.raven.core.colormap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.IntBuffer;

import javafx.collections.FXCollections;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class InterpolatedColorMapTest {

    @Test
    void limitsMapToEndColoursAndInvertingSwapsThem() throws InterruptedException {
        InterpolatedColorMap map = InterpolatedColorMap.createJetBlackColorMap();
        map.setBrightnessAndContrast(-170, 150, 150, 0.5, 0.5); // -95 .. -20 dB
        assertEquals(-95, map.getLowerLimit(), 1e-9);
        assertEquals(-20, map.getUpperLimit(), 1e-9);
        // Values below the lower limit, negative infinity included, clamp to the bottom colour,
        // black.
        assertEquals(Color.BLACK, map.getColor(Float.NEGATIVE_INFINITY));
        assertEquals(Color.BLACK, map.getColor(-95f));
        // 0 dB is above the -20 dB upper limit and clamps to the top colour, red.
        assertEquals(Color.RED, map.getColor(0f));

        IntBuffer out = IntBuffer.allocate(2);
        // -200 is below the range and gives opaque black; 10 is above it and gives opaque red.
        map.getColors(new float[]{-200f, 10f}, 2, 1, out);
        assertEquals(0xFF000000, out.get(0));
        assertEquals(0xFFFF0000, out.get(1));
        // spectrogram image: one frame of two bins, the higher bin in the top row
        map.getColors(FXCollections.observableFloatArray(-200f, 10f), 0, 1, 1, 2, out);
        assertEquals(0xFFFF0000, out.get(0));
        assertEquals(0xFF000000, out.get(1));

        // A brightness of 1.0 moves the lower limit down to the first argument given above, -170.
        map.setBrightness(1.0);
        assertEquals(-170, map.getLowerLimit(), 1e-9);

        InterpolatedColorMap inverted = InterpolatedColorMap.createInvertedColorMap(map);
        assertEquals(Color.RED, inverted.getColor(Float.NEGATIVE_INFINITY));
        assertEquals(Color.BLACK, inverted.getColor(0f));
        // Inverting keeps the limits of the source map.
        assertEquals(map.getLowerLimit(), inverted.getLowerLimit());
    }
}
