package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ActiveSelectionListener;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.time.Instant;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * A class that listens for mouse input and creates
 * a selection rectangle. This class is implemented this way so it can be
 * nested within another coordinate system.
 * <p>
 * The bounds of this rectangle define the program's active
 * selection, which is reported to the parent window.
 * <p>
 * The selection is mapped to data values through the
 * {@link javafx.scene.chart.Axis} objects passed to the constructor.
 */
public class SelectionRegion extends Region implements ActiveSelectionListener, ListChangeListener<EventDefinition> {

    /**
     * Are we currently drawing the selection?
     */
    private boolean drawingSelection = false;

    /**
     * The coordinates at which the selection was begun.
     */
    private Point2D start;

    /**
     * The kind of values shown on the y axis.
     */
    private final AxisType yType;

    /**
     * Pane that displays the selection area on top of the
     * appropriate Axis components.
     */
    private final Group selectionArea = new Group() {
        // Adding or removing views triggers no layout. Views are positioned explicitly by
        // layoutRegionChildren.
        @Override
        public void requestLayout() { //Don't bother with a layout pass
        }
    };

    /**
     * The Axis used to describe the x axis's scale.
     */
    private final Axis<Number> xa;
    /**
     * The Axis used to describe the y axis's scale.
     */
    private final Axis<Number> ya;

    /**
     * The window that receives selection updates.
     */
    private SelectionDisplayHandler parentWindow;

    private final BooleanProperty viewsVisible = new SimpleBooleanProperty();

    public final boolean getViewsVisible() {
        return viewsVisible.get();
    }

    public final void setViewsVisible(boolean visible) {
        viewsVisible.set(visible);
    }

    public final BooleanProperty getViewsVisibleProperty() {
        return viewsVisible;
    }



    public enum AxisType {
        AMPLITUDE,
        FREQUENCY
    }

    /**
     * Constructs a new selection region that will be
     * displayed over the supplied axes for the purpose of
     * selecting data in a plot.
     *
     * @param xa The x axis for this class to monitor.
     * @param ya The y axis for this class to monitor.
     * @param yType The kind of values shown on the y axis.
     */
    public SelectionRegion(Axis<? extends Number> xa,
                           Axis<? extends Number> ya, AxisType yType) {

        /*
         * This class listens for mouse input and generates
         * a selection rectangle.
         */

        setManaged(false);


        // Unmanaged and not auto-sized, so the parent layout never resizes the views. updateView
        // sets their bounds.
        selectionArea.setManaged(false);
        selectionArea.setAutoSizeChildren(false);
        selectionArea.setCache(true);
        selectionArea.setCacheHint(CacheHint.SPEED);
        getChildren().add(selectionArea);

        // Unchecked casts. Values are only read back as Number through longValue or doubleValue.
        this.xa = (Axis<Number>) xa;
        this.ya = (Axis<Number>) ya;
        this.yType = yType;

        viewsVisible.set(true);

        viewsVisible.addListener((observable, oldValue, newValue) -> {
            Boolean val = newValue;
            selectionArea.getChildrenUnmodifiable().forEach(node -> {
                if (node instanceof SelectionView view) {
                    System.out.println("setting view to " + val);
                    if (!val && !view.isActive()) {
                        view.setVisible(val);
                    } else {
                        view.setVisible(true);
                    }
                }
            });
        });

        this.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // Takes focus on any button press, before the button is checked.
            requestFocus();

            // Touch-synthesized mouse events are ignored.
            if (event.getButton().equals(MouseButton.PRIMARY) &&
                    !event.isSynthesized()) {

                drawingSelection = true;

                start = sceneToLocal(event.getSceneX(), event.getSceneY());

                // A press reports a zero-size selection at the press point. setSignalWindow must
                // have been called before the first press, because parentWindow is used here.
                long startTime = this.xa.getValueForDisplay(start.getX()).longValue();
                long endTime = startTime;
                long startFreq = this.ya.getValueForDisplay(start.getY()).longValue();
                long endFreq = startFreq;

                parentWindow.updateActiveSelection(startTime, endTime, startFreq, endFreq, false);
            }

        });

        this.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && drawingSelection) {
                Point2D end = sceneToLocal(event.getSceneX(), event.getSceneY());

                // Min and max make the selection correct whichever way the drag goes.
                long startTime = this.xa.getValueForDisplay(Math.min(start.getX(), end.getX())).longValue();
                long endTime = this.xa.getValueForDisplay(Math.max(start.getX(), end.getX())).longValue();
                // Display y grows downward, so the larger y is the lower frequency.
                double startFreq = this.ya.getValueForDisplay(Math.max(start.getY(), end.getY())).doubleValue();
                double endFreq = this.ya.getValueForDisplay(Math.min(start.getY(), end.getY())).doubleValue();

                parentWindow.updateActiveSelection(startTime, endTime, startFreq, endFreq, false);
                event.consume();
            }
        });

        this.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (drawingSelection && !event.isSynthesized()) {
                Point2D end = sceneToLocal(event.getSceneX(), event.getSceneY());

                long startTime = this.xa.getValueForDisplay(Math.min(start.getX(), end.getX())).longValue();
                long endTime = this.xa.getValueForDisplay(Math.max(start.getX(), end.getX())).longValue();
                double startFreq = this.ya.getValueForDisplay(Math.max(start.getY(), end.getY())).doubleValue();
                double endFreq = this.ya.getValueForDisplay(Math.min(start.getY(), end.getY())).doubleValue();

                parentWindow.updateActiveSelection(startTime, endTime, startFreq, endFreq, false);

                // Ends the gesture. Drag events are ignored until the next primary press.
                drawingSelection = false;
                event.consume();
            }

        });

    }

    public void layoutRegionChildren() {
        this.selectionArea.getChildrenUnmodifiable().forEach(node -> {
            if (node instanceof SelectionView view) {
                updateView(view);
            }
        });
    }

    private void updateView(SelectionView view) {
        final long timeStart;
        final long timeEnd;
        final double freqStart;
        final double freqEnd;

        EventDefinition eventDefinition = view.getDefinition();

        timeStart = eventDefinition.getMinTime();
        timeEnd = eventDefinition.getMaxTime();

        double xStart = xa.getDisplayPosition(timeStart);
        double xEnd = xa.getDisplayPosition(timeEnd);

        double yStart;
        double yEnd;
        if (yType.equals(AxisType.AMPLITUDE)){
            // Amplitude views always span the full -1..1 range, regardless of the definition.
            yStart = ya.getDisplayPosition(-1.0);
            yEnd = ya.getDisplayPosition(1.0);
        }
        else {
            freqStart = eventDefinition.getMinFreq();
            freqEnd = eventDefinition.getMaxFreq();
            yStart = ya.getDisplayPosition(freqStart);
            yEnd = ya.getDisplayPosition(freqEnd);
        }
        view.setX(xStart);
        // The top edge of the view is the higher frequency, which has the smaller display y.
        view.setY(yEnd);
        view.setWidth(Math.max(xStart, xEnd) - Math.min(xStart, xEnd));
        view.setHeight(Math.max(yStart, yEnd) - Math.min(yStart, yEnd));
    }

    public void setSignalWindow(SelectionDisplayHandler window) {
        this.parentWindow = window;
    }

    @Override
    public void selectionDefinitionChanged(EventDefinition eventDefinition) {
        selectionArea.getChildrenUnmodifiable().forEach(node -> {
            if (node instanceof SelectionView view) {
                // Views are matched to definitions with equals(), not identity.
                if (view.getDefinition().equals(eventDefinition)) {
                    view.setActive();
                    updateView(view);
                } else {
                    view.setCommitted();
                }
            }
        });
        // Lays out every view again, including the one just updated.
        layoutRegionChildren();
    }

    @Override
    public void onChanged(Change<? extends EventDefinition> change) {
        // Removals are handled before additions, so a definition that is replaced is first dropped
        // and then re-added as a new view.
        while (change.next())
        if (!change.wasPermutated() && !change.wasUpdated()) {

            for (EventDefinition eventDefinition : change.getRemoved()) {
                SelectionView view = null;
                for (Node node : selectionArea.getChildren()) {
                    // Keeps the last matching view, so only one view is removed for each removed
                    // definition.
                    if (node instanceof SelectionView && ((SelectionView) node).getDefinition().equals(eventDefinition)) {
                        view = (SelectionView) node;
                    }
                }
                if (view != null) {
                    selectionArea.getChildren().remove(view);
                }
            }

            for (EventDefinition eventDefinition : change.getAddedSubList()) {
                // New views start in the committed state. The third argument is true.
                SelectionView view = new SelectionView(this, eventDefinition, true);
                selectionArea.getChildren().add(view);
            }
        }
        layoutRegionChildren();

    }

    @Override
    public void selectionActivated(EventDefinition eventDefinition) {
        // Unlike selectionDefinitionChanged, this only switches states and does not reposition any
        // view.
        selectionArea.getChildrenUnmodifiable().forEach(node -> {
            if (node instanceof SelectionView view) {
                if (view.getDefinition().equals(eventDefinition)) {
                    view.setActive();
                } else {
                    view.setCommitted();
                }
            }
        });
    }

    public Instant getReference() {
        return parentWindow.getReference();
    }

    public AxisType getYAxisType() {
        return yType;
    }

    public Axis<Number> getXAxis() {
        return xa;
    }

    public Axis<Number> getYAxis() {
        return ya;
    }

    @Override
    public SelectionDisplayHandler getParentWindow() {
        return parentWindow;
    }
}
