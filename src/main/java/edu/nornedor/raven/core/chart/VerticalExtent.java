/*
 * Holds a window's visible vertical range as two observable properties, starting at -1 and 1. Span
 * and centre are worked out from the current values on each call.
 */
package edu.nornedor.raven.core.chart;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/** The visible vertical range of a window, normalised to -1 (bottom) ... 1 (top). */
public class VerticalExtent {

    /**
     * Nothing keeps low below high, so a caller can make the span zero or negative.
     */
    private final DoubleProperty low = new SimpleDoubleProperty(-1.0);
    private final DoubleProperty high = new SimpleDoubleProperty(1.0);

    public double getLow() {
        return low.get();
    }

    public void setLow(double value) {
        low.set(value);
    }

    public DoubleProperty lowProperty() {
        return low;
    }

    public double getHigh() {
        return high.get();
    }

    public void setHigh(double value) {
        high.set(value);
    }

    public DoubleProperty highProperty() {
        return high;
    }

    /**
     * With low -0.5 and high 1, the span is 1.5 and the centre is 0.25.
     */
    public double getSpan() {
        return getHigh() - getLow();
    }

    public double getCenter() {
        return (getHigh() + getLow()) / 2.0;
    }

    @Override
    public String toString() {
        return "vertical extent: " + getLow() + " -> " + getHigh() + " (" + getSpan() + ")";
    }
}
