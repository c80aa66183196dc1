// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components.XAxis; the library is not served
// here): the axis of the entries' x values.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /** Which side of the chart the labels go on (left/right in a horizontal bar chart). */
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
