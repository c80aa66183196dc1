// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data.LineData; the library is not served
// here).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineData extends ChartData<ILineDataSet> {
    public LineData() {
        super();
    }
}
