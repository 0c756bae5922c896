/*
 * Stores doubles in a linked list and averages all of them. It reports ready once it holds at
 * least the configured span of values.
 */
package com.taltanex.sportler.shared.datastructures;

import java.util.LinkedList;

public class AveragerQueue extends LinkedList<Double> {

    private final int RUNNING_AVERAGE_ELEMENT_SPAN;

    public AveragerQueue(int mRunningAverageElementSpan) {
        RUNNING_AVERAGE_ELEMENT_SPAN = mRunningAverageElementSpan;
    }

    public boolean isReady() { return (size() >= RUNNING_AVERAGE_ELEMENT_SPAN); }

    /**
     * Sums every element held, not just the last span, and an empty queue gives 0/0, which is NaN.
     */
    public double getAverage() {
        double result = 0;
        for (double data : this) {
            result += data;
        }
        return result / size();
    }

    public void reset() { this.clear(); }
}
