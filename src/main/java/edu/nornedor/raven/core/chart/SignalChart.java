package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;

import java.time.Instant;

import javafx.scene.chart.Axis;

/**
 * General interface for signal displays
 */
public interface SignalChart<X, Y> {

    /** Width of the y axis */
    int Y_AXIS_WIDTH = 70;
    /**
     * Sizes used when an axis is hidden, leaving a thin margin in place of the full axis.
     */
    int Y_AXIS_WIDTH_HIDDEN = 5;
    int X_AXIS_HEIGHT_HIDDEN = 5;

    /**
     * Given the visible extent of the signal window,
     * update this chart to reflect these limits.
     *
     * @param horExtent horizontal extent to show
     * @param verExtent vertical extent to show
     */
    void updateVisibleExtent(HorizontalExtent horExtent,
                                    VerticalExtent verExtent);

    /**
     * Gives access to the underlying chart node.
     */
    public BaseChart getChart();

    void setXAxisVisible(boolean visible);

    void setYAxisVisible(boolean visible);

    String getViewName();

    /** Return the X axis object for this view */
    Axis<X> getXAxis();

    /** Return the Y axis object for this view */
    Axis<Y> getYAxis();

    /** Set this view to use the specified color scheme */
    void setColorMap(InterpolatedColorMap cMap);

    /**
     * Called when the source's record time changes, so time labels can be relative to it.
     */
    void updateReferenceTime(Instant sourceRecordTime);
}
