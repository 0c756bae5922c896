/*
 * Base for a line-chart card: it holds a LineChart and a progress bar found in a parent view, and
 * appends points one at a time to the chart's first dataset. addChartPoint raises the left-axis
 * maximum when a new peak arrives, and asks for the chart to expand once enough entries exist. The
 * chart's height moves between collapsed and expanded dimension sizes through two value animators.
 * A pair of flags lets a request in one direction stop an animation running the other way: the
 * flag freezes that animation's height updates, then the height jumps to the target. sourceYValues
 * keeps every raw value, while the chart shows a subset chosen by subclasses.
 */
package com.taltanex.sportler.view.chart;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartItem {
	private static final String TAG = "ChartItem";

	private final String chartName;	
	/**
	 * Changed only by addChartPoint, setMaxYValue and reset. Because it starts at 0, the axis
	 * maximum is set only once a positive value arrives.
	 */
	private float maxYValue = 0;
	private final ProgressBar dataLoadProgressbar;
	private final int collapseHeight;
	private final int expandedHeight;
	/**
	 * Package-private so subclasses can keep the full value history that trimmed chart data is
	 * rebuilt from.
	 */
	final ArrayList<Float> sourceYValues;
	final LineChart lineChart;
	private final int CHART_ANIMATION_DURATION = 1000;
    /**
     * When true, the collapse animator keeps running but stops resizing the chart. Set by
     * animateChartExpand and cleared when a new collapse starts.
     */
    private boolean cancelAnimateCollapse = false;
    private boolean cancelAnimateExpand = false;

    private ValueAnimator chartCollapseAnimator;
    private ValueAnimator chartExpandAnimator;
	
	String getChartName() {
		return chartName;
	}

	/**
	 * setUpChart runs here, inside the superclass constructor, so a subclass's own field
	 * initializers have not run yet when it is called.
	 */
	ChartItem(String mChartName, View mParent) {
		
		this.chartName = mChartName;
		this.lineChart = mParent.findViewById(R.id.chart);
		this.dataLoadProgressbar = mParent.findViewById(R.id.load_progress);
		this.collapseHeight = lineChart.getResources().getDimensionPixelSize(R.dimen.chart_height_collapsed);
		this.expandedHeight = lineChart.getResources().getDimensionPixelSize(R.dimen.chart_height_expanded);
		// all source values, including those not shown in the chart
		this.sourceYValues = new ArrayList<>();
		
		setUpChart();
	}

	abstract void setUpChart();
	
	float getMaxYValue() {
		return maxYValue;
	}

	void setMaxYValue(float maxYValue) {
		this.maxYValue = maxYValue;
	}

	/**
	 * Data and dataset are created on first use. Each point's x value is the dataset's current
	 * entry count, so points get x values 0, 1, 2 and so on. Expansion is requested on every point
	 * once the count reaches the configured minimum, but animateChartExpand only starts a new
	 * animation while the chart is shorter than the expanded height.
	 */
	public void addChartPoint(float ychartValue) {

		if(lineChart != null) {

            LineData lineData = lineChart.getData();

			if (lineData == null) {
                lineData = new LineData();
				lineChart.setData(lineData);
			}

            ILineDataSet lineDataSet = lineData.getDataSetByIndex(0);

			if (lineDataSet == null) {
				lineDataSet = createLineDataSet(lineChart.getContext());

                lineData.addDataSet(lineDataSet);
			}

            lineData.addEntry(new Entry(lineDataSet.getEntryCount(), ychartValue), 0);
            lineData.notifyDataChanged();

            lineChart.notifyDataSetChanged();

			if (ychartValue > maxYValue) {
				maxYValue = ychartValue;
				// Leaves 5% headroom above the peak. Example: a new peak of 100 sets the axis
				// maximum to 105 and the granularity to 100.
				lineChart.getAxisLeft().setAxisMaxValue(maxYValue * 1.05f);
				lineChart.getAxisLeft().setGranularity(maxYValue);
			}

			if(lineData.getEntryCount() >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT) {
				animateChartExpand();
			}
		}
	}

	/**
	 * With a null context, the line and circles fall back to black and no gradient fill is set.
	 * The fill drawable is applied only above API level KitKat.
	 */
	public LineDataSet createLineDataSet(Context mContext) {

		LineDataSet chartDataSet = new LineDataSet(null, "");

		if(mContext != null) {
			int color = ContextCompat.getColor(mContext, R.color.chartLineColor);

			chartDataSet.setColor(color);
			chartDataSet.setCircleColor(color);
		} else {
			chartDataSet.setColor(Color.BLACK);
			chartDataSet.setCircleColor(Color.BLACK);
		}

		chartDataSet.setDrawCircles(true);
		chartDataSet.setCircleRadius(1f);
		chartDataSet.setDrawCircleHole(false);
		chartDataSet.setDrawHighlightIndicators(false);

        chartDataSet.setLineWidth(2f);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && mContext != null) {
			Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.chart_background);
			chartDataSet.setFillDrawable(drawable);
			chartDataSet.setDrawFilled(true);
		}

        chartDataSet.setDrawValues(false);

        return chartDataSet;
	}

	// static ------------------------------------------------------------------------------------

	public static List<Float> createTrimmedDataList(List<Float> completeDataList, ChartUpdateType chartUpdateType, float stepsize) {

		List<Float> trimmedDataList = new ArrayList<>();

		// only DISCARD is handled, other types give an empty list
		if (chartUpdateType == ChartUpdateType.DISCARD) {
			// stepsize must be greater than zero for the loop to end, and an empty list yields
			// nothing. Example: 10 values with stepsize 2.5 gives i = 0, 2.5, 5, 7.5, which
			// Math.round turns into indices 0, 3, 5, 8.
			for (float i = 0; i <= completeDataList.size() - 1; i = i + stepsize) {
                trimmedDataList.add(completeDataList.get(Math.round(i)));
            }
		}
		return trimmedDataList;
	}

	/**
	 * If a collapse is running, it is frozen through its flag, the height jumps straight to
	 * expanded, and the progress bar is hidden. Otherwise a new animation starts from the current
	 * measured height, cancelling any earlier expand, but only if the chart is shorter than the
	 * expanded height. The progress bar is hidden whether the animation ends or is cancelled.
	 */
	public void animateChartExpand() {
        if(chartCollapseAnimator != null && chartCollapseAnimator.isRunning()) {
            cancelAnimateCollapse = true;
            setChartHeight(expandedHeight);
            hideDataLoadProgress();
        } else {
            if (lineChart != null && expandedHeight > lineChart.getMeasuredHeight()) {
                if (chartExpandAnimator != null) {
                    chartExpandAnimator.cancel();
                }
                chartExpandAnimator = ValueAnimator.ofInt(lineChart.getMeasuredHeight(), expandedHeight);
                chartExpandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if(!cancelAnimateExpand) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            setChartHeight(val);
                        }
                    }
                });
                chartExpandAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        hideDataLoadProgress();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        hideDataLoadProgress();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                chartExpandAnimator.setDuration(CHART_ANIMATION_DURATION);
                chartExpandAnimator.start();
                cancelAnimateExpand = false;
            }
        }
	}

    /**
     * The progress bar is hidden first, whatever branch follows. If an expand is running, it is
     * frozen and the height jumps to collapsed; otherwise the collapse animates only while the
     * chart is taller than the collapsed height.
     */
    private void animateCollapseChart() {
        hideDataLoadProgress();
        if(chartExpandAnimator != null && chartExpandAnimator.isRunning()) {
            cancelAnimateExpand = true;
            setChartHeight(collapseHeight);
        } else {
            if (lineChart != null && collapseHeight < lineChart.getMeasuredHeight()) {
                chartCollapseAnimator = ValueAnimator.ofInt(lineChart.getMeasuredHeight(), collapseHeight);
                chartCollapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (!cancelAnimateCollapse) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            setChartHeight(val);
                        }
                    }
                });
                chartCollapseAnimator.setDuration(CHART_ANIMATION_DURATION);
                chartCollapseAnimator.start();
                cancelAnimateCollapse = false;
            }
        }
    }

	/**
	 * Sets the collapsed height at once, without touching the animators or their cancel flags.
	 */
	public void collapseChart() {
        setChartHeight(collapseHeight);
	}

    /**
     * The cast requires the chart's parent to be a RelativeLayout. Reassigning the layout params
     * triggers a new layout pass with the new height.
     */
    private void setChartHeight(int height) {
        if(lineChart != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lineChart.getLayoutParams();
            layoutParams.height = height;
            lineChart.setLayoutParams(layoutParams);
        }
    }

	public void showDataLoadProgress(){
		dataLoadProgressbar.setVisibility(View.VISIBLE);
	}

	public void hideDataLoadProgress(){
		dataLoadProgressbar.setVisibility(View.GONE);
	}

	public void onDestroy() {
		if(lineChart != null) {
			lineChart.clear();
		}
	}

	/**
	 * Clears the raw values, the peak and the chart data, then animates the collapse, which also
	 * hides the progress bar.
	 */
	public void reset() {
		if(sourceYValues != null) {
			sourceYValues.clear();
		}

		maxYValue = 0;

		if(lineChart != null) {
			lineChart.clear();
		}

		animateCollapseChart();
	}
}
