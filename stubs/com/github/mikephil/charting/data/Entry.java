// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry; the library is not served here):
// one point of a data set, an x value and a y value.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    protected void setY(float y) {
        this.y = y;
    }
}
