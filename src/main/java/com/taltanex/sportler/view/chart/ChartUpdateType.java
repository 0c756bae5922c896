/*
 * Ways createTrimmedDataList can thin a list of chart values.
 */
package com.taltanex.sportler.view.chart;

public enum ChartUpdateType {
    DISCARD,
    MEAN
}
