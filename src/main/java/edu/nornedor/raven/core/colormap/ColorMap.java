package edu.nornedor.raven.core.colormap;

import javafx.scene.paint.Color;

/**
 * A named map from data values to colours.
 */
public interface ColorMap {

    String getName();

    /** The colours from the lowest to the highest value, evenly spaced. */
    Color[] getStops();
}
