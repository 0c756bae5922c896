/* Stand-in for MPAndroidChart (not served): a Y axis; only its maximum matters, it scales the chart's Y. */
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {

    public enum AxisDependency { LEFT, RIGHT }

    private Float axisMax;

    // The top of the Y scale, used even while the axis itself is disabled.
    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    // Null while no maximum was set: the chart then scales to the data.
    public Float getAxisMaxValue() {
        return axisMax;
    }

    // Spacing of axis labels; labels are never drawn here, the app disables both Y axes.
    public void setGranularity(float granularity) {
    }
}
