// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components.YAxis; the library is not served
// here): a value axis, left or right of the chart (top or bottom in a horizontal bar chart).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** Which of the chart's two value axes a data set's values are measured on. */
    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    /** Where the labels go; this stand-in draws them outside the chart area. */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private final AxisDependency side;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }
}
