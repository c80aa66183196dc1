// Stand-in for MPAndroidChart's CombinedData (com.github.mikephil.charting.data.CombinedData; the library is not
// served here): bar data and line data shown in one chart. Its data sets are the bar sets, then the line sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private BarData barData;
    private LineData lineData;

    public CombinedData() {
        super();
    }

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }

    @Override
    public List<IDataSet<? extends Entry>> getDataSets() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        if (barData != null) sets.addAll(barData.getDataSets());
        if (lineData != null) sets.addAll(lineData.getDataSets());
        return sets;
    }

    /** Sets are added to or removed from the bar or line data, not here. */
    @Override
    public void addDataSet(IDataSet<? extends Entry> dataSet) {
        throw new UnsupportedOperationException("add the set to the bar or line data");
    }

    @Override
    public boolean removeDataSet(IDataSet<? extends Entry> dataSet) {
        throw new UnsupportedOperationException("remove the set from the bar or line data");
    }
}
