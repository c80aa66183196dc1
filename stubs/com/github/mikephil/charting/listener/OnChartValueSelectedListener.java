// Stand-in for MPAndroidChart's OnChartValueSelectedListener
// (com.github.mikephil.charting.listener.OnChartValueSelectedListener; the library is not served here).
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    /** A tap selected e. */
    void onValueSelected(Entry e, Highlight h);

    /** A tap cleared the selection. */
    void onNothingSelected();
}
