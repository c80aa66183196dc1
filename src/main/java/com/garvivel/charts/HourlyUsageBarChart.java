package com.garvivel.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import chartdata.ChartStyle;

import java.util.ArrayList;
import java.util.List;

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
    private BarData buildBarData() {
        List<BarEntry> intervalValues = new ArrayList<>();
        for (int interval = 0; interval < 12; interval++) {
            intervalValues.add(new BarEntry(interval + 0.5f, usageData.getUsage(interval)));
        }
        BarDataSet set     = new BarDataSet(intervalValues, "");
        set.setColor(usageData.getBarColor());
        set.setHighLightAlpha(0);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        List<IBarDataSet> barDataSets = new ArrayList<>();
        barDataSets.add(set);
        BarData data = new BarData(barDataSets);
        data.setDrawValues(false);
        data.setBarWidth(0.9f);
        return data;
    }

    private void configureChart() {
        setMinOffset(0f);

        setExtraLeftOffset(4);
        setExtraRightOffset(8);
        setExtraTopOffset(8);
        setExtraBottomOffset(12);

        setDrawBarShadow(false);

        Description description = new Description();
        description.setText("");
        setDescription(description);

        setScaleEnabled(false);
        setDragEnabled(false);

        getLegend().setEnabled(false);

        setDrawGridBackground(false);

        AxisBase rightAxis = getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void configureXAxis() {
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(usageData.getAxisTextColor());
        xAxis.setTypeface(usageData.getAxisTypeface());
        xAxis.setAxisLineColor(usageData.getAxisColor());
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(0.5f);
        xAxis.setLabelCount(25);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(12f);

        // Bars are centred at x.5; only those positions get a label.

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The cast truncates, so a label at 3.5 reads interval 3.
                if (value % 1 != 0)
                    return usageData.getHourLabel((int) value);
                else
                    return "";
            }
        });
    }

    private void configureLeftAxis() {
        YAxis leftAxis = getAxisLeft();
        leftAxis.setGridColor(usageData.getAxisColor());
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setGranularity(1800f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(2 * 60 * 60f);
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
}
