/* Stand-in for MPAndroidChart (not served): a line data set as the app and LineChart read it. */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    boolean addEntry(Entry entry);

    void clear();

    // Bounds of the entries; -Float.MAX_VALUE / Float.MAX_VALUE when the set is empty.
    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    // Drawing style.
    int getColor();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    int getCircleColor();

    float getCircleRadius();

    boolean isDrawCircleHoleEnabled();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();
}
