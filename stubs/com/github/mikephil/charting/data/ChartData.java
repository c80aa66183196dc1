// Stand-in for MPAndroidChart's ChartData (com.github.mikephil.charting.data.ChartData; the library is not served
// here): the data sets a chart shows, and settings applied to all of them at once.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    private final List<T> dataSets;

    protected ChartData() {
        this(new ArrayList<>());
    }

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<>();
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** The set at index, or null when there is none. */
    public T getDataSetByIndex(int index) {
        List<T> sets = getDataSets();
        return index >= 0 && index < sets.size() ? sets.get(index) : null;
    }

    public void addDataSet(T dataSet) {
        if (dataSet == null) return;
        dataSet.calcMinMax();
        dataSets.add(dataSet);
    }

    public boolean removeDataSet(T dataSet) {
        return dataSets.remove(dataSet);
    }

    /** Call after entries were changed in place: every set works out its minimum and maximum again. */
    public void notifyDataChanged() {
        for (T set : getDataSets()) set.calcMinMax();
    }

    public void setDrawValues(boolean enabled) {
        for (T set : getDataSets()) set.setDrawValues(enabled);
    }

    public void setHighlightEnabled(boolean enabled) {
        for (T set : getDataSets()) set.setHighlightEnabled(enabled);
    }

    /** In dp. */
    public void setValueTextSize(float sizeDp) {
        for (T set : getDataSets()) set.setValueTextSize(sizeDp);
    }
}
