package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.HorizontalExtent;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.SignalWindow;
import edu.nornedor.raven.core.chart.VerticalExtent;

import java.util.ArrayList;

import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;

/**
 * A signal window showing charts over a visible part of the signal: a horizontal extent in samples and a
 * vertical extent in -1 ... 1, each with a scroll bar. The scroll positions are the centres of the extents.
 */
public abstract class ChartDisplayWindow extends SignalWindow {

    /** The displayed signal. */
    protected SignalSource signal;

    /** Visible part of the signal, in samples. */
    protected HorizontalExtent visibleSampleExtent = new HorizontalExtent();

    /** Visible vertical range, -1 ... 1. */
    protected VerticalExtent visibleVerticalExtent = new VerticalExtent();

    private final ScrollBar horizontalScrollbar = new ScrollBar();
    private final ScrollBar verticalScrollbar = new ScrollBar();

    private final ArrayList<SignalChart> signalCharts = new ArrayList<>();

    /** True while the scroll bars are set from the extents, so that their listeners keep still. */
    private boolean adjustingScrollbars = false;

    protected ChartDisplayWindow() {
        horizontalScrollbar.setOrientation(Orientation.HORIZONTAL);
        verticalScrollbar.setOrientation(Orientation.VERTICAL);
        for (ScrollBar bar : new ScrollBar[] {horizontalScrollbar, verticalScrollbar}) {
            bar.setMin(0);
            bar.setMax(1);
            bar.setVisibleAmount(1);
            bar.setUnitIncrement(0.01);
            bar.setBlockIncrement(0.1);
        }
        horizontalScrollbar.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!adjustingScrollbars) {
                long span = visibleSampleExtent.getSpan();
                long start = Math.round(newValue.doubleValue() * Math.max(0, getTotalSignalSpan() - span));
                adjustingScrollbars = true;
                visibleSampleExtent.setStart(start);
                visibleSampleExtent.setEnd(start + span);
                adjustingScrollbars = false;
                updateVisibleRange();
            }
        });
        verticalScrollbar.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!adjustingScrollbars) {
                double span = visibleVerticalExtent.getSpan();
                double high = 1.0 - newValue.doubleValue() * Math.max(0, 2.0 - span);
                adjustingScrollbars = true;
                visibleVerticalExtent.setHigh(high);
                visibleVerticalExtent.setLow(high - span);
                adjustingScrollbars = false;
                updateVisibleRange();
            }
        });
        visibleSampleExtent.startProperty().addListener(o -> setUpScrollbars());
        visibleSampleExtent.endProperty().addListener(o -> setUpScrollbars());
        visibleVerticalExtent.lowProperty().addListener(o -> setUpScrollbars());
        visibleVerticalExtent.highProperty().addListener(o -> setUpScrollbars());
    }

    public ScrollBar getHorizontalScrollbar() {
        return horizontalScrollbar;
    }

    public ScrollBar getVerticalScrollbar() {
        return verticalScrollbar;
    }

    public HorizontalExtent getVisibleSampleExtent() {
        return visibleSampleExtent;
    }

    public VerticalExtent getVisibleVerticalExtent() {
        return visibleVerticalExtent;
    }

    /** The charts of this window. */
    public ArrayList<SignalChart> getSignalCharts() {
        return signalCharts;
    }

    /** Pushes the visible extents to the charts. */
    public abstract void updateVisibleRange();

    protected abstract long getSampleSize();

    /** Gives the keyboard focus to the pane of the charts. */
    public abstract void activateChartPane();

    /** @return the length of the signal in samples, 0 without a signal */
    public long getTotalSignalSpan() {
        return signal == null ? 0 : signal.getExtentComposite().getSpan();
    }

    public double getSampleRate() {
        return signal == null ? 0 : signal.getSignalFormat().getSampleRate();
    }

    public int getNyquist() {
        return (int) (getSampleRate() / 2.0);
    }

    /** Sizes and places both scroll bars after the extents (or the signal) changed. */
    public void setUpScrollbars() {
        if (adjustingScrollbars) {
            return;
        }
        adjustingScrollbars = true;
        long total = getTotalSignalSpan();
        long span = visibleSampleExtent.getSpan();
        horizontalScrollbar.setVisibleAmount(total > 0 ? Math.min(1.0, Math.max(0, (double) span / total)) : 1.0);
        horizontalScrollbar.setValue(total > span ? Math.max(0, Math.min(1, (double) visibleSampleExtent.getStart() / (total - span))) : 0);
        horizontalScrollbar.setDisable(total <= span);

        double vspan = visibleVerticalExtent.getSpan();
        verticalScrollbar.setVisibleAmount(Math.min(1.0, Math.max(0, vspan / 2.0)));
        verticalScrollbar.setValue(vspan < 2.0 ? Math.max(0, Math.min(1, (1.0 - visibleVerticalExtent.getHigh()) / (2.0 - vspan))) : 0);
        verticalScrollbar.setDisable(vspan >= 2.0);
        adjustingScrollbars = false;
    }

    /**
     * Moves the horizontal extent (keeping its span) so that its centre is at {@code center} samples,
     * within the signal.
     */
    public void setHorizontalScrollPosition(double center) {
        long span = visibleSampleExtent.getSpan();
        long start = Math.round(center - span / 2.0);
        start = Math.max(0, Math.min(start, getTotalSignalSpan() - span));
        adjustingScrollbars = true;
        visibleSampleExtent.setStart(start);
        visibleSampleExtent.setEnd(start + span);
        adjustingScrollbars = false;
        setUpScrollbars();
    }

    /** Moves the vertical extent (keeping its span) so that its centre is at {@code center}, within -1 ... 1. */
    public void setVerticalScrollPosition(double center) {
        double span = visibleVerticalExtent.getSpan();
        double low = Math.max(-1.0, Math.min(center - span / 2.0, 1.0 - span));
        adjustingScrollbars = true;
        visibleVerticalExtent.setLow(low);
        visibleVerticalExtent.setHigh(low + span);
        adjustingScrollbars = false;
        setUpScrollbars();
    }
}
