/*
 * Holds a start and end as JavaFX long properties, with span and center bound to them so they stay
 * current whenever either end changes. Listeners can observe any of the four, but only start and
 * end can be set.
 */
package edu.nornedor.raven.core.chart;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/** A horizontal range with start and end, and a span and center derived from them. */
public class HorizontalExtent {

    private LongProperty start = new SimpleLongProperty(0);
    private LongProperty end = new SimpleLongProperty(0);
    private LongProperty span = new SimpleLongProperty(0);
    private LongProperty center = new SimpleLongProperty(0);
    
    
    /**
     * With start 101 and end 200, span is 99 and center is 301 / 2 = 150, the division truncating
     * on long values.
     */
    public HorizontalExtent() {
        
        // bind span and center to start and end properties
        this.span.bind(this.end.subtract(this.start));
        this.center.bind(this.end.add(this.start).divide(2));
    }
    
    public final long getStart() {
        return start.get();
    }

    public final void setStart(long value) {
        start.set(value);
    }

    public final LongProperty startProperty() {
        return start;
    }
    
    

    public final long getEnd() {
        return end.get();
    }
    
    public final void setEnd(long value) {
        end.set(value);
    }

    public final LongProperty endProperty() {
        return end;
    }
    
    public final long getSpan() {
        return span.get();
    }

    public final LongProperty spanProperty() {
        return span;
    }

    public final long getCenter() {
        return center.get();
    }

    public final LongProperty centerProperty() {
        return center;
    }

    @Override
    public String toString() {
        return "extent: "+ start.longValue() + " -> " + end.longValue() + " (" + span.longValue() + ")";
    }

    /**
     * Both ends are inclusive, so a position equal to end counts as inside.
     */
    public boolean contains(long xPosition) {
        return (xPosition >= start.get() && xPosition <= end.get());
    }
}
