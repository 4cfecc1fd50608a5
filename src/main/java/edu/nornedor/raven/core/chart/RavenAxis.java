package edu.nornedor.raven.core.chart;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Dimension2D;
import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;

/**
 * Base for value axes that pick tick spacing from a preset unit list so that the measured labels
 * fit the axis length.
 */
public abstract class RavenAxis<T extends Number> extends ValueAxis<T> {

    /**
     * Tracks which preset tick mark spacing will be chosen
     */
    protected final IntegerProperty currentRangeIndexProperty = new SimpleIntegerProperty(this, "currentRangeIndex", -1);

    protected abstract T[] getTickUnitList();

    protected abstract String[] getTickUnitFormatterList();

    /**
     * Calls the helper method measureTickMarkLabelSize() with the label for the tick mark
     *
     * @param tickPosition position on axis of the tick mark, may not be used by all sub-classes
     * @param rotation the rotation of the tick label
     * @param rangeIndex index of the chosen tick unit, may not be used by all sub-classes
     */
    protected Dimension2D measureTickMarkSize(double tickPosition, double rotation, int rangeIndex) {
        return measureTickMarkLabelSize(getTickMarkLabel(tickPosition), rotation);
    }

    protected abstract String getTickMarkLabel(double tickPosition);

    protected double calculateBestTickUnit() {
        final Side side = getSide();
        final boolean isVertical = (Side.LEFT.equals(side) || Side.RIGHT.equals(side));

        final double axisLength = isVertical? getHeight() : getWidth();

        // Start with this as an estimate since we have pixel constraints
        final double fontSize = getTickLabelFont().getSize()*2;
        // First guess: allow one label per 2 × font size of axis length, with at least 2
        // divisions. For example, range 24000 on a 300 px axis with 12 pt font gives 300 / 24 = 12
        // divisions, a unit of 2000.
        double suggestedTickUnit = (getUpperBound() - getLowerBound()) / Math.max((int) Math.floor(Math.abs(axisLength) / fontSize), 2);

        // If no preset unit exceeds the suggestion, the largest one is used.
        double actualTickUnit = getTickUnitList()[getTickUnitList().length - 1].doubleValue();
        int currentRangeIndex = getTickUnitList().length - 1;
        long maxLabelSize = Long.MAX_VALUE;
        int tickIndex = 0;
        while ((maxLabelSize > axisLength) || (tickIndex > 20)) {
            final T[] tickUnits = getTickUnitList();
            for (int i = 0; i < tickUnits.length; i++) {
                // Takes the first unit strictly larger than the suggestion. The list must be in
                // ascending order for this to be the next larger unit.
                if (tickUnits[i].doubleValue() > suggestedTickUnit) {
                    actualTickUnit = tickUnits[i].doubleValue();
                    currentRangeIndex = i;
                    break;
                }
            }

            // loop over all major tick labels, measure them, picking the longest one.
            maxLabelSize = 0;
            long firstMaxLabelSize = 0;
            tickIndex = 0;
            for (double i = getLowerBound(); i <= getUpperBound(); i += actualTickUnit) {
                // measure the label at this tick
                final long tickMarkSize = (long) (isVertical ?
                        this.measureTickMarkSize(i, this.getTickLabelRotation(), currentRangeIndex).getHeight() :
                        this.measureTickMarkSize(i, this.getTickLabelRotation(), currentRangeIndex).getWidth());


                // Account for label center alignment.
                if (i == getLowerBound()) {
                    // only half of the first label lies beyond its tick
                    firstMaxLabelSize = tickMarkSize / 2;
                } else {
                    // Spacing needed between two ticks is half the first label plus half this
                    // label plus a 6 px gap.
                    maxLabelSize = Math.max(maxLabelSize, 6 + firstMaxLabelSize + tickMarkSize / 2);
                }
                tickIndex++;
            }

            // Multiplies by the number of gaps. For example, 5 ticks at 40 px per gap estimate 160
            // px in total.
            maxLabelSize *= (tickIndex - 1);

            // the next pass looks for a unit larger than this one
            suggestedTickUnit = actualTickUnit;

            // At the largest preset unit the loop stops, even if the labels still overflow.
            if (actualTickUnit == tickUnits[tickUnits.length - 1].doubleValue()) {
                // we have reached the maximum and are at the largest possible tick space
                // cut it and move on.
                break;
            }

        }

        // The largest index remains if no unit exceeded the suggestion.
        currentRangeIndexProperty.set(currentRangeIndex);
        // After the loop this equals the last chosen unit.
        return suggestedTickUnit;
    }

    /**
     * Given the space on the axis where the data will be displayed, returns the value based on the available
     * displayStart and displayEnd.
     * @param displayPosition displacement from the left bound of the drawable space on the axis.
     * @return data value that occurs the given displacement into the axis.
     */
    public abstract Number getContinuousValueForDisplay(double displayPosition);
}
