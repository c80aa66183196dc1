// Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight.Highlight; the library is not
// served here): the entry a tap selected, by its values and the index of its data set.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Index in the chart data's data sets (for combined data: the bar sets, then the line sets). */
    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
