// Stand-in for MPAndroidChart's HorizontalBarChart (com.github.mikephil.charting.charts.HorizontalBarChart; the
// library is not served here): a bar chart turned on its side, x running upwards and values to the right.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
