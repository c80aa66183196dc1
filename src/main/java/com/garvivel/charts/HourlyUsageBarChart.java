package com.garvivel.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

import chartdata.ChartStyle;

import java.util.ArrayList;
import java.util.List;

import t0.h_2;
import t0.i_2;

import u0.b_2;
import u0.c_2;

import v0.e_2;

public class HourlyUsageBarChart extends BarChart {

    private ChartStyle usageData;

    public HourlyUsageBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
    }

    /**
     * Only called after usageData is checked non-null. Twelve intervals are placed at x 0.5
     * through 11.5, which the x-axis formatter relies on for labels.
     */
    private u0.a_2 buildBarData() {
        List<c_2> intervalValues = new ArrayList<>();
        for (int interval = 0; interval < 12; interval++) {
            intervalValues.add(new c_2(interval + 0.5f, usageData.getUsage(interval)));
        }
        b_2 set     = new b_2(intervalValues, "");
        set.M0(usageData.getBarColor());
        set.d1(0);
        set.L0(i_2.a_2.LEFT);
        List<y0.a_2> barDataSets = new ArrayList<>();
        barDataSets.add(set);
        u0.a_2 data = new u0.a_2(barDataSets);
        data.u(false);
        data.y(0.9f);
        return data;
    }

    private void configureChart() {
        setMinOffset(0f);

        setExtraLeftOffset(4);
        setExtraRightOffset(8);
        setExtraTopOffset(8);
        setExtraBottomOffset(12);

        setDrawBarShadow(false);

        t0.c_2 description = new t0.c_2();
        description.m("");
        setDescription(description);

        setScaleEnabled(false);
        setDragEnabled(false);

        getLegend().g(false);

        setDrawGridBackground(false);

        t0.a_2 rightAxis = getAxisRight();
        rightAxis.g(false);
    }

    private void configureXAxis() {
        h_2 xAxis = getXAxis();
        xAxis.U(h_2.a_2.BOTTOM);
        xAxis.i(usageData.getAxisTextColor());
        xAxis.h(usageData.getAxisTypeface());
        xAxis.L(usageData.getAxisColor());
        xAxis.I(false);
        xAxis.K(0.5f);
        xAxis.M(25);
        xAxis.G(0f);
        xAxis.F(12f);

        // Bars are centred at x.5; only those positions get a label.

        xAxis.Q(new e_2() {
            @Override
            public String a(float value, t0.a_2 axis) {
                // The cast truncates, so a label at 3.5 reads interval 3.
                if (value % 1 != 0)
                    return usageData.getHourLabel((int) value);
                else
                    return "";
            }
        });
    }

    private void configureLeftAxis() {
        i_2 leftAxis = getAxisLeft();
        leftAxis.E(usageData.getAxisColor());
        leftAxis.J(false);
        leftAxis.H(false);
        leftAxis.K(1800f);
        leftAxis.G(0f);
        leftAxis.F(2 * 60 * 60f);
    }

    /**
     * A null value is stored and nothing else changes, so the chart keeps its previous bars and
     * axes. Axes are configured after the data is set. Returns this for chaining.
     */
    public HourlyUsageBarChart setUsageData(ChartStyle usageData) {
        this.usageData = usageData;
        if (this.usageData == null)
            return this;
        setData(buildBarData());
        configureXAxis();
        configureLeftAxis();
        return this;
    }

    /**
     * Builds the bars again from usageData, whose values are read anew. Does nothing before
     * usageData is set.
     */
    public void reset() {
        if (this.usageData == null)
            return;
        setData(buildBarData());
    }

    /**
     * Grows the bars from the axis over durationMillis.
     */
    public void animate(int durationMillis) {
        animateY(durationMillis);
    }
}
