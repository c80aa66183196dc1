package com.garvivel.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.PieChart;

public class AppKidsUsagePieChart extends PieChart {
    public AppKidsUsagePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
    }

    private void configureChart() {
        setMinOffset(0f);
        setTouchEnabled(false);
        t0.c_2 description = getDescription();
        description.g(false);
        setDrawHoleEnabled(true);
        setHoleColor(Color.TRANSPARENT);
        // Hole covers 85% of the radius, leaving a thin ring; the hole and its surrounding circle
        // are both transparent so the background shows through.
        setHoleRadius(85f);
        setTransparentCircleColor(Color.TRANSPARENT);
        setTransparentCircleAlpha(0);
        w(0f, 0f, 0f, 0f);
        getLegend().g(false);
    }
}
