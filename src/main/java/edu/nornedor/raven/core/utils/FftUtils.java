package edu.nornedor.raven.core.utils;

import javafx.collections.ObservableFloatArray;

/**
 * Resampling of spectrogram images and data for display.
 */
public class FftUtils {

    private FftUtils() {
    }

    /**
     * Nearest-neighbour resample of a source rectangle of an ARGB image to {@code destW x destH}
     * pixels. The image is {@code srcStride} pixels wide, row by row from the top; the result is
     * row by row, {@code destW} pixels per row. Source positions outside the image are clamped to
     * its edge.
     */
    public static int[] resizePixels_NN(int[] pixels, double srcX, double srcY, double srcW, double srcH,
                                        int srcStride, int destW, int destH) {
        final int[] out = new int[Math.max(0, destW) * Math.max(0, destH)];
        if (srcStride <= 0 || pixels.length < srcStride) {
            return out;
        }
        final int rows = pixels.length / srcStride;
        final int[] cols = new int[Math.max(0, destW)];
        for (int x = 0; x < cols.length; x++) {
            cols[x] = clamp((int) Math.floor(srcX + (x + 0.5) * srcW / destW), srcStride - 1);
        }
        for (int y = 0; y < destH; y++) {
            final int rowStart = clamp((int) Math.floor(srcY + (y + 0.5) * srcH / destH), rows - 1) * srcStride;
            for (int x = 0; x < destW; x++) {
                out[y * destW + x] = pixels[rowStart + cols[x]];
            }
        }
        return out;
    }

    /**
     * Nearest-neighbour resample of frame-major data ({@code bins} values per frame, bin 0 = the
     * lowest frequency) to an image of {@code destW x destH} values, row by row from the top.
     * x runs over frames from {@code srcX} for {@code srcW} frames; y runs over bins from
     * {@code srcY} for {@code srcH} bins, with the highest bin in the top row.
     */
    public static float[] resizePixels_NN_float_CM(ObservableFloatArray data, double srcX, double srcY,
                                                   double srcW, double srcH, int bins, int destW, int destH) {
        final float[] out = new float[Math.max(0, destW) * Math.max(0, destH)];
        final int frames = bins > 0 ? data.size() / bins : 0;
        if (frames == 0) {
            return out;
        }
        final int[] frameStart = new int[Math.max(0, destW)];
        for (int x = 0; x < frameStart.length; x++) {
            frameStart[x] = clamp((int) Math.floor(srcX + (x + 0.5) * srcW / destW), frames - 1) * bins;
        }
        for (int y = 0; y < destH; y++) {
            final int bin = clamp((int) Math.floor(srcY + srcH - (y + 0.5) * srcH / destH), bins - 1);
            for (int x = 0; x < destW; x++) {
                out[y * destW + x] = data.get(frameStart[x] + bin);
            }
        }
        return out;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
