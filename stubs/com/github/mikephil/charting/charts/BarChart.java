// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts.BarChart; the library is not served
// here): draws bar data as rectangles, stacked where an entry has several values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws a grey bar over the whole value range behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** For plain bars: the value is written past the bar's end (true) or inside it. Stacks are labelled inside. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** Makes the x range end at the outer bars' edges instead of half a unit beyond their centres. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public BarData getBarData() {
        return data;
    }

    @Override
    protected float xPadding() {
        return fitBars && data != null ? data.getBarWidth() / 2f : 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        drawBars(canvas, data, drawBarShadow, drawValueAboveBar);
    }
}
