/* Stand-in for MPAndroidChart (not served): the chart description; the app sets it empty and it is never drawn. */
package com.github.mikephil.charting.components;

public class Description {

    public void setText(String text) {
    }
}
