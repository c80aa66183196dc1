/*
 * Shows one horizontal stacked bar from a UsageSummary, split into a used part and a grey
 * remainder of the total. The constructor creates a placeholder entry of two zero segments once.
 * setUsageSummary then rewrites that entry's values, colours and labels in place and animates the
 * redraw. The drawn used segment is held within the summary's minimum and maximum ratios of the
 * total, while its label still shows the real used amount.
 */
package com.garvivel.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import chartdata.UsageSummary;

import java.util.ArrayList;
import java.util.List;

public class TodayUsageHorizontalBarChart extends HorizontalBarChart {

    private UsageSummary usageSummary;
    /**
     * Holds the single stacked entry made in initData; updateBars changes it through
     * getEntryForIndex(0), so it must keep that entry.
     */
    private BarDataSet usageBarSet;

    public TodayUsageHorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
        initData();
    }

    private void initData() {
        List<BarEntry> initialEntries = new ArrayList<>();
        initialEntries.add(new BarEntry(0f, new float[] { 0f, 0f }));

        usageBarSet = new BarDataSet(initialEntries, "");
        List<IBarDataSet> barDataSets = new ArrayList<>();
        barDataSets.add(usageBarSet);
        BarData data = new BarData(barDataSets);
        data.setValueTextSize(10f);
        // setFitBars widens the x range by half a bar on each side, so the single bar at x 0 spans
        // the chart's full height.
        data.setBarWidth(9f);
        setData(data);
        setFitBars(true);
    }

    private void configureChart() {
        setDrawBarShadow(false);
        setDrawValueAboveBar(false);

        Description description = new Description();
        description.setText("");
        setDescription(description);

        setScaleEnabled(false);
        setDragEnabled(false);
        setTouchEnabled(false);
        setDrawGridBackground(false);

        XAxis xAxis = getXAxis();
        xAxis.setEnabled(false);

        AxisBase rightAxis = getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setAxisMinimum(0f);

        getLegend().setEnabled(false);

        setViewPortOffsets(0, 0, 0, 0);
    }

    private void updateBars() {
        if (usageSummary == null)
            return;

        int total = usageSummary.getTotal();
        int used = usageSummary.getUsed();

        int purple = used;
        // The formatter below tells the segments apart by comparing with grey, so purple and grey
        // must differ: total 7200 with used 3600 gives purple 3599 and grey 3601.
        if (total / 2 == purple)
            purple--;

        // With no total, or with usage past it, the axis ends at used, so the bar reaches the far
        // edge.
        if (total == 0)
            getAxisLeft().setAxisMaximum(used);
        else if (used > total) {
            getAxisLeft().setAxisMaximum(used);
        }
        else {
            getAxisLeft().setAxisMaximum(total);
            // Keep the used part within the summary's min/max ratio of the bar
            if (1f * used / total <= usageSummary.getMinRatio()) {
                purple = (int) (usageSummary.getMinRatio() * total);
            } else if (1f * used / total >= usageSummary.getMaxRatio() && 1f * used / total < 1) {
                purple = (int) (usageSummary.getMaxRatio() * total);
            }
        }

        // Past the total, or with no total, the bar is all used part: the grey part is empty.
        int grey = Math.max(total - purple, 0);

        usageBarSet.getEntryForIndex(0).setVals(new float[] { purple, grey });
        usageBarSet.setValueTextColor(usageSummary.getValueTextColor());
        usageBarSet.setGradientColor(usageSummary.getStartColor(), usageSummary.getEndColor());
        usageBarSet.setValueTypeface(usageSummary.getValueTypeface());
        usageBarSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Runs once per segment value: a value equal to grey labels the grey part with the
                // total, blank when grey is 0; any other value shows the real used figure rather
                // than the clamped purple.
                if ((int) value == grey)
                    return grey == 0 ? "" : usageSummary.formatDuration(total);
                else
                    return usageSummary.formatDuration(used);
            }
        });

        notifyDataSetChanged();
        // Zero offsets are applied again after the data change, before the redraw and a 1500 ms
        // vertical animation.
        setViewPortOffsets(0, 0, 0, 0);
        invalidate();
        animateY(1500);
    }

    public TodayUsageHorizontalBarChart setUsageSummary(UsageSummary usageSummary) {
        this.usageSummary = usageSummary;
        updateBars();
        return this;
    }
}
