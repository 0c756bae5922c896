/* Stand-in for MPAndroidChart (not served): a list of entries and how its line is drawn. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;

    /**
     * The library's defaults are a light blue line and circles, line width 2.5 dp and circle
     * radius 8 dp.
     */
    private int color = Color.BLACK;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private int circleColor = Color.BLACK;
    private float circleRadius = 4f;
    private boolean drawCircleHole = true;
    private boolean drawFilled = false;
    private Drawable fillDrawable;

    // The app passes null for an empty set that it fills later.
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<Entry>();
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public boolean addEntry(Entry entry) {
        // The library refuses a null entry; the stub adds it.
        return entries.add(entry);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public float getXMin() {
        return bound(true, false);
    }

    @Override
    public float getXMax() {
        return bound(true, true);
    }

    @Override
    public float getYMin() {
        return bound(false, false);
    }

    @Override
    public float getYMax() {
        return bound(false, true);
    }

    // Smallest or largest x or y of the entries.
    private float bound(boolean ofX, boolean largest) {
        float result = largest ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (Entry e : entries) {
            float value = ofX ? e.getX() : e.getY();
            result = largest ? Math.max(result, value) : Math.min(result, value);
        }
        return result;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    // In dp.
    public void setLineWidth(float lineWidth) {
        // The library clamps this to 0 to 10 dp and stores pixels; the stub keeps it as given.
        this.lineWidth = lineWidth;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    // In dp.
    public void setCircleRadius(float circleRadius) {
        // The library ignores radii under 1 dp and stores pixels; the stub keeps any value.
        this.circleRadius = circleRadius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setDrawCircleHole(boolean drawCircleHole) {
        this.drawCircleHole = drawCircleHole;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    // Value labels and highlight indicator lines are never drawn here; the app turns both off.
    public void setDrawValues(boolean drawValues) {
    }

    public void setDrawHighlightIndicators(boolean drawHighlightIndicators) {
    }
}
