/* Stand-in for MPAndroidChart (not served): the value a touch selected, in chart x units and in pixels. */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private final float xPx;

    public Highlight(float x, float xPx) {
        this.x = x;
        this.xPx = xPx;
    }

    public float getX() {
        return x;
    }

    public float getXPx() {
        return xPx;
    }
}
