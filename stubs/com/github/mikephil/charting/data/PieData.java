// Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data.PieData; the library is not served
// here): the one data set of a pie.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieData extends ChartData<IPieDataSet> {
    public PieData(IPieDataSet dataSet) {
        super();
        addDataSet(dataSet);
    }
}
