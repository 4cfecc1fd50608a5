/*
 * Pans the chart when the user drags with only the middle mouse button held. A press records the
 * pointer position. Each drag turns the pixel movement since the last event into data amounts and
 * pans by them. A release clears the stored position, which is the only state kept between events,
 * so a drag with no prior press does nothing.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Handles mouse interaction with the main chart:
 * <pre>
 *   drag with middle mouse button to pan around the screen
 * </pre>
 */
public class ChartMouseHandler extends ChartPanHandler implements EventHandler<MouseEvent> {

    /**
     * Pointer position at the last press or drag; null when no middle-button drag is in progress.
     */
    private Point2D start;

    private ChartMouseHandler(ChartDisplayWindow chartWindow) {
        super(chartWindow);
    }

    /**
     * Installs the right sort of handlers on the specified chart.
     */
    public static void installHandlers(ChartDisplayWindow window, SignalChart<Long,Number> chart) {
        // One instance serves press, drag and release, because all three must share the stored
        // start point.
        ChartMouseHandler handler = new ChartMouseHandler(window);
        chart.getChart().setOnMousePressed(handler);
        chart.getChart().setOnMouseReleased(handler);
        chart.getChart().setOnMouseDragged(handler);
    }

    @Override
    public void handle(MouseEvent event) {
        if (!justMiddleButton(event)) {
            return;
        }
        if (event.getSource() instanceof SignalChart chart) {

            EventType<? extends MouseEvent> t = event.getEventType();
            if (t.equals(MouseEvent.MOUSE_PRESSED)) {
                start = new Point2D(event.getX(), event.getY());
                chartWindow.getHorizontalScrollbar().getScene().setCursor(Cursor.OPEN_HAND);
            } else if (t.equals(MouseEvent.MOUSE_DRAGGED)) {
                if (start != null) {
                    double deltaY = event.getY() - start.getY();
                    double deltaX = event.getX() - start.getX();
                    // Scales pixels to data units. For example, a visible span of 200 on a 400 px
                    // chart with a 10 px drag gives 5. The sign of the delta carries the
                    // direction.
                    double verticalAmount = chartWindow.getVisibleVerticalExtent().getSpan() /
                                                chart.getChart().getHeight() * Math.abs(deltaY);
                    // The cast truncates, so a drag of a few pixels over a narrow extent can pan
                    // by zero samples.
                    long horizontalAmount = (long) (chartWindow.getVisibleSampleExtent().getSpan() /
                                            chart.getChart().getWidth() * Math.abs(deltaX));

                    panVertical(deltaY, verticalAmount);
                    panHorizontal(deltaX, horizontalAmount);
                    chartWindow.updateVisibleRange();

                    // Resetting the start point makes the next drag measure only the new movement;
                    // without it each pan would repeat the whole distance moved so far.
                    start = new Point2D(event.getX(), event.getY());
                }
            } else if (t.equals(MouseEvent.MOUSE_RELEASED)) {
                start = null;
                chartWindow.getHorizontalScrollbar().getScene().setCursor(Cursor.DEFAULT);
            }

            event.consume();
        }
    }

    /**
     * True only when the event's button is the middle one and neither the primary nor the
     * secondary button is also held.
     */
    private boolean justMiddleButton(MouseEvent event) {
        return (   event.getButton() == MouseButton.MIDDLE
                && ! event.isPrimaryButtonDown()
                && ! event.isSecondaryButtonDown());
    }
}
