// Stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting.interfaces.datasets.IBarDataSet; the
// library is not served here).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
    int getHighLightColor();

    int getHighLightAlpha();

    /** True once setGradientColor was called; bars are then filled from the start to the end colour. */
    boolean isGradientEnabled();

    int getGradientStartColor();

    int getGradientEndColor();
}
