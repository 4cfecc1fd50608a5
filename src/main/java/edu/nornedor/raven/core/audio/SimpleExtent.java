/*
 * Holds a fixed range of sample indices, start included and end excluded. SignalSource builds
 * extents starting at 0, so start 0 and end 1000 give a span of 1000 samples.
 */
package edu.nornedor.raven.core.audio;

/**
 * A range of samples from start (inclusive) to end (exclusive).
 */
public class SimpleExtent {

    private final long start;
    private final long end;

    public SimpleExtent(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getSpan() {
        return end - start;
    }

    @Override
    public String toString() {
        return "SimpleExtent{start=" + start + ", end=" + end + ", span=" + getSpan() + "}";
    }
}
