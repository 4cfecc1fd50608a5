/*
 * Holds the time and frequency bounds of one selection together with its id number. All five
 * fields are mutable and together define equality and the hash. The bounds are stored as given,
 * with no ordering check between minimum and maximum.
 */
package edu.nornedor.raven.core.chart;

import java.util.Objects;

/**
 * One selection (event): time bounds in nanoseconds since the signal reference, frequency bounds in Hz,
 * and an id number (0 until it is committed to a table).
 */
public class EventDefinition {

    private int idNum;
    private long minTime;
    private long maxTime;
    private double minFreq;
    private double maxFreq;

    public EventDefinition(long minTime, long maxTime, double minFreq, double maxFreq) {
        // The id number stays 0 here; only the copy constructor or setIdNum gives it another
        // value.
        setBounds(minTime, maxTime, minFreq, maxFreq);
    }

    /** Copy of {@code source} carrying the id number {@code idNum}. */
    public EventDefinition(EventDefinition source, int idNum) {
        // The bounds are copied field by field, so later changes to either object do not reach the
        // other.
        this(source.minTime, source.maxTime, source.minFreq, source.maxFreq);
        this.idNum = idNum;
    }

    public void setBounds(long minTime, long maxTime, double minFreq, double maxFreq) {
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.minFreq = minFreq;
        this.maxFreq = maxFreq;
    }

    public int getIdNum() {
        return idNum;
    }

    public void setIdNum(int idNum) {
        this.idNum = idNum;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public double getMinFreq() {
        return minFreq;
    }

    public double getMaxFreq() {
        return maxFreq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality needs the same class or a subclass, the same id and identical bounds, so two
        // selections with equal bounds but different ids differ.
        if (!(o instanceof EventDefinition other)) {
            return false;
        }
        // Double.compare counts two NaN values as equal and tells 0.0 from -0.0, unlike ==.
        return idNum == other.idNum && minTime == other.minTime && maxTime == other.maxTime
                && Double.compare(minFreq, other.minFreq) == 0 && Double.compare(maxFreq, other.maxFreq) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects hash alike.
        return Objects.hash(idNum, minTime, maxTime, minFreq, maxFreq);
    }

    @Override
    public String toString() {
        return "EventDefinition{" + idNum + ": " + minTime + " -> " + maxTime + " ns, " + minFreq + " -> " + maxFreq + " Hz}";
    }
}
