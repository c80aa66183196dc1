// Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting.data.BarEntry; the library is not served
// here): a bar at x, either one value or a stack of values whose sum is the entry's y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private float[] vals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.vals = vals;
    }

    /** Replaces the stack; the entry's y becomes the new sum. */
    public void setVals(float[] vals) {
        this.vals = vals;
        setY(sum(vals));
    }

    /** The stack, or null for a plain bar. */
    public float[] getYVals() {
        return vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) sum += v;
        }
        return sum;
    }
}
