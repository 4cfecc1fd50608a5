/*
 * Draws one selection on a chart as a rectangle, a label with its ID number and nine small handles
 * for reshaping or moving it. Dragging a handle turns the mouse position into a time and a
 * frequency through the region's axes, then sends a new box to the parent window's
 * updateActiveSelection; the view never changes its own geometry, which arrives from outside
 * through setX, setY, setWidth and setHeight. Pressing a handle copies the current definition into
 * resizeDefinition, each later drag is worked out against that copy so the opposite edges stay
 * fixed, and release clears it. setActive and setCommitted switch between a dashed red look with
 * handles and a solid light blue look without them.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.fonts.Fonts;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.util.ArrayList;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionView extends Region {

    private static final Paint ACTIVE_STROKE = Color.RED;
    /**
     * The fill is the stroke colour with opacity scaled to 0.12 and hue, saturation and brightness
     * left as they are; the cast is needed because deriveColor is defined on Color, not on Paint.
     */
    private static final Paint ACTIVE_FILL =
            ((Color) ACTIVE_STROKE).deriveColor(0d, 1d, 1d, 0.12d);
    private static final double ACTIVE_WIDTH = 1d;

    private static final Paint COMMIT_STROKE = Color.LIGHTSKYBLUE;
    /**
     * Same opacity scaling as the active fill, applied to the committed stroke colour.
     */
    private static final Paint COMMIT_FILL =
            ((Color) COMMIT_STROKE).deriveColor(0d, 1d, 1d, 0.12d);
    private static final double COMMIT_WIDTH = 0.5d;

    /**
     * A handle of 10 units is centred on its anchor point by subtracting half its size, 5, from
     * each coordinate.
     */
    private static final double CONTROL_POINT_SIZE = 10d;
    private static final double CONTROL_POINT_ARC = 4d;
    private static final Paint CONTROL_POINT_FILL = Color.TRANSPARENT;
    private static final Paint CONTROL_POINT_STROKE = Color.RED;

    /**
     * Handle width and height are bound to this property, but the position offsets read its value
     * once, when the bindings are built, so only the size follows later changes.
     */
    private final SimpleDoubleProperty controlPointSize = new SimpleDoubleProperty(CONTROL_POINT_SIZE);

    private final SelectionRegion region;
    private final Rectangle selectionRectangle;

    private final Label lblID = new Label("-");

    /**
     * The live definition; each handle press reads its current bounds, so changes made by the
     * parent window between drags are picked up.
     */
    private final EventDefinition definition;
    /**
     * Snapshot of the bounds when a handle is pressed; drags read the edges that stay fixed from
     * here, not from the live definition.
     */
    private EventDefinition resizeDefinition;

    private boolean active = false;

    private final SelectionDisplayHandler sdh;

    /**
     * Holds the nine handles in row order, north-west to south-east, as the index diagram in
     * createControlPoints shows.
     */
    private final ArrayList<Rectangle> controlPoints = new ArrayList<>();

    private static final Logger sLog = LoggerFactory.getLogger(SelectionView.class);


    /**
     * Creates the view in the editable, active state.
     */
    public SelectionView(SelectionRegion region, EventDefinition definition) {
        this(region, definition, false);
    }

    public SelectionView(SelectionRegion region, EventDefinition definition, boolean committed) {
        this.definition = definition;

        // Created before createControlPoints runs, because every handle position is bound to this
        // rectangle's properties.
        selectionRectangle = new Rectangle(0, 0, 0, 0);

        // The rectangle is added first, then the label, then the handles, so the handles are drawn
        // above both.
        getChildren().add(selectionRectangle);
        getChildren().add(lblID);

        // Must run before the style calls below, since setActive and setCommitted show or hide the
        // handles in controlPoints.
        createControlPoints();

        setManaged(true);
        // Must be set before setCommitted, which asks the region whether views are visible.
        this.region = region;

        sdh = region.getParentWindow();

        lblID.setText(Integer.toString(definition.getIdNum()));

        lblID.setFont(Fonts.loadFont("Gibson-Medium.ttf", 14));

        // A committed view starts with hidden handles and follows the region's visibility flag;
        // otherwise it starts editable and visible.
        if (committed) {
            setCommitted();
        } else {
            setActive();
        }

        // setActive sets a dash of 10 units followed by a gap of 5, and setCommitted clears it to
        // give a solid border.
        selectionRectangle.setStrokeType(StrokeType.CENTERED);

        // Any button except the middle one activates this selection and consumes the press; a
        // middle press is left unconsumed so it reaches the nodes beneath.
        selectionRectangle.setOnMousePressed(event -> {
            if (event.getButton() != MouseButton.MIDDLE) {
                region.getParentWindow().activateSelection(definition);
                sLog.debug("selection " + definition.hashCode());
                event.consume();
            }
        });

        setBlendMode(BlendMode.SRC_OVER);

        // Seeds the snapshot so that a drag has bounds to work from even before any handle press.
        resizeDefinition = new EventDefinition(getDefinition(), 0);
    }

    /**
     * Creates control points at the four corners, the sides and the center
     * of the selection. They are used to resize and move the selection.
     */
    private void createControlPoints() {

        Rectangle nwHandle = new Rectangle();
        // The north-west handle is centred on the rectangle's origin; setX and setY keep that
        // origin at local 0, so with size 10 the handle sits at (-5, -5).
        nwHandle.xProperty().bind(selectionRectangle.xProperty().subtract(controlPointSize.doubleValue() / 2));
        nwHandle.yProperty().bind(selectionRectangle.yProperty().subtract(controlPointSize.doubleValue() / 2));

        nwHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.NW_RESIZE));

        // The right edge is held at the snapshot's maxTime and the dragged time becomes the other
        // edge; min and max let the box flip when dragged past it, so dragging to 6e9 with maxTime
        // 5e9 gives 5e9 to 6e9.
        nwHandle.setOnMouseDragged(event -> {
            // The event coordinates are local to the handle, which has no transform of its own, so
            // mapping them through this view into its parent gives the space that is passed to the
            // axes.
            Point2D point = localToParent(event.getX(), event.getY());
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            // On an amplitude axis the y position is not a frequency, so the frequency range is
            // passed through unchanged.
            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        Math.min(time, resizeDefinition.getMaxTime()),
                        Math.max(time, resizeDefinition.getMaxTime()),
                        resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                        true
                );
            } else {
                double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

                // The y axis grows upward, so the top edge is the maximum frequency; minFreq is
                // held and the dragged frequency becomes the other bound.
                region.getParentWindow().updateActiveSelection(
                        Math.min(time, resizeDefinition.getMaxTime()),
                        Math.max(time, resizeDefinition.getMaxTime()),
                        Math.min(resizeDefinition.getMinFreq(), freq),
                        Math.max(resizeDefinition.getMinFreq(), freq),
                        true
                );
            }

            event.consume();
        });

        Rectangle nHandle = new Rectangle();
        // Centred horizontally at half the rectangle's width, which works because the rectangle's
        // x is kept at 0.
        nHandle.xProperty().bind(selectionRectangle.widthProperty().divide(2).subtract(controlPointSize.doubleValue() / 2));
        nHandle.yProperty().bind(selectionRectangle.yProperty().subtract(controlPointSize.doubleValue() / 2));

        nHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.N_RESIZE));

        // Changes only the top edge; on an amplitude axis the drag is still consumed but nothing
        // is sent.
        nHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

            if (region.getYAxisType() != SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        resizeDefinition.getMinTime(), resizeDefinition.getMaxTime(),
                        Math.min(resizeDefinition.getMinFreq(), freq),
                        Math.max(resizeDefinition.getMinFreq(), freq),
                        true
                );
            }

            event.consume();
        });

        Rectangle neHandle = new Rectangle();
        neHandle.xProperty().bind(selectionRectangle.widthProperty().subtract(controlPointSize.doubleValue() / 2));
        neHandle.yProperty().bind(selectionRectangle.yProperty().subtract(controlPointSize.doubleValue() / 2));

        neHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.NE_RESIZE));

        // The left and bottom edges are held: minTime and minFreq come from the snapshot, and time
        // and frequency both follow the mouse.
        neHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        Math.min(resizeDefinition.getMinTime(), time),
                        Math.max(resizeDefinition.getMinTime(), time),
                        resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                        true
                );
            } else {
                double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

                region.getParentWindow().updateActiveSelection(
                        Math.min(resizeDefinition.getMinTime(), time),
                        Math.max(resizeDefinition.getMinTime(), time),
                        Math.min(resizeDefinition.getMinFreq(), freq),
                        Math.max(resizeDefinition.getMinFreq(), freq),
                        true
                );
            }

            event.consume();
        });

        Rectangle wHandle = new Rectangle();
        wHandle.xProperty().bind(selectionRectangle.xProperty().subtract(controlPointSize.doubleValue() / 2));
        wHandle.yProperty().bind(selectionRectangle.heightProperty().divide(2).subtract(controlPointSize.doubleValue() / 2));

        wHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.W_RESIZE));

        // Changes only the left edge, so it needs no axis-type check and works the same on
        // amplitude charts.
        wHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            region.getParentWindow().updateActiveSelection(
                    Math.min(time, resizeDefinition.getMaxTime()),
                    Math.max(time, resizeDefinition.getMaxTime()),
                    resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                    true
            );

            event.consume();
        });

        Rectangle centerHandle = new Rectangle();
        centerHandle.xProperty().bind(selectionRectangle.widthProperty().divide(2).subtract(controlPointSize.doubleValue() / 2));
        centerHandle.yProperty().bind(selectionRectangle.heightProperty().divide(2).subtract(controlPointSize.doubleValue() / 2));

        centerHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.HAND));

        // Moves the whole box and keeps its size; halfSpan is integer division, so a span of 3
        // gives halfSpan 1 and the moved box spans 2.
        centerHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            long halfSpan = (resizeDefinition.getMaxTime() - resizeDefinition.getMinTime()) / 2;
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            // Checking for bounds for time
            long minTime = 0L ;
            // The upper time bound is the total signal span divided by the sample rate, scaled by
            // 1e9; for example 480000 over 48000 gives 10, so maxTime is 1e10.
            long maxTime = minTime + (long) ((region.getParentWindow().getTotalSignalSpan() / region.getParentWindow().getSampleRate()) * 1e9);

            // Clamps the centre so the box stays inside 0 to maxTime: with halfSpan 1e9, a centre
            // of 5e8 becomes 1e9 and the box starts at 0. If the box is wider than the signal,
            // both clamps fire and the second one decides.
            if (time - halfSpan < minTime) {
                time = halfSpan;
            }
            if (time + halfSpan > maxTime) {
                time = maxTime - halfSpan;
            }

            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        time - halfSpan,
                        time + halfSpan,
                        resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                        true
                );
            } else {
                double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

                // Frequency bounds
                double halfFreq = (resizeDefinition.getMaxFreq() - resizeDefinition.getMinFreq()) / 2;

                if (freq - halfFreq < 0) {
                    freq = 0 + halfFreq;
                }

                if (freq + halfFreq > region.getParentWindow().getNyquist()) {
                    freq = region.getParentWindow().getNyquist() - halfFreq;
                }

                region.getParentWindow().updateActiveSelection(
                        time - halfSpan,
                        time + halfSpan,
                        freq - halfFreq,
                        freq + halfFreq,
                        true
                );
            }

            event.consume();
        });

        // Placed on the right edge at half height; a drag changes only the right edge and holds
        // minTime.
        Rectangle eHandle = new Rectangle();
        eHandle.xProperty().bind(selectionRectangle.widthProperty().subtract(controlPointSize.doubleValue() / 2));
        eHandle.yProperty().bind(selectionRectangle.heightProperty().divide(2).subtract(controlPointSize.doubleValue() / 2));

        eHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.E_RESIZE));

        eHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            region.getParentWindow().updateActiveSelection(
                    Math.min(resizeDefinition.getMinTime(), time),
                    Math.max(resizeDefinition.getMinTime(), time),
                    resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                    true
                );

            event.consume();
        });

        Rectangle swHandle = new Rectangle();
        swHandle.xProperty().bind(selectionRectangle.xProperty().subtract(controlPointSize.doubleValue() / 2));
        swHandle.yProperty().bind(selectionRectangle.heightProperty().subtract(controlPointSize.doubleValue() / 2));

        swHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.SW_RESIZE));

        // The right and top edges are held: maxTime and maxFreq come from the snapshot, because
        // the bottom edge is the minimum frequency.
        swHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        Math.min(time, resizeDefinition.getMaxTime()),
                        Math.max(time, resizeDefinition.getMaxTime()),
                        resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                        true
                );
            } else {
                double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

                region.getParentWindow().updateActiveSelection(
                        Math.min(time, resizeDefinition.getMaxTime()),
                        Math.max(time, resizeDefinition.getMaxTime()),
                        Math.min(freq, resizeDefinition.getMaxFreq()), Math.max(freq, resizeDefinition.getMaxFreq()),
                        true
                );
            }

            event.consume();
        });

        Rectangle sHandle = new Rectangle();
        sHandle.xProperty().bind(selectionRectangle.widthProperty().divide(2).subtract(controlPointSize.doubleValue() / 2));
        sHandle.yProperty().bind(selectionRectangle.heightProperty().subtract(controlPointSize.doubleValue() / 2));

        sHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.S_RESIZE));

        // Changes only the bottom edge, holding maxFreq; as with the north handle, it sends
        // nothing on an amplitude axis.
        sHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

            if (region.getYAxisType() != SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        resizeDefinition.getMinTime(), resizeDefinition.getMaxTime(),
                        Math.min(freq, resizeDefinition.getMaxFreq()), Math.max(freq, resizeDefinition.getMaxFreq()),
                        true
                );
            }

            event.consume();
        });

        Rectangle seHandle = new Rectangle();
        seHandle.xProperty().bind(selectionRectangle.widthProperty().subtract(controlPointSize.doubleValue() / 2));
        seHandle.yProperty().bind(selectionRectangle.heightProperty().subtract(controlPointSize.doubleValue() / 2));

        seHandle.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> getScene().setCursor(Cursor.SE_RESIZE));

        // The left and top edges are held: minTime and maxFreq come from the snapshot.
        seHandle.setOnMouseDragged(event -> {
            Point2D point = localToParent(event.getX(), event.getY());
            long time = region.getXAxis().getValueForDisplay(point.getX()).longValue();

            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().updateActiveSelection(
                        Math.min(resizeDefinition.getMinTime(), time),
                        Math.max(resizeDefinition.getMinTime(), time),
                        resizeDefinition.getMinFreq(), resizeDefinition.getMaxFreq(),
                        true
                );
            } else {
                double freq = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();

                region.getParentWindow().updateActiveSelection(
                        Math.min(resizeDefinition.getMinTime(), time),
                        Math.max(resizeDefinition.getMinTime(), time),
                        Math.min(freq, resizeDefinition.getMaxFreq()),
                        Math.max(freq, resizeDefinition.getMaxFreq()),
                        true
                );
            }

            event.consume();
        });


        // The order of additions sets the indices shown in the diagram below and the drawing order
        // among the handles.
        controlPoints.add(nwHandle);
        controlPoints.add(nHandle);
        controlPoints.add(neHandle);

        controlPoints.add(wHandle);
        controlPoints.add(centerHandle);
        controlPoints.add(eHandle);

        controlPoints.add(swHandle);
        controlPoints.add(sHandle);
        controlPoints.add(seHandle);

        /*   0             1               2
             |                            |
             3-------------4--------------5
             |                            |
             6             7              8
        */

        for (Rectangle handle: controlPoints) {
            // Size follows controlPointSize, while the position offsets were fixed when the
            // position bindings were made.
            handle.widthProperty().bind(controlPointSize);
            handle.heightProperty().bind(controlPointSize);
            handle.setFill(CONTROL_POINT_FILL);
            handle.setStroke(CONTROL_POINT_STROKE);
            handle.setArcWidth(CONTROL_POINT_ARC);
            handle.setArcHeight(CONTROL_POINT_ARC);

            handle.setFocusTraversable(true);
            // Each handle sets its own resize cursor on entry; leaving any handle restores the
            // default cursor.
            handle.addEventHandler(MouseEvent.MOUSE_EXITED,
                    event -> getScene().setCursor(Cursor.DEFAULT));

            /* Selection Modification Listeners */

            /* On mouse press, a copy of the event definition of that selection
               is stored as the reference for the following drag events.
               On mouse released, the stored copy is discarded.
            */
            handle.setOnMousePressed(event -> {
                Point2D point = new Point2D(event.getX(), event.getY());
                sLog.debug("press: " + point);
                // First sends the definition's current bounds unchanged, which makes this
                // selection the active one through the parent window, then takes the snapshot that
                // later drags measure from.
                region.getParentWindow().updateActiveSelection(
                        definition.getMinTime(), definition.getMaxTime(),
                        definition.getMinFreq(), definition.getMaxFreq(),
                        true
                );

                // The snapshot must be a separate copy, because updateActiveSelection may change
                // the live definition during the drag while the fixed edges must stay put.
                resizeDefinition = new EventDefinition(definition, 0);

                event.consume();
            });

            handle.setOnMouseReleased(event -> {
                sLog.debug(definition.toString());
                // Each drag handler reads resizeDefinition, so drags depend on a new press to set
                // it again after this release.
                resizeDefinition = null;
                event.consume();
            });

            handle.setMouseTransparent(false);
            handle.toFront();
        }

        // Added after the rectangle and label, so the handles are drawn on top and receive mouse
        // events first where they overlap.
        getChildren().addAll(controlPoints);
    }

    /**
     * Make the selection active with a rectangle filled with
     * {@code ACTIVE_FILL}, a dashed border stroke {@code ACTIVE_STROKE} and
     * a stroke width of {@code ACTIVE_WIDTH}.
     *
     * Also makes the control points visible, and the view itself, which stays shown while the
     * region hides the other selections.
     */
    public void setActive() {
        // Marks the view editable; the dash pattern below is cleared again by setCommitted.
        active = true;
        selectionRectangle.getStrokeDashArray().setAll(10d, 5d);
        selectionRectangle.setFill(ACTIVE_FILL);
        selectionRectangle.setStroke(ACTIVE_STROKE);
        selectionRectangle.setStrokeWidth(ACTIVE_WIDTH);

        controlPoints.forEach(rectangle -> rectangle.setVisible(true));
        setVisible(true);

    }

    /**
     * Make the {@code SelectionView} inactive, and not editable, with
     * a solid rectangle filled with {@code COMMIT_FILL}, a border stroke
     * {@code COMMIT_STROKE} and a stroke width of {@code COMMIT_WIDTH}.
     *
     * The control points will be invisible. The {@code SelectionRegion}
     * will control the visibility of selections.
     */
    public void setCommitted() {
        active = false;
        selectionRectangle.getStrokeDashArray().clear();
        selectionRectangle.setFill(COMMIT_FILL);
        selectionRectangle.setStroke(COMMIT_STROKE);
        selectionRectangle.setStrokeWidth(COMMIT_WIDTH);

        // Hidden handles receive no mouse events, so a committed selection cannot be resized or
        // moved by dragging.
        controlPoints.forEach(rectangle -> rectangle.setVisible(false));

        // Unlike setActive, visibility here follows the region's flag, so committed views hide or
        // show together.
        setVisible(region.getViewsVisible());
    }

    /**
     * Moves the whole view through layoutX and pins the rectangle at local x 0, since the handle
     * bindings place the handles relative to that origin.
     */
    public void setX(double x) {
        super.setLayoutX(x);
        selectionRectangle.setX(0d);
    }

    /**
     * Same as setX for the vertical axis; the handles bound to the rectangle's y stay at -5.
     */
    public void setY(double y) {
        super.setLayoutY(y);
        selectionRectangle.setY(0d);
    }

    /**
     * Overrides Region's protected setter as public and copies the width to the rectangle, so the
     * handles bound to its width move with it.
     */
    @Override
    public void setWidth(double width) {
        super.setWidth(width);
        selectionRectangle.setWidth(width);
    }

    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        selectionRectangle.setHeight(height);
    }

    /**
     * Returns the {@code EventDefinition} that correspond to this selection.
     */
    public EventDefinition getDefinition() { return definition; }

    /**
     * True after setActive and false after setCommitted; the constructor always calls one of them.
     */
    public boolean isActive() { return active; }

}
