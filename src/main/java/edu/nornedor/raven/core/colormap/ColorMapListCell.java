/*
 * Renders each colour map in a list as a 60 by 14 gradient swatch, built from its stops, next to
 * its name.
 */
package edu.nornedor.raven.core.colormap;

import javafx.scene.control.ListCell;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

/**
 * List cell that shows a colour map as a gradient swatch followed by its name.
 */
public class ColorMapListCell extends ListCell<ColorMap> {

    @Override
    protected void updateItem(ColorMap item, boolean empty) {
        // The base call must come first so that the cell's state is updated before the graphic is
        // set.
        super.updateItem(item, empty);
        // Cells are reused, so an empty cell must clear both the text and the graphic.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        final Color[] colors = item.getStops();
        final Stop[] stops = new Stop[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Stops are spread evenly; five colours give offsets 0, 0.25, 0.5, 0.75 and 1. A
            // single colour gets offset 0.
            stops[i] = new Stop(colors.length > 1 ? (double) i / (colors.length - 1) : 0, colors[i]);
        }
        final Rectangle swatch = new Rectangle(60, 14);
        swatch.setFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops));
        swatch.setStroke(Color.GRAY);
        setGraphic(swatch);
        setText(item.getName());
    }
}
