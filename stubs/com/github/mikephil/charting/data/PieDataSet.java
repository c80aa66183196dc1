// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data.PieDataSet; the library is not
// served here): the slices of a pie, one colour each in turn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {
    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }
}
