/*
 * Configures a display-only pie chart drawn as a thin ring. Touch, description and legend are off,
 * and a transparent hole at 85 percent of the radius leaves only a band of slices around an empty
 * centre. Offsets are zeroed so the ring fills the view.
 */
package com.garvivel.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;

public class AppKidsUsagePieChart extends PieChart {
    public AppKidsUsagePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
    }

    private void configureChart() {
        setMinOffset(0f);
        setTouchEnabled(false);
        Description description = getDescription();
        description.setEnabled(false);
        setDrawHoleEnabled(true);
        setHoleColor(Color.TRANSPARENT);
        setHoleRadius(85f);
        setTransparentCircleColor(Color.TRANSPARENT);
        setTransparentCircleAlpha(0);
        setExtraOffsets(0f, 0f, 0f, 0f);
        getLegend().setEnabled(false);
    }
}
