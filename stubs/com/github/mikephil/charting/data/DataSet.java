// Stand-in for MPAndroidChart's DataSet (com.github.mikephil.charting.data.DataSet; the library is not served
// here): the entries of one data set, in the order given, with their minimum and maximum.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> extends BaseDataSet<T> {
    private final List<T> entries;
    private float xMin, xMax, yMin, yMax;

    protected DataSet(List<T> entries, String label) {
        super(label);
        this.entries = entries != null ? entries : new ArrayList<>();
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (T e : entries) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    /**
     * Scans every entry in turn, so the entries need not be sorted by x; MPAndroidChart uses a
     * binary search instead and expects the entries sorted by ascending x.
     */
    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T best = null;
        for (T e : entries) {
            if (best == null) {
                best = e;
                continue;
            }
            float dx = Math.abs(e.getX() - xValue), bestDx = Math.abs(best.getX() - xValue);
            if (dx < bestDx || (dx == bestDx && Math.abs(e.getY() - closestToY) < Math.abs(best.getY() - closestToY)))
                best = e;
        }
        return best;
    }

    public boolean addEntry(T entry) {
        entries.add(entry);
        calcMinMax();
        return true;
    }

    public void clear() {
        entries.clear();
        calcMinMax();
    }
}
