package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;

import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;

/** Scrolls the visible time range of a window with the mouse wheel (down or right = later). */
public class ChartScrollHandler extends ChartPanHandler implements EventHandler<ScrollEvent> {

    /** Part of the visible span moved by one wheel notch (40 pixels of scroll delta). */
    private static final double NOTCH_FRACTION = 0.1;
    private static final double NOTCH_DELTA = 40.0;

    private ChartScrollHandler(ChartDisplayWindow chartWindow) {
        super(chartWindow);
    }

    public static void installHandlers(ChartDisplayWindow window, SignalChart<Long, Number> chart) {
        chart.getChart().addEventHandler(ScrollEvent.SCROLL, new ChartScrollHandler(window));
    }

    @Override
    public void handle(ScrollEvent event) {
        double delta = Math.abs(event.getDeltaX()) > Math.abs(event.getDeltaY()) ? event.getDeltaX() : event.getDeltaY();
        long span = chartWindow.getVisibleSampleExtent().getSpan();
        long amount = (long) (span * NOTCH_FRACTION * Math.abs(delta) / NOTCH_DELTA);
        if (delta != 0 && amount > 0) {
            panHorizontal(delta, amount);
            chartWindow.updateVisibleRange();
        }
        event.consume();
    }
}
