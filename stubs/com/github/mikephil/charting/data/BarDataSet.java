// Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data.BarDataSet; the library is not
// served here): bar entries with the highlight and gradient settings of their bars.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private int highLightColor = Color.BLACK;
    private int highLightAlpha = 120;
    private boolean gradient;
    private int gradientStart, gradientEnd;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    /** 0 (none) to 255 (opaque): how strongly a highlighted bar is covered with the highlight colour. */
    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    @Override
    public int getHighLightAlpha() {
        return highLightAlpha;
    }

    public void setGradientColor(int startColor, int endColor) {
        gradient = true;
        gradientStart = startColor;
        gradientEnd = endColor;
    }

    @Override
    public boolean isGradientEnabled() {
        return gradient;
    }

    @Override
    public int getGradientStartColor() {
        return gradientStart;
    }

    @Override
    public int getGradientEndColor() {
        return gradientEnd;
    }
}
