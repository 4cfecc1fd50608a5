package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.fft.BandTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The frequency axis for spectrograms.  There are two different scales
 * that this axis can use. These are:
 * <ul>
 * <li> <code>LINEAR</code>
 * <li> <code>HYBRIDMILLIDECADE</code>
 * </ul>
 */

public class FrequencyAxis extends RavenAxis<Number> {

    /** The current axis mode */
    private AxisMode axisMode = AxisMode.LINEAR;

    /**
     * The bundle must provide the "frequency" key used for the axis label.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());

    private static final Logger sLog = LoggerFactory.getLogger(FrequencyAxis.class);

    /** Band table used for hybrid milli-decade plotting */
    private double[][] milliDecadeBandTable;

    /** Visible low and high fractions used for hybrid milli-decade plotting */
    private double visibleLowF = 0.0;
    private double visibleHighF = 1.0;

    /** Signal Source used to get the sample rate */
    private SignalSource signalSource = null;

    /**
     * The value between each major tick mark in data units.
     */
    private Number tickUnit;

    /** Tick Units */
    private static final Double[] FREQUENCY_TICK_UNIT_DEFAULTS = { 0.001, 0.01, 0.1, 1d, 10d, 100d, 1000d, 10000d, 100000d, 1000000d };

    /** Formatters */
    private static final String[] FREQUENCY_FORMATTER_DEFAULTS
        = { "0.001 'mHz'", "0.01 'mHz'", "0.1 'mHz'", "1 'Hz'", "10 'Hz'", "100 'Hz'", "1 'kHz'", "10 'kHz'",
            "100 'kHz'", "1 'MHz'" };

    /**
     * {@inheritDoc}
     */
    @Override protected Number[] getTickUnitList() {
        return FREQUENCY_TICK_UNIT_DEFAULTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected String[] getTickUnitFormatterList() {
        return FREQUENCY_FORMATTER_DEFAULTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected String getTickMarkLabel(double value) {
        Integer currentIndex = currentRangeIndexProperty.getValue();
        // An index outside the formatter table falls back to plain hertz with two decimals.
        if (currentIndex < 0 || currentIndex >= FREQUENCY_FORMATTER_DEFAULTS.length) {
            return String.format("%,.2f Hz", value);
        } else {
            String unit = getUnitString(currentIndex);

            // Divides by the unit shown in the axis label, so 2500 Hz under kHz prints "2.5" and
            // 0.05 Hz under mHz prints "50.0".
            return String.format("%,.1f", value / getUnitScale(unit));
        }
    }

    /**
     * Used to get value at point on continuous (animating) axis.
     */
    @Override
    public Number getContinuousValueForDisplay(double displayPosition) {
        return getValueForDisplay(displayPosition);
    }

    /**
     * The hertz in one of the unit; Hz keeps a scale of 1.
     */
    private static double getUnitScale(String unit) {
        double scale = 1.0;
        if (unit.equals("mHz")) {
            scale = 1e-3;
        } else if (unit.equals("kHz")) {
            scale = 1e3;
        } else if (unit.equals("MHz")) {
            scale = 1e6;
        }
        return scale;
    }

    /**
     * Simple method to extract the unit string from the units formatter string.
     */
    private static String getUnitString(Integer index) {
        String formatString = getFormatter(index);
        // Skips the space and the opening quote, then drops the closing quote, so "1 'kHz'" gives
        // "kHz". Every formatter must end in a quoted unit after its last space.
        return (formatString.substring(formatString.lastIndexOf(' ') + 2, formatString.length() - 1));
    }

    /**
     * Creates the axis and keeps its label in step with the current range index.
     */
    public FrequencyAxis() {
        setLowerBound(0);
        setUpperBound(0);
        updateAxisProperties();

        // no minor tick marks on this axis
        setMinorTickCount(0);

        // Update the label if the index changes.
        currentRangeIndexProperty.addListener((observable, oldValue, newValue)
            -> setLabel(resourceBundle.getString("frequency") + " (" + getUnitString(currentRangeIndexProperty.getValue()) + ")"));
    }

    /**
     * Returning an empty list keeps minor ticks off, matching setMinorTickCount(0).
     */
    protected List<Number> calculateMinorTickMarks() {
        // No minor ticks are allowed...
        return new ArrayList<>();
    }

    /**
     * Provide the frequency axis with a signal source
     *
     * @param signalSource the signal source providing the frequency
     */
    public void setSignalSource(SignalSource signalSource) {
        this.signalSource = signalSource;
        // The table depends on the sample rate, so it is reloaded before invalidateRange forces a
        // new layout.
        loadBandTable();

        invalidateRange();
    }

    private void loadBandTable() {
        if (signalSource != null) {
            // Each row holds the low edge, centre and upper edge in columns 0, 1 and 2, as read by
            // the display mapping. A null source keeps the previous table.
            milliDecadeBandTable = BandTable.getMilliDecadeBandTable(signalSource.getSignalFormat().getSampleRate());
        }
    }

    /**
     * Retrieve the frequency formatter by index
     *
     * @param   index   The index for the formatter
     * @return  The format string.
     */
    public static String getFormatter(int index) {
        // Negative indices get a generic hertz pattern, and indices past the table clamp to the
        // last entry.
        if (index < 0) {
            return "###,###.## 'Hz'";
        } else if (index >= FREQUENCY_FORMATTER_DEFAULTS.length) {
            return FREQUENCY_FORMATTER_DEFAULTS[FREQUENCY_FORMATTER_DEFAULTS.length - 1];
        } else {
            return FREQUENCY_FORMATTER_DEFAULTS[index];
        }
    }

    /**
     * Format a given frequency
     *
     * @param   frequency   The frequency to format
     * @param   index       The index of the formatter to use
     * @return  The formatted frequency
     */
    public static String formatFrequency(double frequency, int index) {
        // The formatter names the unit, and the frequency is shown in it with one decimal, as on
        // the tick labels: 2500 Hz under "1 'kHz'" gives "2.5 kHz".
        String unit = getUnitString(index);
        return String.format(Locale.US, "%,.1f %s", frequency / getUnitScale(unit), unit);
    }

    /**
     * Set the range of the axis.
     *
     * @param range
     *            the range of data values
     * @param animate
     *            if change should be animated
     */
    protected void setRange(Object range, boolean animate) {
        // Anything that is not a Range is ignored, and the bounds stay as they were.
        if (range instanceof Range) {
            Range<?> frequencyRange = (Range<?>)range;
            setLowerBound(frequencyRange.getLowerBound().doubleValue());
            setUpperBound(frequencyRange.getUpperBound().doubleValue());
            setTickUnit(frequencyRange.getTickUnit().doubleValue());
        }
    }

    /**
     * Get the range that is being plotted
     *
     * @return the current range
     */
    protected Object getRange() {
        double bestTickUnit = calculateBestTickUnit();
            return new Range<>(getLowerBound(), getUpperBound(), bestTickUnit);
    }

    /**
     * Called to calculate the units for major ticks
     *
     * @param length
     *            The length of the axis in display units
     * @param range
     *            The range to lay out
     * @return List of tick mark positions
     */
    protected List<Number> calculateTickValues(double length, Object range) {
        List<Number> tickValues = new ArrayList<>();

        if (range == null) {
            return tickValues;
        }

        // Callers must pass a Range here; any other object fails this cast.
        Range<?> frequencyRange = (Range<?>)range;
        double lowerBound = frequencyRange.getLowerBound().doubleValue();
        double upperBound = frequencyRange.getUpperBound().doubleValue();
        double tickUnit = frequencyRange.getTickUnit().doubleValue();
        List<Number> tickPosition = new ArrayList<>();

        switch (axisMode) {
            case LINEAR:
                // A zero-width range gets a single tick.
                if (lowerBound == upperBound) {
                    tickPosition.add(lowerBound);
                } else {
                    // A non-positive unit would never reach the upper bound, so only the two
                    // bounds are drawn.
                    if (tickUnit <= 0) {
                        tickPosition.add(lowerBound);
                        tickPosition.add(upperBound);
                    } else if (tickUnit > 0) {
                        tickPosition.add(lowerBound);
                        // Above 2000 intervals only the two bounds are drawn. For example, 0 to
                        // 20000 Hz with a unit of 1 gives 20000 intervals.
                        if ((upperBound - lowerBound) / tickUnit > 2000) {
                            System.err.println("Warning we tried to create more than 2000 major tick marks on a NumberAxis. " +
                                    "Lower Bound=" + lowerBound + ", Upper Bound=" + upperBound + ", Tick Unit=" + tickUnit);
                        } else {
                            if (lowerBound + tickUnit < upperBound) {
                                // A whole-number unit starts from ceil(lowerBound); a fractional
                                // unit starts one unit above the lower bound. For example, a lower
                                // bound of 12.3 with a unit of 100 gives 13, 113, 213 and so on.
                                double tick = (Math.rint(tickUnit) == tickUnit) ? Math.ceil(lowerBound) : lowerBound + tickUnit;
                                // Caps the loop at the number of steps that fit, so repeated
                                // floating-point additions cannot add an extra tick. From 13 to
                                // 1000 by 100 this allows ceil(9.87) = 10.
                                int minorTickSpace = (int) Math.ceil((upperBound - tick) / tickUnit);
                                int count = 0;
                                while (tick < upperBound && count < minorTickSpace) {
                                    // ceil(lowerBound) can equal lowerBound, which is already in
                                    // the list.
                                    if (!tickPosition.contains(tick)) {
                                        tickPosition.add(tick);
                                    }
                                    tick += tickUnit;
                                    count++;
                                }
                            }
                        }
                        // The upper bound is always added last, even when it lands close to the
                        // previous tick.
                        tickPosition.add(upperBound);
                    }
                }
                return tickPosition;

            case HYBRIDMILLIDECADE:

                // Linear ticks below the cutoff, then 1..9 x 10^n ticks from 1 kHz up
                double cutoff = 435;
                double linearTickUnit = 100;    // 100 Hz

                double upperLog10Bound = Math.log10(upperBound);

                // Linear band
                for (double tick = lowerBound; tick < cutoff; tick += linearTickUnit) {
                    // The loop steps 100 Hz from the lower bound while below 435 Hz, and this
                    // check keeps each tick within the upper bound. Starting from 0 with an upper
                    // bound of 48000 Hz, it yields 0, 100, 200, 300 and 400.
                    if (tick <= upperBound) {
                        tickValues.add(tick);
                    }
                }

                // Log band
                for (double log10Frequency = 3; log10Frequency <= upperLog10Bound; log10Frequency++) {
                    // Each decade from 10^3 up to log10(upperBound) gets 1 to 9 times its power,
                    // stopping at the first value above the upper bound. For 48000 Hz this gives
                    // 1000 to 9000, then 10000 to 40000.
                    for (double multiplier = 1; multiplier <= 9; multiplier++) {
                        double frequency = multiplier * Math.pow(10, log10Frequency);
                        if (frequency > upperBound) {
                            break;
                        } else {
                            tickValues.add(frequency);
                        }
                    }
                }

                break;

            default:
                break;
        }

        // Only HYBRIDMILLIDECADE reaches here; LINEAR returns its own list above.
        return tickValues;
    }

    /**
     * Get the string label name for a tick mark with the given value
     *
     * @param value The value to format into a tick label string
     * @return A formatted string for the given value
     */
    @Override protected String getTickMarkLabel(Number value) {
        return getTickMarkLabel(value.doubleValue());
    }

    private int getTickCount(double axisLength, double labelSize) {
        // One major tick mark per fifty pixels, with at least two.
        double labelSeparation = 50.0;  // Fifty pixels per major tick mark
        int numLabels = (int) Math.ceil(axisLength / labelSeparation);
        numLabels = Math.max(numLabels, 2);

        return numLabels;
    }

    /**
     * Divides the axis length into tickCount - 1 equal intervals.
     *
     * @param axisLength the length of the axis
     * @param tickCount the number of tick marks
     */
    private double calculateTickUnit(double axisLength, int tickCount) {
        return axisLength / (tickCount - 1);
    }

    /**
     * Set the axis mode.  There are two axis modes. These are:
     *
     * <ul>
     * <li> <code>LINEAR</code>
     * <li> <code>HYBRIDMILLIDECADE</code>
     * </ul>
     *
     * @param axisMode The mode to use for this axis
     */
    public void setAxisMode(AxisMode axisMode) {
        this.axisMode = axisMode;
        updateAxisProperties();
    }

    public final Number getTickUnit() {
        return tickUnit != null ? tickUnit : (getUpperBound() - getLowerBound()) / 10.0;
    }

    public final void setTickUnit(Number value) {
        tickUnit = value;
    }

    public void setVisibleLowF(double visibleLowF) {
        this.visibleLowF = visibleLowF;
    }

    public void setVisibleHighF(double visibleHighF) {
        this.visibleHighF = visibleHighF;
    }

    private void updateAxisProperties() {
        // Both modes only invalidate the range, so ticks and positions are recomputed under the
        // new mode.
        switch (axisMode) {
            case HYBRIDMILLIDECADE:
                invalidateRange();
                break;

            case LINEAR:
            default:
                invalidateRange();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public double getDisplayPosition(Number frequency) {
        double position = 0;

        switch (axisMode) {
            case LINEAR:
                // The lower bound maps to getHeight(), the bottom edge, and each hertz above it
                // moves the position by getScale().
                position = getHeight() + (frequency.doubleValue() - currentLowerBound.get()) * getScale();
                break;

            case HYBRIDMILLIDECADE:

                // There is no band table until a signal source is set, so every frequency maps to
                // 0.
                if (milliDecadeBandTable == null) {
                    return 0;
                }

                // Find the first band whose upper edge is >= frequency
                int currentBand = 0;

                // Band frequencies monotonically increase from band to band
                double bandUpperFreq;
                // Upper edges increase with band index, so the first match is the band that
                // contains the frequency.
                for (int band = 0; band < milliDecadeBandTable.length; band++) {
                    bandUpperFreq = milliDecadeBandTable[band][2];
                    if (bandUpperFreq >= frequency.doubleValue()) {
                        currentBand = band;
                        break;
                    }
                }

                // Scale factor for the visible fraction of the bands
                double bandResolution = 1.0 / (visibleHighF - visibleLowF);

                // Fractional band index, scaled to the axis height
                double availHeight = getHeight();
                double currentBandLowEdge = milliDecadeBandTable[currentBand][0];
                double currentBandHighEdge = milliDecadeBandTable[currentBand][2];
                // Band index plus the fraction of the way through that band. For example, 105 Hz
                // in band 10, spanning 100 to 110 Hz, gives 10.5.
                double softBandPosition = currentBand + (frequency.doubleValue() - currentBandLowEdge) / (currentBandHighEdge - currentBandLowEdge);
                // Flips the axis so low frequencies sit at the bottom, shifts by the hidden top
                // fraction (1 - visibleHighF), and stretches by 1/(visibleHighF - visibleLowF),
                // which must be positive. For example, with 100 bands, a height of 500, a full
                // view (0 to 1) and a soft position of 10.5, this gives 500 - 52.5 = 447.5.
                position = (availHeight - (softBandPosition) / milliDecadeBandTable.length * availHeight - (1.0 - visibleHighF) * availHeight) * bandResolution;

                break;

            default:

                break;
        }

        return position;
    }

    /**
     * Get the value for a given display position along the axis.
     *
     * @param displayPosition
     *            the position along the axis to calculate value for
     * @return approximate value for a given display position along axis
     */
    @Override
    public Number getValueForDisplay(double displayPosition) {
        Number value = 0;
        double availHeight;
        int band;

        switch (axisMode) {
            case LINEAR:
                value = toRealValue((displayPosition - getHeight()) / getScale() + currentLowerBound.get());
                break;

            case HYBRIDMILLIDECADE:

                if (milliDecadeBandTable == null) {
                    return 0;
                }

                // Convert the display position to a fractional band index
                availHeight = getHeight();
                double bandResolution = visibleHighF - visibleLowF;
                double internalScale = 1.0 / bandResolution;
                // This is the inverse of the HYBRIDMILLIDECADE case in getDisplayPosition: undo
                // the stretch and the top shift, flip, and scale to the band count. With the
                // numbers used there, 447.5 maps back to 10.5.
                displayPosition = (availHeight - (displayPosition / internalScale + (1.0 - visibleHighF) * availHeight)) / availHeight * milliDecadeBandTable.length;
                // The integer part picks the band, kept within the table for a position on the top
                // edge or past either end, and the remainder interpolates linearly between its
                // edges, so 10.5 in a band from 100 to 110 Hz gives 105 Hz.
                band = Math.max(0, Math.min((int) displayPosition, milliDecadeBandTable.length - 1));
                double fractional = displayPosition - band;
                double currentBandLowEdge = milliDecadeBandTable[band][0];
                value = currentBandLowEdge + (milliDecadeBandTable[band][2] - currentBandLowEdge) * fractional;

                break;

            default:

                break;
        }

        return value;
    }

    /**
     * Finds the center frequency of the first band in the table that is
     * wider than 1.0.
     *
     * @return The boundary frequency, or 0 if no band is wide enough
     */
    private double calculateTransitionFreq() {
        int bands = milliDecadeBandTable.length;
        double freq = 0.0;

        for (int i = 0; i < bands; i++) {
            double[] currentBand = milliDecadeBandTable[i];
            double freqLowerLimit = currentBand[0];
            double freqCenter = currentBand[1];
            double freqUpperLimit = currentBand[2];

            // When the bandwidth becomes any larger than 1.0, pull
            // out the center frequency
            if (freqUpperLimit - freqLowerLimit > 1.0) {
                freq = freqCenter;
                sLog.debug("Transition frequency determined to be: " + freq);
                break;
            }
        }

        return freq;
    }

    /** Axis mode */
    public enum AxisMode {
        /** Mode that mixes milli-decade with linear */
        HYBRIDMILLIDECADE,
        /** Mode that is fully linear */
        LINEAR
    }

    /**
     * A simple range implementation that holds the data needed to layout an
     * axis.
     */
    public static class Range<T extends Number> {
        private T lowerBound;

        private T upperBound;

        private T tickUnit;

        /**
         * Construct a new range object that holds all data needed to layout axis.
         *
         * @param lowerBound The lower bound value
         * @param upperBound The upper bound value
         * @param tickUnit The tick unit
         */
        public Range(T lowerBound, T upperBound, T tickUnit) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.tickUnit = tickUnit;
        }

        /**
         * Print the data contained by this range object.
         */
        @Override
        public String toString() {
            return "Range{" + "lowerBound=" + lowerBound + ", upperBound=" + upperBound + ", tickUnit=" + tickUnit + '}';
        }

        /**
         * Set the lower bound of the range
         *
         * @param lowerBound the lower bound
         */
        public void setLowerBound(T lowerBound) {
            this.lowerBound = lowerBound;
        }

        /**
         * Set the upper bound of the range
         *
         * @param upperBound the upper bound
         */
        public void setUpperBound(T upperBound) {
            this.upperBound = upperBound;
        }

        /**
         * Set the tick unit of the range
         *
         * @param tickUnit the tick unit
         */
        public void setTickUnit(T tickUnit) {
            this.tickUnit = tickUnit;
        }

        /**
         * Get the low frequency of the range
         *
         * @return the range low frequency
         */
        public T getLowerBound() {
            return lowerBound;
        }

        /**
         * Get the high frequency of the range
         *
         * @return the range high frequency
         */
        public T getUpperBound() {
            return upperBound;
        }

        /**
         * Get the tick unit of the range
         *
         * @return the range tick unit
         */
        public T getTickUnit() {
            return tickUnit;
        }
    } // end of Range
}
