// Stand-in for MPAndroidChart's IDataSet (com.github.mikephil.charting.interfaces.datasets.IDataSet; the library
// is not served here): what a chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    /** The entry whose x is closest to xValue; among entries with that x, the one whose y is closest to closestToY. */
    T getEntryForXValue(float xValue, float closestToY);

    /** Works out the minimum and maximum again from the entries. */
    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    /** Colours are used in turn: index i takes colour i modulo their number. */
    int getColor(int index);

    YAxis.AxisDependency getAxisDependency();

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    void setHighlightEnabled(boolean enabled);

    boolean isHighlightEnabled();

    void setValueFormatter(ValueFormatter formatter);

    /** The formatter set, or a plain number formatter. */
    ValueFormatter getValueFormatter();

    void setValueTextSize(float sizeDp);

    float getValueTextSize();

    int getValueTextColor();

    Typeface getValueTypeface();
}
