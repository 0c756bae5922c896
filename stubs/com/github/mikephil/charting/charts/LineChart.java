/*
 * Stand-in for MPAndroidChart (not served): a line chart view. It draws its LineData as lines (colour, width,
 * circles, fill drawable) with X grid lines and X limit lines, shows a window of the X range that can be moved,
 * maps touch points to entries and back, and passes its touches to a replaceable ChartTouchListener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

public class LineChart extends ViewGroup {
    // About this many vertical grid lines share the visible window.
    private static final int GRID_LINE_COUNT = 5;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No chart data available.";

    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private ChartTouchListener touchListener;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener valueSelectedListener;
    private Highlight highlighted;

    // Width of the visible X window in x units (0: all the data) and its requested left edge.
    private float visibleXRange = 0;
    private float viewLeft = 0;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(dp(1));
        touchListener = new LineChartTouchListener(this);
    }

    // data ----------------------------------------------------------------------------------------

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    // Drops the data, the selection and the viewport; getData() is null afterwards.
    public void clear() {
        data = null;
        highlighted = null;
        visibleXRange = 0;
        viewLeft = 0;
        invalidate();
    }

    // Bounds are read from the data on demand; this pins the window to the new bounds.
    public void notifyDataSetChanged() {
        viewLeft = getLowestVisibleX();
        invalidate();
    }

    private boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    // components and switches ---------------------------------------------------------------------

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    // Legend and description are kept but never drawn; the app disables the one and empties the other.
    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    boolean isDragEnabled() {
        return dragEnabled;
    }

    // Markers, zooming by pinch or double tap, borders and the grid background are not provided: the app
    // sets no marker and turns the others off.
    public void setDrawMarkerViews(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    // listeners -----------------------------------------------------------------------------------

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        valueSelectedListener = listener;
    }

    // Replaces the listener that receives this chart's touch events.
    public void setOnTouchListener(ChartTouchListener listener) {
        touchListener = listener;
    }

    public ChartTouchListener getOnTouchListener() {
        return touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || touchListener == null || !hasData()) {
            return false;
        }
        return touchListener.onTouch(this, event);
    }

    /**
     * Selects the entry closest to the touch. With toggle (a tap), touching the selected value again clears
     * the selection; without it (a drag), every call reports the value.
     */
    void highlightTouch(float x, float y, boolean toggle) {
        Entry entry = getEntryByTouchPoint(x, y);
        if (entry == null) {
            return;
        }
        if (toggle && highlighted != null && highlighted.getX() == entry.getX()) {
            highlighted = null;
            if (valueSelectedListener != null) {
                valueSelectedListener.onNothingSelected();
            }
        } else {
            highlighted = new Highlight(entry.getX(), xToPx(entry.getX()));
            if (valueSelectedListener != null) {
                valueSelectedListener.onValueSelected(entry, highlighted);
            }
        }
        invalidate();
    }

    // Moves the window by a finger movement of dxPx pixels.
    void panBy(float dxPx) {
        if (getWidth() > 0) {
            moveViewToX(getLowestVisibleX() + dxPx / getWidth() * windowWidth());
        }
    }

    // viewport ------------------------------------------------------------------------------------

    // The app passes equal bounds: the window is then exactly that many x units wide.
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRange = maxXRange;
        invalidate();
    }

    public void moveViewToX(float xValue) {
        viewLeft = xValue;
        invalidate();
    }

    // The requested left edge, kept so that the window stays within the data.
    public float getLowestVisibleX() {
        if (!hasData()) {
            return 0;
        }
        return Math.max(data.getXMin(), Math.min(viewLeft, data.getXMax() - windowWidth()));
    }

    public float getHighestVisibleX() {
        if (!hasData()) {
            return 0;
        }
        return Math.min(data.getXMax(), getLowestVisibleX() + windowWidth());
    }

    private float windowWidth() {
        float range = data.getXMax() - data.getXMin();
        return visibleXRange > 0 ? Math.min(visibleXRange, range) : range;
    }

    boolean isFullyZoomedOut() {
        return !hasData() || windowWidth() >= data.getXMax() - data.getXMin();
    }

    // coordinates ---------------------------------------------------------------------------------

    // The window spans the full view width; a window of a single x value sits in the middle.
    private float xToPx(float x) {
        float window = windowWidth();
        return window > 0 ? (x - getLowestVisibleX()) / window * getWidth() : getWidth() / 2f;
    }

    private float pxToX(float px) {
        return getWidth() > 0 ? getLowestVisibleX() + px / getWidth() * windowWidth() : getLowestVisibleX();
    }

    // Y runs from 0 (or a lower data minimum) at the bottom to the left axis maximum, or the data maximum
    // while none is set, at the top.
    private float yToPx(float y) {
        float bottom = Math.min(0, data.getYMin());
        Float axisMax = axisLeft.getAxisMaxValue();
        float top = axisMax != null ? axisMax : data.getYMax();
        if (top <= bottom) {
            top = bottom + 1;
        }
        return getHeight() - (y - bottom) / (top - bottom) * getHeight();
    }

    // The entry with the x closest to the touch, whatever y; null only without data.
    public Entry getEntryByTouchPoint(float x, float y) {
        if (!hasData()) {
            return null;
        }
        float xValue = pxToX(x);
        Entry closest = null;
        for (ILineDataSet dataSet : data.getDataSets()) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                if (closest == null || Math.abs(entry.getX() - xValue) < Math.abs(closest.getX() - xValue)) {
                    closest = entry;
                }
            }
        }
        return closest;
    }

    // Pixel position of an entry as it is drawn now; both axes share the left axis scale.
    public MPPointF getPosition(Entry entry, YAxis.AxisDependency axis) {
        if (!hasData()) {
            return new MPPointF(0, 0);
        }
        return new MPPointF(xToPx(entry.getX()), yToPx(entry.getY()));
    }

    // drawing -------------------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // no child views
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            if (!TextUtils.isEmpty(noDataText)) {
                textPaint.setColor(Color.GRAY);
                textPaint.setTextSize(dp(12));
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        float left = getLowestVisibleX();
        float right = getHighestVisibleX();
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            drawGridLines(canvas, left, right);
        }
        for (ILineDataSet dataSet : data.getDataSets()) {
            drawDataSet(canvas, dataSet, left, right);
        }
        if (xAxis.isEnabled()) {
            for (LimitLine limitLine : xAxis.getLimitLines()) {
                drawLimitLine(canvas, limitLine);
            }
        }
    }

    private void drawGridLines(Canvas canvas, float left, float right) {
        float window = right - left;
        if (window <= 0) {
            return;
        }
        // A round step, 1, 2 or 5 times a power of ten, so that the lines sit at round x values.
        double raw = window / GRID_LINE_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double step = (fraction >= 5 ? 5 : fraction >= 2 ? 2 : 1) * magnitude;
        for (double x = Math.ceil(left / step) * step; x <= right; x += step) {
            float px = xToPx((float) x);
            canvas.drawLine(px, 0, px, getHeight(), gridPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet dataSet, float left, float right) {
        int count = dataSet.getEntryCount();
        if (count == 0) {
            return;
        }
        // The visible entries plus one on each side, so that the line runs out of the window.
        int first = 0;
        while (first + 1 < count && dataSet.getEntryForIndex(first + 1).getX() < left) {
            first++;
        }
        int last = first;
        while (last + 1 < count && dataSet.getEntryForIndex(last).getX() <= right) {
            last++;
        }

        Path path = new Path();
        for (int i = first; i <= last; i++) {
            Entry entry = dataSet.getEntryForIndex(i);
            if (i == first) {
                path.moveTo(xToPx(entry.getX()), yToPx(entry.getY()));
            } else {
                path.lineTo(xToPx(entry.getX()), yToPx(entry.getY()));
            }
        }

        Drawable fill = dataSet.getFillDrawable();
        if (dataSet.isDrawFilledEnabled() && fill != null) {
            // The area between the line and the bottom edge shows the drawable.
            Path area = new Path(path);
            area.lineTo(xToPx(dataSet.getEntryForIndex(last).getX()), getHeight());
            area.lineTo(xToPx(dataSet.getEntryForIndex(first).getX()), getHeight());
            area.close();
            canvas.save();
            canvas.clipPath(area);
            fill.setBounds(0, 0, getWidth(), getHeight());
            fill.draw(canvas);
            canvas.restore();
        }

        linePaint.setColor(dataSet.getColor());
        linePaint.setStrokeWidth(dp(dataSet.getLineWidth()));
        canvas.drawPath(path, linePaint);

        if (dataSet.isDrawCirclesEnabled()) {
            float radius = dp(dataSet.getCircleRadius());
            for (int i = first; i <= last; i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                float px = xToPx(entry.getX());
                float py = yToPx(entry.getY());
                fillPaint.setColor(dataSet.getCircleColor());
                canvas.drawCircle(px, py, radius, fillPaint);
                if (dataSet.isDrawCircleHoleEnabled()) {
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, radius / 2, fillPaint);
                }
            }
        }
    }

    // A vertical line at the limit (none at width 0) and its label beside it, at the top or bottom.
    private void drawLimitLine(Canvas canvas, LimitLine limitLine) {
        float px = xToPx(limitLine.getLimit());
        if (limitLine.getLineWidth() > 0) {
            linePaint.setColor(limitLine.getLineColor());
            linePaint.setStrokeWidth(dp(limitLine.getLineWidth()));
            canvas.drawLine(px, 0, px, getHeight(), linePaint);
        }
        String label = limitLine.getLabel();
        if (TextUtils.isEmpty(label)) {
            return;
        }
        boolean onRight = limitLine.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
        float offset = dp(4);
        textPaint.setColor(limitLine.getTextColor());
        textPaint.setTextSize(dp(limitLine.getTextSize()));
        textPaint.setTextAlign(onRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(label, onRight ? px + offset : px - offset, offset - textPaint.ascent(), textPaint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
