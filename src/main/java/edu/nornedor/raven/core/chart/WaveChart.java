/*
 * Draws a waveform chart that follows a SignalChartWindow. Changes to the window's sample data are
 * copied into the data property, and each change requests a chart layout. onLayoutChartChildren
 * then repaints the canvas from the current axis bounds. updateVisibleExtent and the playback
 * listener both set those bounds from a kept copy of the horizontal extent, in sample indices. The
 * file boundary preferences are applied at construction, and later changes arrive through changed.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.time.Instant;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.geometry.Insets;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

/**
 * Waveform chart. Draws the window's sample data over the visible extent: one min/max stroke per
 * pixel column, or a line through the samples when fewer samples than pixels are visible. The y
 * axis shows amplitude, -1 .. 1 at full scale, following the window's vertical extent.
 */
public class WaveChart extends SelectionCanvasChart<Long, Number, ObservableFloatArray> implements SignalChart<Long, Number>, PlaybackViewer, PreferenceChangeListener {

    private static final Color WAVE_COLOR = Color.rgb(90, 200, 255);

    private final SignalChartWindow window;
    private final InstantAxis xAxis;
    private final NumberAxis yAxis;
    private final String yAxisLabel;
    /**
     * Start and end in sample indices, copied from the window so that scrolling playback can shift
     * them without touching the window's extent.
     */
    private final HorizontalExtent visibleExtent = new HorizontalExtent();

    /**
     * Starts as an empty array rather than null; setData may still store null, which the drawing
     * code treats as no samples.
     */
    private final ObjectProperty<ObservableFloatArray> data =
            new SimpleObjectProperty<>(this, "data", FXCollections.observableFloatArray());

    public WaveChart(SignalChartWindow window, InstantAxis xAxis, NumberAxis yAxis) {
        super(xAxis, yAxis, SelectionRegion.AxisType.AMPLITUDE);
        this.window = window;
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        // No padding (and no padded style class), so the plot lines up with the GramChart's.
        setPadding(new Insets(0));
        plotBackground.setBackground(new Background(new BackgroundFill(Color.BLACK, null, null)));
        // Saved before setYAxisVisible runs, so the label can be put back after hiding the axis
        // sets it to null.
        yAxisLabel = yAxis.getLabel();
        // Auto ranging is off because the axis bounds come only from the extents set in this
        // class.
        xAxis.setAutoRanging(false);
        yAxis.setAutoRanging(false);
        xAxis.setAnimated(false);
        yAxis.setAnimated(false);
        // The default range is -1 to 1 with a tick unit of 0.5, which gives ticks at -1, -0.5, 0,
        // 0.5 and 1.
        yAxis.setLowerBound(-1);
        yAxis.setUpperBound(1);
        yAxis.setTickUnit(0.5);
        setYAxisVisible(true);

        // Registers for both preferences and applies their current values now, because the
        // listener only reports later changes.
        Application.getPreferenceManager().getPreference("show.file.boundaries").addPreferenceChangeListener(this);
        super.setVerticalFileLinesVisible((boolean) Application.getPreferenceManager().getPreference("show.file.boundaries").getValue());
        Application.getPreferenceManager().getPreference("file.boundaries.color").addPreferenceChangeListener(this);
        super.verticalFileLines.setStroke((Color) Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());

        data.addListener(observable -> requestChartLayout());
        // A change listener does not fire for the current value, so samples already in the window
        // arrive only with the next change.
        window.sampleDataProperty().addListener((observable, oldValue, newValue) -> setData(newValue));
        getSelectionArea().setSignalWindow(window);
    }

    @Override
    public ObservableFloatArray getData() {
        return data.get();
    }

    @Override
    protected void setData(ObservableFloatArray samples) {
        data.set(samples);
    }

    @Override
    public ObjectProperty<ObservableFloatArray> dataProperty() {
        return data;
    }

    @Override
    protected void onLayoutChartChildren() {
        final GraphicsContext gc = getGraphicsContext();
        final double width = getCanvasWidth();
        // The whole canvas is cleared first, so an early return leaves it blank.
        gc.clearRect(0, 0, width, getCanvasHeight());

        final ObservableFloatArray samples = getData();
        final double rate = window.getSampleRate();
        final int n = samples == null ? 0 : samples.size();
        if (n == 0 || rate <= 0 || width < 1) {
            return;
        }

        // Sample positions of the canvas edges, from the axis so the wave lines up with selections.
        final double first = xAxis.getValueForDisplay(0).doubleValue() * rate / 1e9;
        // Worked example at 48000 Hz: if the left edge is at 1e9 ns, first is 48000. If the right
        // edge of a 1000-pixel canvas is at 2e9 ns, perPixel is (96000 - 48000) / 1000 = 48.
        final double perPixel = (xAxis.getValueForDisplay(width).doubleValue() * rate / 1e9 - first) / width;

        gc.setStroke(WAVE_COLOR);
        gc.setLineWidth(1);
        gc.beginPath();
        boolean started = false;
        // Fewer than one sample per pixel, so each sample gets its own vertex.
        if (perPixel < 1) {
            // Zoomed in: a line through every visible sample.
            final int from = (int) Math.max(0, Math.floor(first) - 1);
            // The range is widened by one sample on each side and clamped to 0..n-1, so the line
            // runs past both canvas edges. For example, first 10.4, perPixel 0.5 and width 100
            // give samples 9 to 62.
            final int to = (int) Math.min(n - 1, Math.ceil(first + perPixel * width) + 1);
            for (int i = from; i <= to; i++) {
                // Sample index first maps to x 0, and each further sample moves 1/perPixel pixels
                // to the right.
                final double x = (i - first) / perPixel;
                final double y = yAxis.getDisplayPosition(samples.get(i));
                if (started) {
                    gc.lineTo(x, y);
                } else {
                    gc.moveTo(x, y);
                    started = true;
                }
            }
        } else {
            // Zoomed out: for each pixel column a stroke from the largest to the smallest sample in it.
            for (int x = 0; x < width; x++) {
                // The half-open sample range [a, b) of column x, clamped to the data. With first
                // 48000 and perPixel 48, column 2 covers 48096 to 48143.
                final long a = Math.max(0, (long) Math.floor(first + x * perPixel));
                final long b = Math.min(n, (long) Math.floor(first + (x + 1) * perPixel));
                // Later columns lie still further past the end of the data, so the loop can stop.
                if (a >= n) {
                    break;
                }
                // Empty after clamping, for example when the column lies before sample 0; such
                // columns are skipped.
                if (b <= a) {
                    continue;
                }
                float min = Float.POSITIVE_INFINITY;
                float max = Float.NEGATIVE_INFINITY;
                for (int i = (int) a; i < b; i++) {
                    final float v = samples.get(i);
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
                // The half-pixel offset puts the one-pixel stroke on the centre of the column.
                final double px = x + 0.5;
                final double yMax = yAxis.getDisplayPosition(max);
                final double yMin = yAxis.getDisplayPosition(min);
                // Each column joins the previous column's lowest point, so all columns form one
                // path that a single stroke call draws.
                if (started) {
                    gc.lineTo(px, yMax);
                } else {
                    gc.moveTo(px, yMax);
                    started = true;
                }
                // A column of equal samples still gets one pixel of height.
                gc.lineTo(px, Math.max(yMin, yMax + 1));
            }
        }
        gc.stroke();
    }

    @Override
    public void updateVisibleExtent(HorizontalExtent horizontalExtent, VerticalExtent verticalExtent) {
        // The values are copied, not the object, so later shifts for playback do not change the
        // window's extent.
        visibleExtent.setStart(horizontalExtent.getStart());
        visibleExtent.setEnd(horizontalExtent.getEnd());

        // The vertical extent is the amplitude range itself.
        yAxis.setLowerBound(verticalExtent.getLow());
        yAxis.setUpperBound(verticalExtent.getHigh());
        // Four tick intervals over any range; for example, -0.5 to 0.5 gives ticks every 0.25.
        yAxis.setTickUnit(verticalExtent.getSpan() / 4);

        // Same time mapping as GramChart: the upper bound is the time of the last visible sample.
        xAxis.setLowerBound(Math.round(visibleExtent.getStart() / window.getSampleRate() * 1000000000.0));
        // With start 0 and end 48000 at 48000 Hz, the bounds are 0 and round(47999 / 48000 * 1e9)
        // = 999979167 ns.
        xAxis.setUpperBound(Math.round((visibleExtent.getEnd() - 1) / window.getSampleRate() * 1000000000.0));
        requestChartLayout();
    }

    @Override
    public BaseChart getChart() {
        return this;
    }

    @Override
    public void setXAxisVisible(boolean visible) {
        if (!visible) {
            // The hidden height comes from the base class; setAxisType puts back the computed
            // heights when the axis is shown again.
            xAxis.setMinHeight(X_AXIS_HEIGHT_HIDDEN);
            xAxis.setMaxHeight(X_AXIS_HEIGHT_HIDDEN);
            xAxis.setPrefHeight(X_AXIS_HEIGHT_HIDDEN);
        } else {
            xAxis.setAxisType();
        }
        xAxis.setTickMarkVisible(visible);
        xAxis.setTickLabelsVisible(visible);
    }

    @Override
    public void setYAxisVisible(boolean visible) {
        final int width = visible ? Y_AXIS_WIDTH : Y_AXIS_WIDTH_HIDDEN;
        yAxis.setMinWidth(width);
        yAxis.setMaxWidth(width);
        yAxis.setPrefWidth(width);
        // When the axis is shown, the label comes back from the value saved in the constructor.
        yAxis.setLabel(visible ? yAxisLabel : null);
        yAxis.setTickMarkVisible(visible);
        yAxis.setMinorTickVisible(visible);
        yAxis.setTickLabelsVisible(visible);
    }

    @Override
    public String getViewName() {
        return SignalChartWindow.WAVEFORM_VIEW_NAME;
    }

    /** The waveform has no colour map; the call is ignored. */
    @Override
    public void setColorMap(InterpolatedColorMap cMap) {
    }

    @Override
    public void updateReferenceTime(Instant referenceTime) {
        // setReference falls back to the epoch for null and invalidates the range, so the tick
        // labels are worked out again.
        xAxis.setReference(referenceTime);
    }

    @Override
    public List<Double> getFileBoundaryPositions() {
        // Nanoseconds since the signal start, as set on the axis by setSignalSource.
        return xAxis.getFileBoundaries();
    }

    @Override
    public void changed(PreferenceChangeEvent pce) {
        // Only these two keys are handled; any other key is ignored. The colour is read back from
        // the preference manager, not from the event.
        if (pce.getKey().equals("show.file.boundaries")) {
            super.setVerticalFileLinesVisible((boolean) pce.getValue());
        } else if (pce.getKey().equals("file.boundaries.color")) {
            super.verticalFileLines.setStroke((Color) Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());
            requestChartLayout();
        }
    }

    @Override
    public void setPlaybackBarPositionProperty(ReadOnlyObjectProperty<Long> micros) {
        micros.addListener((observable, oldValue, newValue) -> {
            // The player reports microseconds, and the axis works in nanoseconds.
            final long ns = newValue * 1000L;
            if (window.getScrollingPlayback()) {
                // Keeps the played position in the middle of the view, as GramChart does.
                final long sample = Math.round(newValue * window.getSampleRate() / 1000000.0);
                final long delta = visibleExtent.getSpan();
                // At position 0 the view starts at the sample itself and is not centred on it.
                visibleExtent.setStart(ns == 0 ? sample : sample - delta / 2);
                visibleExtent.setEnd(visibleExtent.getStart() + delta);
                xAxis.setLowerBound(Math.round(visibleExtent.getStart() / window.getSampleRate() * 1000000000.0));
                xAxis.setUpperBound(Math.round((visibleExtent.getEnd() - 1) / window.getSampleRate() * 1000000000.0));
            }
            // The trim start time is subtracted so that the player position lines up with the
            // axis. The bar is then drawn 2 pixels to the left of that point.
            final double xPosition = xAxis.getDisplayPosition(ns - window.samplesToNanoseconds(window.getTrimStartSample())) - 2;
            getPlaybackBar().setX(xPosition);
        });
    }

    @Override
    public BooleanProperty getPlaybackBarVisibleProperty() {
        return getPlaybackBar().visibleProperty();
    }

    @Override
    public void setPlaybackBarVisible(boolean visible) {
        getPlaybackBar().setVisible(visible);
    }

    @Override
    public void setPlaybackBarColor(Color c) {
        getPlaybackBar().setFill(c);
    }
}
