/*
 * Layers a mouse-driven selection overlay and a playback bar over the plot area of a canvas chart.
 * The constructor creates both nodes and adds them to the plot children. Each layoutPlotChildren
 * pass sizes the selection region and its clip to the axis lengths, brings the region to the front
 * and repositions its selection views.
 */
package edu.nornedor.raven.core.chart;

import javafx.beans.NamedArg;
import javafx.beans.Observable;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public abstract class SelectionCanvasChart<X extends Number, Y extends Number, T extends Observable>
        extends BaseCanvasChart<X, Y, T> {

    public static final double PLAYBACK_WIDTH = 4.0;
    private final SelectionRegion selectionRegion;
    private final Rectangle selectionRegionClip = new Rectangle();
    private final Rectangle playbackBar;

    /**
     * Creates a selection canvas chart with the specified axes.
     *
     * @param xAxis The x axis to use
     * @param yAxis The y axis to use
     * @param yType The kind of values on the y axis
     */
    public SelectionCanvasChart(@NamedArg("xAxis") Axis<X> xAxis,
                                @NamedArg("yAxis") Axis<Y> yAxis,
                                SelectionRegion.AxisType yType) {
        super(xAxis, yAxis);

        // yType decides whether a selection view spans the full -1 to 1 amplitude range or its own
        // frequency limits.
        this.selectionRegion = new SelectionRegion(xAxis, yAxis, yType);

        selectionRegion.getStyleClass().setAll("selection-area");
        this.playbackBar = new Rectangle();
        // The bar is a translucent green at 60% opacity.
        playbackBar.setFill(new Color(0.5, 1.0,0.0, 0.6));
        getPlotChildren().addAll(selectionRegion, this.playbackBar);

        this.playbackBar.setCache(true);
        this.playbackBar.setCacheHint(CacheHint.SPEED);

    }

    @Override
    protected void layoutPlotChildren() {
        selectionRegion.resizeRelocate(0,0,
                getXAxis().getWidth(),getYAxis().getHeight());

        selectionRegionClip.setX(0);
        selectionRegionClip.setY(0);
        selectionRegionClip.setWidth(getXAxis().getWidth());
        selectionRegionClip.setHeight(getYAxis().getHeight());
        // Keeps the selection overlay drawn above the other plot children, including the playback
        // bar.
        selectionRegion.toFront();
        selectionRegionClip.setSmooth(false);
        selectionRegion.layoutRegionChildren();
        // The clip stops views that reach past the axes from drawing outside the plot area.
        selectionRegion.setClip(selectionRegionClip);

        // Only y, width and height are set here, so the horizontal position of the bar is left
        // unchanged by layout.
        playbackBar.setY(0);
        playbackBar.setWidth(PLAYBACK_WIDTH);
        playbackBar.setHeight(getYAxis().getHeight());
    }

    @Override
    public SelectionRegion getSelectionArea() {
        return selectionRegion;
    }

    public Rectangle getPlaybackBar() {
        return playbackBar;
    }

}
