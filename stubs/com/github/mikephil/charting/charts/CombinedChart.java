// Stand-in for MPAndroidChart's CombinedChart (com.github.mikephil.charting.charts.CombinedChart; the library is not
// served here): draws bar data and line data in one chart, in the draw order set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    /** The kinds of data a combined chart draws; later ones are drawn over earlier ones. */
    public enum DrawOrder {
        BAR,
        LINE
    }

    private DrawOrder[] drawOrder = { DrawOrder.BAR, DrawOrder.LINE };
    private boolean drawBarShadow;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawOrder(DrawOrder[] order) {
        drawOrder = order;
    }

    /** Draws a grey bar over the whole value range behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public BarData getBarData() {
        return data != null ? data.getBarData() : null;
    }

    public LineData getLineData() {
        return data != null ? data.getLineData() : null;
    }

    @Override
    protected float xPadding() {
        return getBarData() != null ? 0.5f : 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (DrawOrder kind : drawOrder) {
            if (kind == DrawOrder.BAR && getBarData() != null) drawBars(canvas, getBarData(), drawBarShadow, true);
            if (kind == DrawOrder.LINE && getLineData() != null) drawLines(canvas, getLineData());
        }
    }
}
