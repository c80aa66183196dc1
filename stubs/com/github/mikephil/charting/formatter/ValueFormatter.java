// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter.ValueFormatter; the library
// is not served here): turns a value into the text drawn for it, on an axis or on the data.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.util.Locale;

public abstract class ValueFormatter {
    /** Used where none was set. */
    public static final ValueFormatter PLAIN = new ValueFormatter() {
    };

    /** Whole values without decimals, others with one. */
    public String getFormattedValue(float value) {
        if (value == (long) value) return Long.toString((long) value);
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
