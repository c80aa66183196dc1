package com.garvivel.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import chartdata.UsageSummary;

import java.util.ArrayList;
import java.util.List;

import u0.c_2;

import y0.a_2;

public class TodayUsageHorizontalBarChart extends HorizontalBarChart {

    private UsageSummary usageSummary;
    private u0.b_2 usageBarSet;

    public TodayUsageHorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
        initData();
    }

    private void initData() {
        List<c_2> initialEntries = new ArrayList<>();
        // Placeholder bar: one entry at x 0 with two zero-length stack parts, so updateBars has a
        // two-part entry before any summary arrives.
        initialEntries.add(new c_2(0f, new float[] { 0f, 0f }));

        usageBarSet = new u0.b_2(initialEntries, "");
        List<a_2> barDataSets = new ArrayList<>();
        barDataSets.add(usageBarSet);
        u0.a_2 data = new u0.a_2(barDataSets);
        data.w(10f);
        data.y(9f);
        setData(data);
        setFitBars(true);
    }

    private void configureChart() {
        setDrawBarShadow(false);
        setDrawValueAboveBar(false);

        t0.c_2 description = new t0.c_2();
        description.m("");
        setDescription(description);

        setScaleEnabled(false);
        setDragEnabled(false);
        setTouchEnabled(false);
        setDrawGridBackground(false);

        t0.h_2 xAxis = getXAxis();
        xAxis.g(false);

        t0.a_2 rightAxis = getAxisRight();
        rightAxis.g(false);

        t0.i_2 leftAxis = getAxisLeft();
        leftAxis.H(false);
        leftAxis.I(false);
        leftAxis.J(false);
        leftAxis.G(0f);

        getLegend().g(false);

        U(0, 0, 0, 0);
    }

    private void updateBars() {
        if (usageSummary == null)
            return;

        int total = usageSummary.getTotal();
        int used = usageSummary.getUsed();

        // The value formatter tells the segments apart by comparing against grey, so purple must
        // never equal grey. Example: total 100, used 50 gives purple 49 and grey 51.
        int purple = used;
        if (total / 2 == purple)
            purple--;

        // With no total, or with usage over it, the axis is sized to used so the whole used part
        // fits.
        if (total == 0)
            getAxisLeft().F(used);
        else if (used > total) {
            getAxisLeft().F(used);
        }
        else {
            getAxisLeft().F(total);
            // Keep the used part within the summary's min/max ratio of the bar
            if (1f * used / total <= usageSummary.getMinRatio()) {
                purple = (int) (usageSummary.getMinRatio() * total);
            } else if (1f * used / total >= usageSummary.getMaxRatio() && 1f * used / total < 1) {
                purple = (int) (usageSummary.getMaxRatio() * total);
            }
        }

        int grey = total - purple;

        usageBarSet.w0(0).x(new float[] { purple, grey });
        usageBarSet.Q0(usageSummary.getValueTextColor());
        usageBarSet.O0(usageSummary.getStartColor(), usageSummary.getEndColor());
        usageBarSet.P0(usageSummary.getValueTypeface());
        usageBarSet.v(new v0.e_2() {
            @Override
            public String d(float value) {
                // The grey segment shows the total duration and the purple one shows used.
                if ((int) value == grey)
                    return usageSummary.formatDuration(total);
                else
                    return usageSummary.formatDuration(used);
            }
        });

        v();
        U(0, 0, 0, 0);
        invalidate();
        h(1500);
    }

    /**
     * Null is accepted; updateBars then returns early and the chart keeps its last bars.
     */
    public TodayUsageHorizontalBarChart setUsageSummary(UsageSummary usageSummary) {
        this.usageSummary = usageSummary;
        updateBars();
        return this;
    }
}
