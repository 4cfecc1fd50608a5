/*
 * Resizes the two stacked charts found under the controller's chart pane when the user drags the
 * gap between them. The constructor searches depth-first for the first WaveChart and the first
 * GramChart; if either is missing, no listeners are added and the handler does nothing. Four event
 * filters on the main pane share the drag state: a primary press on the border records the
 * pointer's scene Y and both heights, each drag sets the two preferred heights so their sum stays
 * as it was at the press, and release ends the drag. Mouse moves switch the cursor on and off.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.WaveChart;

import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * Lets the user drag the border between the waveform and the spectrogram up or down; the two
 * charts share their combined height accordingly.
 */
public class WaveViewDragHandler {

    /** Distance in pixels from the border at which a drag can start. */
    private static final double GRIP = 5;

    private final BorderPane mainPane;
    private final Region upper;
    private final Region lower;

    private boolean dragging = false;
    private double startY;
    private double upperStart;
    private double totalHeight;

    public WaveViewDragHandler(BorderPane mainPane, WaveViewController controller) {
        this.mainPane = mainPane;
        this.upper = find(controller.chartPane, WaveChart.class);
        this.lower = find(controller.chartPane, GramChart.class);
        // Without both charts there is nothing to resize, so the handler stays inert.
        if (upper == null || lower == null) {
            return;
        }
        // Filters run before the handlers of the charts below, and consuming the event in them
        // keeps the charts from also reacting to a border drag.
        mainPane.addEventFilter(MouseEvent.MOUSE_MOVED, this::onMoved);
        mainPane.addEventFilter(MouseEvent.MOUSE_PRESSED, this::onPressed);
        mainPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::onDragged);
        mainPane.addEventFilter(MouseEvent.MOUSE_RELEASED, this::onReleased);
    }

    private void onMoved(MouseEvent event) {
        mainPane.setCursor(onBorder(event) ? Cursor.V_RESIZE : null);
    }

    private void onPressed(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && onBorder(event)) {
            dragging = true;
            startY = event.getSceneY();
            upperStart = upper.getHeight();
            // The total is fixed at press time, so a drag only moves height from one chart to the
            // other.
            totalHeight = upper.getHeight() + lower.getHeight();
            event.consume();
        }
    }

    private void onDragged(MouseEvent event) {
        if (dragging) {
            // For example, with the upper chart 200 high at the press and the pointer moved from
            // scene Y 300 to 340, the upper chart asks for 240 and, with a total of 500, the lower
            // one for 260.
            double height = upperStart + event.getSceneY() - startY;
            // Neither chart goes below its minimum height.
            height = Math.max(upper.minHeight(-1), Math.min(totalHeight - lower.minHeight(-1), height));
            upper.setPrefHeight(height);
            lower.setPrefHeight(totalHeight - height);
            event.consume();
        }
    }

    private void onReleased(MouseEvent event) {
        if (dragging) {
            dragging = false;
            // The next mouse move sets the resize cursor again if the pointer is still on the
            // border.
            mainPane.setCursor(null);
            event.consume();
        }
    }

    /**
     * True when the pointer is over the gap between the bottom of the waveform and the top of
     * the spectrogram, give or take GRIP pixels.
     */
    private boolean onBorder(MouseEvent event) {
        if (!upper.isVisible() || !lower.isVisible()) {
            return false;
        }
        // Both bounds go to scene coordinates so they compare with the event's scene position.
        Bounds u = upper.localToScene(upper.getLayoutBounds());
        Bounds l = lower.localToScene(lower.getLayoutBounds());
        double x = event.getSceneX();
        double y = event.getSceneY();
        // The horizontal range comes from the lower chart only; with the upper bottom at 200 and
        // the lower top at 204, Y from 195 to 209 counts as the border.
        return x >= l.getMinX() && x <= l.getMaxX() && y >= u.getMaxY() - GRIP && y <= l.getMinY() + GRIP;
    }

    /**
     * Pre-order depth-first search that returns the first match, or null when the subtree has
     * none.
     */
    private static Region find(Node node, Class<? extends Region> type) {
        if (type.isInstance(node)) {
            return (Region) node;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Region found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
