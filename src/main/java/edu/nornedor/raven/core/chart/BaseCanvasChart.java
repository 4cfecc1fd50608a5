/*
 * Provides a chart base in which subclasses paint their data onto a canvas sized to the plot area.
 * The base class places the axes, the grid lines, the file-boundary lines with optional numbers,
 * and an overlay group of plot nodes. Each layout pass sizes the axes and moves the canvas,
 * background and overlay onto the plot rectangle. It then rebuilds the line paths from the axes'
 * tick marks and the subclass's boundary positions, and calls layoutPlotChildren and then
 * onLayoutChartChildren. The visibility setters only store a flag and request a layout, so the
 * lines change on the next pass.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.product.Application;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.Axis;
import javafx.scene.layout.Region;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

/**
 * A chart that draws its data into a {@link Canvas} lying in the plot area between a y axis (left) and an
 * x axis (bottom). Nodes in {@link #getPlotChildren()} are laid over the canvas in plot-area coordinates,
 * which are the display coordinates of the two axes.
 *
 * @param <X> x axis value type
 * @param <Y> y axis value type
 * @param <T> type of the data drawn
 */
public abstract class BaseCanvasChart<X, Y, T extends Observable> extends BaseChart {

    private final Axis<X> xAxis;
    private final Axis<Y> yAxis;

    /** Background of the plot area, behind the canvas. */
    protected Region plotBackground = new Region();

    /** Vertical lines at the file boundaries of the signal. */
    protected Shape verticalFileLines = new Path();

    private final Canvas canvas = new Canvas();
    private final Path verticalGridLines = new Path();
    private final Path horizontalGridLines = new Path();
    private final Rectangle plotContentClip = new Rectangle();
    /** Numbers of the files, next to their boundary lines (preference "file.boundaries.number"). */
    private final Group fileNumbers = new Group();
    /**
     * The empty override stops changes among the overlay nodes from asking for a new layout pass;
     * the group is placed in layoutChartChildren instead.
     */
    private final Group plotContent = new Group() {
        @Override
        public void requestLayout() { // positioned by layoutPlotChildren
        }
    };

    private boolean verticalGridLinesVisible = true;
    private boolean horizontalGridLinesVisible = true;
    private boolean verticalFileLinesVisible = true;

    protected BaseCanvasChart(Axis<X> xAxis, Axis<Y> yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        // An axis with no side or the wrong orientation is moved to bottom or left. An axis
        // already at top or right keeps that side, though layout still places it below or left of
        // the plot.
        if (xAxis.getSide() == null || !xAxis.getSide().isHorizontal()) {
            xAxis.setSide(Side.BOTTOM);
        }
        if (yAxis.getSide() == null || !yAxis.getSide().isVertical()) {
            yAxis.setSide(Side.LEFT);
        }
        plotBackground.getStyleClass().setAll("chart-plot-background");
        verticalGridLines.getStyleClass().setAll("chart-vertical-grid-lines");
        horizontalGridLines.getStyleClass().setAll("chart-horizontal-grid-lines");
        verticalFileLines.getStyleClass().setAll("chart-file-lines");
        // The line paths, numbers and canvas ignore the mouse, so they never catch pointer events
        // meant for the nodes behind them.
        verticalGridLines.setMouseTransparent(true);
        horizontalGridLines.setMouseTransparent(true);
        verticalFileLines.setMouseTransparent(true);
        fileNumbers.setMouseTransparent(true);
        canvas.setMouseTransparent(true);

        // Overlay children keep the size they were given rather than being resized to their
        // preferred size, and the clip hides anything they draw outside the plot area.
        plotContent.setAutoSizeChildren(false);
        plotContent.setClip(plotContentClip);

        // This list order is the drawing order: background at the back, then canvas, grid lines,
        // file lines, numbers, overlay, and the axes on top.
        getChartChildren().addAll(plotBackground, canvas, verticalGridLines, horizontalGridLines,
                verticalFileLines, fileNumbers, plotContent, xAxis, yAxis);
    }

    public Axis<X> getXAxis() {
        return xAxis;
    }

    public Axis<Y> getYAxis() {
        return yAxis;
    }

    /** Nodes laid over the canvas, in plot-area coordinates. */
    protected ObservableList<Node> getPlotChildren() {
        return plotContent.getChildren();
    }

    public GraphicsContext getGraphicsContext() {
        return canvas.getGraphicsContext2D();
    }

    public double getCanvasWidth() {
        return canvas.getWidth();
    }

    public double getCanvasHeight() {
        return canvas.getHeight();
    }

    public void setVerticalGridLinesVisible(boolean visible) {
        verticalGridLinesVisible = visible;
        requestChartLayout();
    }

    public void setHorizontalGridLinesVisible(boolean visible) {
        horizontalGridLinesVisible = visible;
        requestChartLayout();
    }

    public void setVerticalFileLinesVisible(boolean visible) {
        verticalFileLinesVisible = visible;
        requestChartLayout();
    }

    public abstract T getData();

    protected abstract void setData(T data);

    public abstract ObjectProperty<T> dataProperty();

    /** @return x axis values at which files of the signal begin (the first file excluded) */
    public abstract List<Double> getFileBoundaryPositions();

    /** Lays out the plot children; the axes are laid out already. */
    protected abstract void layoutPlotChildren();

    /** Called at the end of every layout pass, to redraw the canvas. */
    protected abstract void onLayoutChartChildren();

    @Override
    protected void layoutChartChildren(double top, double left, double width, double height) {
        // The axis sizes depend on each other. The y axis width is first measured for the full
        // height, the x axis height for the remaining width, then the y width again for the final
        // plot height. For example, height 400 with an x axis 30 high gives a plot 370 high, and
        // the y axis is measured against 370.
        double yAxisWidth = yAxisWidth(height);
        double xAxisHeight = xAxisHeight(width - yAxisWidth);
        double plotHeight = Math.max(0, snapSizeY(height - xAxisHeight));
        yAxisWidth = yAxisWidth(plotHeight);
        double plotWidth = Math.max(0, snapSizeX(width - yAxisWidth));
        double plotX = snapPositionX(left + yAxisWidth);
        double plotY = snapPositionY(top);

        xAxis.resizeRelocate(plotX, plotY + plotHeight, plotWidth, xAxisHeight);
        yAxis.resizeRelocate(snapPositionX(left), plotY, yAxisWidth, plotHeight);
        // Laying the axes out here updates their tick marks and display positions before the grid
        // lines and plot children use them.
        xAxis.requestAxisLayout();
        xAxis.layout();
        yAxis.requestAxisLayout();
        yAxis.layout();

        plotBackground.resizeRelocate(plotX, plotY, plotWidth, plotHeight);
        canvas.setLayoutX(plotX);
        canvas.setLayoutY(plotY);
        canvas.setWidth(plotWidth);
        canvas.setHeight(plotHeight);
        plotContent.setLayoutX(plotX);
        plotContent.setLayoutY(plotY);
        // The clip is in the group's own coordinates, so only its size changes when the group
        // moves.
        plotContentClip.setWidth(plotWidth);
        plotContentClip.setHeight(plotHeight);

        verticalGridLines.getElements().clear();
        if (verticalGridLinesVisible) {
            for (Axis.TickMark<X> tick : xAxis.getTickMarks()) {
                // Display positions are relative to the axis, so plotX is added; ticks that fall
                // outside the plot width are dropped by addVerticalLine.
                addVerticalLine(verticalGridLines, plotX + xAxis.getDisplayPosition(tick.getValue()), plotX, plotY, plotWidth, plotHeight);
            }
        }
        horizontalGridLines.getElements().clear();
        if (horizontalGridLinesVisible) {
            for (Axis.TickMark<Y> tick : yAxis.getTickMarks()) {
                double y = plotY + yAxis.getDisplayPosition(tick.getValue());
                if (y >= plotY && y <= plotY + plotHeight) {
                    horizontalGridLines.getElements().addAll(new MoveTo(plotX, y), new LineTo(plotX + plotWidth, y));
                }
            }
        }
        // The cast needs verticalFileLines to still hold a Path, as created in the field
        // initializer.
        Path fileLines = (Path) verticalFileLines;
        fileLines.getElements().clear();
        fileLines.setVisible(verticalFileLinesVisible);
        fileNumbers.getChildren().clear();
        if (verticalFileLinesVisible) {
            List<Double> boundaries = getFileBoundaryPositions();
            // Only a value equal to Boolean.TRUE turns numbering on; any other value leaves the
            // lines unnumbered.
            boolean numbered = Boolean.TRUE.equals(Application.getPreferenceManager().getPreference("file.boundaries.number").getValue());
            for (int i = 0; boundaries != null && i < boundaries.size(); i++) {
                double x = plotX + xAxis.getDisplayPosition(xAxis.toRealValue(boundaries.get(i)));
                if (addVerticalLine(fileLines, x, plotX, plotY, plotWidth, plotHeight) && numbered) {
                    // Numbering starts at 2 because the first file has no boundary line, so
                    // boundary i begins file i+2. Only lines drawn inside the plot get a number,
                    // placed 3 px right of the line and 12 px below the top, in the line's stroke
                    // colour.
                    Text number = new Text(x + 3, plotY + 12, Integer.toString(i + 2));
                    number.fillProperty().bind(fileLines.strokeProperty());
                    fileNumbers.getChildren().add(number);
                }
            }
        }

        // The subclass lays out its overlay only after the axes and lines are done, and the canvas
        // is redrawn last on every pass.
        layoutPlotChildren();
        onLayoutChartChildren();
    }

    /**
     * Adds a full-height line at x when x lies within the plot's horizontal range, edges included,
     * and reports whether it was added.
     */
    private static boolean addVerticalLine(Path path, double x, double plotX, double plotY, double plotWidth, double plotHeight) {
        if (x >= plotX && x <= plotX + plotWidth) {
            path.getElements().addAll(new MoveTo(x, plotY), new LineTo(x, plotY + plotHeight));
            return true;
        }
        return false;
    }

    private double yAxisWidth(double height) {
        if (!yAxis.isVisible()) {
            // A hidden axis still reserves the fixed size SignalChart defines for that case.
            return SignalChart.Y_AXIS_WIDTH_HIDDEN;
        }
        return snapSizeX(yAxis.prefWidth(height));
    }

    private double xAxisHeight(double width) {
        if (!xAxis.isVisible()) {
            return SignalChart.X_AXIS_HEIGHT_HIDDEN;
        }
        return snapSizeY(xAxis.prefHeight(width));
    }
}
