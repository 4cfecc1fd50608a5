package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;

/**
 * Moves the visible extents of a window. A positive delta (pointer moved right or down) drags the content
 * along: the view moves to earlier times or to higher values. The extents stay within the signal.
 */
public abstract class ChartPanHandler {

    protected ChartDisplayWindow chartWindow;

    protected ChartPanHandler(ChartDisplayWindow chartWindow) {
        this.chartWindow = chartWindow;
    }

    /**
     * @param delta  direction: positive moves the view up (higher values), negative down
     * @param amount distance in vertical-extent units
     */
    protected void panVertical(double delta, double amount) {
        if (delta == 0) {
            return;
        }
        VerticalExtent extent = chartWindow.getVisibleVerticalExtent();
        chartWindow.setVerticalScrollPosition(extent.getCenter() + (delta > 0 ? amount : -amount));
    }

    /**
     * @param delta  direction: positive moves the view to earlier samples, negative to later ones
     * @param amount distance in samples
     */
    protected void panHorizontal(double delta, long amount) {
        if (delta == 0) {
            return;
        }
        HorizontalExtent extent = chartWindow.getVisibleSampleExtent();
        chartWindow.setHorizontalScrollPosition(extent.getCenter() + (delta > 0 ? -amount : amount));
    }
}
