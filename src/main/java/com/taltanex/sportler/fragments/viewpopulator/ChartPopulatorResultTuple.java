/*
 * Carries a chart task's result: every converted value, plus the possibly thinned subset to draw.
 */
package com.taltanex.sportler.fragments.viewpopulator;

import java.util.List;

public class ChartPopulatorResultTuple {
    public final List<Float> completeList;
    public final List<Float> displayList;

    ChartPopulatorResultTuple(List<Float> completeList, List<Float> displayList) {
        this.completeList = completeList;
        this.displayList = displayList;
    }
}
