package edu.nornedor.raven.core.fft;

/**
 * Coefficients of a data window (taper) applied to a block of samples before a DFT.
 */
public class DataWindow {

    private final float[] coefficients;
    private final double sumOfSquares;

    public DataWindow(float[] coefficients) {
        this.coefficients = coefficients;
        double sum = 0;
        for (float c : coefficients) {
            sum += c * c;
        }
        this.sumOfSquares = sum;
    }

    public int getSize() {
        return coefficients.length;
    }

    /** Sum of the squared coefficients, used to scale power to a power spectral density. */
    public double getSumOfSquares() {
        return sumOfSquares;
    }

    /** Multiplies the first getSize() values of data by the window, in place. */
    public void apply(float[] data) {
        for (int i = 0; i < coefficients.length; i++) {
            data[i] *= coefficients[i];
        }
    }
}
