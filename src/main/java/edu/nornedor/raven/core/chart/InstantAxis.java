package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.layout.Region;

/**
 * Time axis. Values are nanoseconds since a reference {@link Instant}; tick labels show the clock time (UTC)
 * of that instant plus the value.
 */
public class InstantAxis extends RavenAxis<Long> {

    private static final long US = 1_000L;
    private static final long MS = 1_000_000L;
    private static final long S = 1_000_000_000L;
    private static final long MIN = 60 * S;
    private static final long H = 60 * MIN;
    private static final long D = 24 * H;

    /** Tick units in ascending order, up to ten years (larger than any span shown). */
    private static final Long[] TICK_UNITS = {
            US, 2 * US, 5 * US, 10 * US, 20 * US, 50 * US, 100 * US, 200 * US, 500 * US,
            MS, 2 * MS, 5 * MS, 10 * MS, 20 * MS, 50 * MS, 100 * MS, 200 * MS, 500 * MS,
            S, 2 * S, 5 * S, 10 * S, 15 * S, 30 * S,
            MIN, 2 * MIN, 5 * MIN, 10 * MIN, 15 * MIN, 30 * MIN,
            H, 2 * H, 3 * H, 6 * H, 12 * H,
            D, 2 * D, 5 * D, 10 * D, 30 * D, 60 * D, 180 * D, 365 * D, 3650 * D };

    /** Label pattern for each tick unit. */
    private static final String[] FORMATTERS = new String[TICK_UNITS.length];
    private static final DateTimeFormatter[] LABEL_FORMATS = new DateTimeFormatter[TICK_UNITS.length];

    static {
        for (int i = 0; i < TICK_UNITS.length; i++) {
            long unit = TICK_UNITS[i];
            if (unit < MS) {
                FORMATTERS[i] = "HH:mm:ss.SSSSSS";
            } else if (unit < S) {
                FORMATTERS[i] = "HH:mm:ss.SSS";
            } else if (unit < MIN) {
                FORMATTERS[i] = "HH:mm:ss";
            } else if (unit < H) {
                FORMATTERS[i] = "HH:mm";
            } else if (unit < D) {
                FORMATTERS[i] = "MM-dd HH:mm";
            } else {
                FORMATTERS[i] = "yyyy-MM-dd";
            }
            LABEL_FORMATS[i] = DateTimeFormatter.ofPattern(FORMATTERS[i]).withZone(ZoneOffset.UTC);
        }
    }

    private Instant reference;

    private List<Double> fileBoundaries = Collections.emptyList();

    public InstantAxis(Instant reference) {
        this.reference = reference == null ? Instant.EPOCH : reference;
        setMinorTickCount(0);
    }

    public void setReference(Instant reference) {
        this.reference = reference == null ? Instant.EPOCH : reference;
        invalidateRange();
    }

    /**
     * Takes the file boundaries from the signal: the start of every file after the first, in nanoseconds
     * since the signal's start (files follow each other, with their gaps when the signal pads them).
     */
    public void setSignalSource(SignalSource signal) {
        List<Double> boundaries = new ArrayList<>();
        if (signal != null && signal.getFileList() != null) {
            double sampleRate = signal.getSignalFormat().getSampleRate();
            long samples = 0;
            List<SignalFile> files = signal.getFileList();
            for (int i = 0; i < files.size() - 1; i++) {
                samples += signal.isPadGaps() ? files.get(i).getSamplesExpected() : files.get(i).getSamplesRaw();
                boundaries.add(samples / sampleRate * S);
            }
        }
        fileBoundaries = boundaries;
        requestAxisLayout();
    }

    public List<Double> getFileBoundaries() {
        return fileBoundaries;
    }

    /** Gives the axis its normal, computed height again (after it was shrunk to hide it). */
    public void setAxisType() {
        setMinHeight(Region.USE_COMPUTED_SIZE);
        setMaxHeight(Region.USE_COMPUTED_SIZE);
        setPrefHeight(Region.USE_COMPUTED_SIZE);
    }

    @Override
    protected Long[] getTickUnitList() {
        return TICK_UNITS;
    }

    @Override
    protected String[] getTickUnitFormatterList() {
        return FORMATTERS;
    }

    @Override
    protected String getTickMarkLabel(double value) {
        int index = Math.max(0, Math.min(FORMATTERS.length - 1, currentRangeIndexProperty.get()));
        return LABEL_FORMATS[index].format(reference.plusNanos(Math.round(value)));
    }

    @Override
    protected String getTickMarkLabel(Long value) {
        return getTickMarkLabel(value.doubleValue());
    }

    @Override
    public Number getContinuousValueForDisplay(double displayPosition) {
        return getValueForDisplay(displayPosition);
    }

    @Override
    public Long toRealValue(double value) {
        return Math.round(value);
    }

    @Override
    protected List<Long> calculateMinorTickMarks() {
        return new ArrayList<>();
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        double[] r = (double[]) range;
        setLowerBound(r[0]);
        setUpperBound(r[1]);
    }

    @Override
    protected Object getRange() {
        return new double[] {getLowerBound(), getUpperBound(), calculateBestTickUnit()};
    }

    /** Ticks at the multiples of the tick unit in absolute (UTC) time, so that they fall on round clock times. */
    @Override
    protected List<Long> calculateTickValues(double length, Object range) {
        List<Long> ticks = new ArrayList<>();
        if (range == null) {
            return ticks;
        }
        double[] r = (double[]) range;
        long lower = (long) Math.ceil(r[0]);
        long upper = (long) Math.floor(r[1]);
        long unit = (long) r[2];
        if (unit <= 0 || upper < lower) {
            return ticks;
        }
        long referenceNs = reference.getEpochSecond() * S + reference.getNano();
        long first = lower + Math.floorMod(-(referenceNs + lower), unit);
        for (long tick = first; tick <= upper; tick += unit) {
            ticks.add(tick);
        }
        return ticks;
    }
}
