package com.garvivel.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;

import chartdata.ChartDataSource;
import chartdata.ChartListener;

import java.util.ArrayList;
import java.util.List;

import t0.h_2;
import t0.i_2;

import u0.b_2;
import u0.c_2;
import u0.k_2;
import u0.m_2;
import u0.n_2;
import u0.o_2;

import y0.e_2;

public class WeeklyUsageCombinedChart extends CombinedChart {

    private ChartDataSource weeklyUsage;

    /**
     * Largest value seen in bars, limits and the line. It is kept across calls to setWeeklyUsage
     * and only ever raised. maxFromBars records which source set it, which decides axis headroom.
     */
    private int maxValue = 0;
    private boolean maxFromBars = true;

    private ChartListener dayListener;
    private o_2 selectedDaySet;

    public WeeklyUsageCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
    }

    private u0.a_2 buildBarData() {
        List<c_2> barEntries = new ArrayList<>();
        // One colour per stack segment, in segment order, so each branch below adds exactly as
        // many colours as its entry has values.
        List<Integer> colors =  new ArrayList<>();
        final int colorPrimary   = weeklyUsage.getBarColor();
        final int colorOver      = weeklyUsage.getLimitColor();

        for (int day = 0; day < 7; day++) {
            int dayLimit = weeklyUsage.getLimit(day);
            // dayLimit is scaled by 60 before it is compared with usage.
            int limit = dayLimit * 60;
            int usage = weeklyUsage.getUsage(day);

            // No limit draws a plain bar. Under the limit, the bar runs up to the limit, with the
            // unused part in the limit colour.
            if (dayLimit == 0) {
                barEntries.add(new c_2(day + 0.5f, usage));
                colors.add(colorPrimary);
            } else if (usage < limit) {
                barEntries.add(new c_2(day + 0.5f, new float[]{usage, limit - usage}));
                colors.add(colorPrimary);
                colors.add(colorOver);
            } else if (usage == limit) {
                // At the limit, the last 240 of usage is drawn in the limit colour. Example: usage
                // 3600 gives 3360 + 240.
                barEntries.add(new c_2(day + 0.5f, new float[]{usage - 240, 240f}));
                colors.add(colorPrimary);
                colors.add(colorOver);
            } else {
                // Over the limit, a 240-wide band is centred on the limit. Example: limit 3600,
                // usage 5000 gives 3480, 240, 1280, which adds up to 5000.
                barEntries.add(new c_2(day + 0.5f, new float[]{limit - 120, 240f, usage - limit - 120}));
                colors.add(colorPrimary);
                colors.add(colorOver);
                colors.add(colorPrimary);
            }

            if (usage > maxValue) {
                maxValue = usage;
                maxFromBars = true;
            }
            if (limit > maxValue) {
                maxValue = limit;
                maxFromBars = true;
            }
        }
        b_2 set     = new b_2(barEntries, "");
        set.N0(colors);
        set.Z0(weeklyUsage.getHighlightColor());
        set.d1(125);
        set.L0(i_2.a_2.LEFT);
        List<y0.a_2> barDataSets = new ArrayList<>();
        barDataSets.add(set);
        u0.a_2 data = new u0.a_2(barDataSets);
        data.u(false);
        data.y(0.9f);
        return data;
    }

    private n_2 buildLineData() {
        List<m_2> entries = new ArrayList<>();
        int maxUsage = 0;

        // If every line value is 0 or less, no line set is added, and the selection handler's
        // isEmpty check then falls back to the bar entry.
        for (int day = 0; day < 7; day++) {
            int usage = weeklyUsage.getLineValue(day);

            entries.add(new m_2(day + 0.5f, usage));

            if (usage > maxValue) {
                maxValue = usage;
                // A line peak gets extra axis headroom; see the padding in configureLeftAxis.
                maxFromBars = false;
            }

            if (usage > maxUsage)
                maxUsage = usage;
        }

        o_2 lineDataSet = new o_2(entries, "");
        lineDataSet.M0(weeklyUsage.getLineColor());
        lineDataSet.a1(1.5f);
        lineDataSet.f1(o_2.a_2.CUBIC_BEZIER);
        lineDataSet.l0(false);
        lineDataSet.e1(false);
        lineDataSet.L0(i_2.a_2.LEFT);

        n_2 combinedLineData = new n_2();

        if (maxUsage != 0)
            combinedLineData.a(lineDataSet);

        combinedLineData.v(false);

        return combinedLineData;
    }

    private int roundUpToHour(int value) {
        int hours = (int) Math.ceil(value/3600.0);
        return hours * 60 * 60;
    }

    private int roundUpToMinute(int value) {
        int hours = (int) Math.ceil(value/60.0);
        return hours * 60;
    }

    private void configureChart() {
        // Bars are drawn first so the line, and the selected-day marker, sit on top.
        setDrawOrder(new DrawOrder[] {DrawOrder.BAR, DrawOrder.LINE});

        setDrawBarShadow(false);

        t0.c_2 description = new t0.c_2();
        description.m("");
        setDescription(description);

        setMaxHighlightDistance(500);

        setScaleEnabled(false);
        setDragEnabled(false);

        setDrawGridBackground(false);

        getLegend().g(false);

        t0.a_2 rightAxis = getAxisRight();
        rightAxis.g(false);

        setExtraBottomOffset(15);
    }

    private void applyData() {
         k_2 combinedData = new k_2();
         // Bars must be built before the line, because the line only takes over maxValue when
         // strictly higher than every bar and limit.
         combinedData.F(buildBarData());
         combinedData.G(buildLineData());
         setData(combinedData);
         g(1500, 1500);
    }

    private void refreshChart() {
        if (weeklyUsage == null)
            return;
        applyData();
        configureXAxis();
        configureLeftAxis();

        setOnChartValueSelectedListener(new z0.d_2() {
            @Override
            public void b(m_2 entry, w0.d_2 h) {
                // Entries sit at day + 0.5, so removing 0.5 gives the day index: 3.5 becomes 3.
                if (dayListener != null)
                    dayListener.onDaySelected((int)(entry.h() - 0.5));

                // The selection set is held in the line data at most once; it is taken out before
                // being added again below.
                if (getLineData().g().contains(selectedDaySet))
                    getLineData().t(selectedDaySet);

                // When a line is drawn, the entry is swapped for the one from the first line set
                // at the same x, so the marker sits on the line.
                if (!getLineData().g().isEmpty())
                    entry = ((e_2) getLineData().e(0)).E(entry.h(), 0f);
                setupSelectedDayDataSetWithEntry(entry);
                getLineData().a(selectedDaySet);
                getLineData().s();
            }

            @Override
            public void a() {
                if (dayListener != null)
                    dayListener.onSelectionCleared();
                selectedDaySet.V0();
                getLineData().t(selectedDaySet);
                getLineData().s();
            }
        });
    }

    private void configureXAxis() {
        h_2 xAxis = getXAxis();
        xAxis.U(h_2.a_2.BOTTOM);
        xAxis.i(weeklyUsage.getAxisTextColor());
        xAxis.h(weeklyUsage.getAxisTypeface());
        xAxis.L(weeklyUsage.getAxisColor());
        xAxis.I(false);
        xAxis.K(0.5f);
        xAxis.M(14);
        xAxis.G(0f);
        xAxis.F(7f);

        // Bars are centred at x.5; only those positions get a label.

        xAxis.Q(new v0.e_2() {
            @Override
            public String a(float value, t0.a_2 axis) {
                if (value % 1 != 0)
                    return weeklyUsage.getDayLabel((int) value);
                else
                    return "";
            }
        });
    }

    private void configureLeftAxis() {
        i_2 leftAxis = getAxisLeft();
        leftAxis.h(weeklyUsage.getAxisTypeface());
        leftAxis.E(weeklyUsage.getAxisColor());
        leftAxis.L(weeklyUsage.getAxisColor());
        leftAxis.i(weeklyUsage.getAxisTextColor());
        leftAxis.N(9, true);
        leftAxis.g0(t0.i_2.b_2.OUTSIDE_CHART);
        leftAxis.K(60f);
        leftAxis.G(0f);
        if (maxValue != 0) {

            // Line peaks get 15% headroom, since the curve can rise above its points.
            float maxPadding = maxFromBars ? 1.0f : 1.15f;
            float newMax = maxValue * maxPadding;

            // A maximum between 30*60 and 60*60 whose padded value stays under 3600 gets an axis
            // max of exactly 3600.
            if (maxValue > 30*60 && maxValue < 60*60 && newMax < 60*60)
                leftAxis.F(roundAxisMax(3600));
            else
                leftAxis.F(roundAxisMax((int) newMax));

            // For small maxima the 9 passed above is replaced by 5.
            if (maxValue < 4*60)
                leftAxis.N(5, true);
        }
        else
            leftAxis.F(60*60*4f);

        leftAxis.Q(new v0.e_2() {
            @Override
            public String a(float value, t0.a_2 axis) {
                if (value == 0)
                    return "";
                else
                    return weeklyUsage.formatAxisValue((int) value);
            }
        });
    }

    // Rounds up to whole hours (or minutes below an hour) so that half the maximum is also whole.
    private int roundAxisMax(int value) {
        // Examples: 5000 rounds to 7200. 7201 rounds to 10800, whose half is not whole, so it
        // becomes 14400. 170 rounds to 180, whose half is 90, so it becomes 240. Exactly 3600
        // takes the minute branch and stays 3600.
        if (value > 3600) {
            int max = roundUpToHour(value);
            if (max/2 % 3600 == 0) return max;
            return roundAxisMax(max + 1);
        }
        int max = roundUpToMinute(value);
        if (max == 60 || max/2 % 60 == 0) return max;
        return roundAxisMax(max + 1);
    }

    /**
     * The set is created and styled on the first selection only; later selections reuse it,
     * holding just the new entry.
     */
    private void setupSelectedDayDataSetWithEntry(m_2 entry) {
        if (selectedDaySet == null) {
            List<m_2> entries = new ArrayList<>();
            entries.add(entry);
            selectedDaySet = new o_2(entries, "");
            selectedDaySet.c1(weeklyUsage.getLineColor());

            selectedDaySet.d1(5);
            selectedDaySet.a1(2);
            selectedDaySet.f1(o_2.a_2.CUBIC_BEZIER);
            selectedDaySet.l0(false);
            selectedDaySet.L0(i_2.a_2.LEFT);
            selectedDaySet.d(false);
        } else {
            selectedDaySet.V0();
            selectedDaySet.R0(entry);
        }
    }

    /**
     * Null leaves the data and axes as they were.
     */
    public WeeklyUsageCombinedChart setWeeklyUsage(ChartDataSource weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
        refreshChart();
        v();
        return this;
    }

    public WeeklyUsageCombinedChart setDayListener(ChartListener dayListener) {
        this.dayListener = dayListener;
        return this;
    }
}
