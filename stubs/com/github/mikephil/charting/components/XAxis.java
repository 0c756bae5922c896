/* Stand-in for MPAndroidChart (not served): the X axis with its vertical grid lines and limit lines. */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class XAxis extends ComponentBase {
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean drawGridLines = true;

    // The axis line and labels are never drawn here; the app turns both off.
    public void setDrawAxisLine(boolean drawAxisLine) {
    }

    public void setDrawLabels(boolean drawLabels) {
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
