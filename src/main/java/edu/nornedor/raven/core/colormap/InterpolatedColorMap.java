package edu.nornedor.raven.core.colormap;

import java.nio.IntBuffer;
import java.util.List;

import javafx.collections.ObservableFloatArray;
import javafx.scene.paint.Color;

/**
 * Colour map that interpolates linearly between evenly spaced colour stops. Values (in dB) at or
 * below the lower limit get the first stop, values at or above the upper limit the last one.
 * <p>
 * The limits follow brightness and contrast (both 0..1): the lower limit is
 * {@code brightnessOffset + (1 - brightness) * brightnessRange} and the dynamic range is
 * {@code contrastRange * (1 - contrast)} (at least 1 dB), so more brightness lowers the limits
 * and more contrast narrows the range.
 */
public class InterpolatedColorMap implements ColorMap {

    private static final int TABLE_SIZE = 256;
    private static final double MIN_DYNAMIC_RANGE = 1.0;

    private final String name;
    private final Color[] stops;
    /** Opaque ARGB colours from the first to the last stop. */
    private final int[] table = new int[TABLE_SIZE];

    private volatile double brightnessOffset = -170;
    private volatile double brightnessRange = 150;
    private volatile double contrastRange = 150;
    private volatile double brightness = 0.5;
    private volatile double contrast = 0.5;

    public InterpolatedColorMap(String name, Color... stops) {
        this.name = name;
        this.stops = stops.clone();
        for (int i = 0; i < TABLE_SIZE; i++) {
            Color c = interpolate((double) i / (TABLE_SIZE - 1));
            table[i] = 0xFF000000 | (int) Math.round(c.getRed() * 255) << 16
                    | (int) Math.round(c.getGreen() * 255) << 8 | (int) Math.round(c.getBlue() * 255);
        }
    }

    /** Black through blue, cyan and yellow to red. */
    public static InterpolatedColorMap createJetBlackColorMap() {
        return new InterpolatedColorMap("Jet Black", Color.BLACK, Color.BLUE, Color.CYAN, Color.YELLOW, Color.RED);
    }

    /** The maps offered to the user; the first is the jet-black map. */
    public static List<InterpolatedColorMap> createColorMaps() {
        return List.of(createJetBlackColorMap(),
                new InterpolatedColorMap("Grayscale", Color.WHITE, Color.BLACK),
                new InterpolatedColorMap("Jet", Color.rgb(0, 0, 128), Color.BLUE, Color.CYAN, Color.YELLOW, Color.RED, Color.rgb(128, 0, 0)),
                new InterpolatedColorMap("Hot", Color.BLACK, Color.RED, Color.YELLOW, Color.WHITE));
    }

    /** A map with the stops of {@code map} in reverse order, its name and its levels. */
    public static InterpolatedColorMap createInvertedColorMap(InterpolatedColorMap map) {
        Color[] reversed = new Color[map.stops.length];
        for (int i = 0; i < reversed.length; i++) {
            reversed[i] = map.stops[reversed.length - 1 - i];
        }
        InterpolatedColorMap inverted = new InterpolatedColorMap(map.name, reversed);
        inverted.setBrightnessAndContrast(map.brightnessOffset, map.brightnessRange, map.contrastRange,
                map.brightness, map.contrast);
        return inverted;
    }

    public void setBrightnessAndContrast(double brightnessOffset, double brightnessRange, double contrastRange,
                                         double brightness, double contrast) {
        this.brightnessOffset = brightnessOffset;
        this.brightnessRange = brightnessRange;
        this.contrastRange = contrastRange;
        this.brightness = brightness;
        this.contrast = contrast;
    }

    public double getLowerLimit() {
        return brightnessOffset + (1.0 - brightness) * brightnessRange;
    }

    public double getDynamicRange() {
        return Math.max(MIN_DYNAMIC_RANGE, contrastRange * (1.0 - contrast));
    }

    public double getUpperLimit() {
        return getLowerLimit() + getDynamicRange();
    }

    /** The colour for a value; NaN and negative infinity get the first stop. */
    public Color getColor(float value) {
        return interpolate(fraction(value, getLowerLimit(), getDynamicRange()));
    }

    /** Colours {@code width * height} values, in their order, into {@code out} from index 0. */
    public void getColors(float[] values, int width, int height, IntBuffer out) {
        final double lower = getLowerLimit();
        final double range = getDynamicRange();
        final int n = Math.min(values.length, width * height);
        for (int i = 0; i < n; i++) {
            out.put(i, colorOf(values[i], lower, range));
        }
    }

    /**
     * Colours frames {@code fromFrame..toFrame-1} of {@code data} ({@code bins} values per frame,
     * bin 0 = 0 Hz) into an image {@code totalFrames} pixels wide with the highest bin in the top
     * row: bin j of frame i goes to {@code i + (bins - 1 - j) * totalFrames}.
     *
     * @throws InterruptedException if the calling thread is interrupted
     */
    public void getColors(ObservableFloatArray data, int fromFrame, int toFrame, int totalFrames, int bins,
                          IntBuffer out) throws InterruptedException {
        final double lower = getLowerLimit();
        final double range = getDynamicRange();
        final float[] frame = new float[bins];
        for (int i = fromFrame; i < toFrame; i++) {
            if (Thread.interrupted()) {
                throw new InterruptedException("Colouring interrupted");
            }
            data.toArray(i * bins, frame, bins);
            for (int j = 0; j < bins; j++) {
                out.put(i + (bins - 1 - j) * totalFrames, colorOf(frame[j], lower, range));
            }
        }
    }

    private int colorOf(float value, double lower, double range) {
        return table[(int) Math.round(fraction(value, lower, range) * (TABLE_SIZE - 1))];
    }

    private static double fraction(float value, double lower, double range) {
        double t = (value - lower) / range;
        return t > 0 ? Math.min(t, 1.0) : 0.0;
    }

    private Color interpolate(double t) {
        if (stops.length == 1) {
            return stops[0];
        }
        double pos = t * (stops.length - 1);
        int i = Math.min((int) pos, stops.length - 2);
        return stops[i].interpolate(stops[i + 1], pos - i);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Color[] getStops() {
        return stops.clone();
    }

    public void setBrightness(double brightness) {
        this.brightness = brightness;
    }

    public void setContrast(double contrast) {
        this.contrast = contrast;
    }

    public double getBrightnessOffset() {
        return brightnessOffset;
    }

    public double getBrightnessRange() {
        return brightnessRange;
    }

    public double getContrastRange() {
        return contrastRange;
    }

    public double getBrightness() {
        return brightness;
    }

    public double getContrast() {
        return contrast;
    }
}
