/*
 * Plots seven days from a ChartDataSource as stacked bars of usage against a daily limit, with an
 * optional line of per-day values drawn on top. setWeeklyUsage stores the source and, when it is
 * not null, rebuilds the combined data, styles both axes and installs a selection listener. While
 * the bars and the line are built, the largest plotted value is recorded in maxValue, and
 * configureLeftAxis reads it to pick a rounded axis maximum, so the data is built before the axes.
 * Selecting a value reports its day to the ChartListener and marks that day with a one-point set
 * on the line.
 */
package com.garvivel.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import chartdata.ChartDataSource;
import chartdata.ChartListener;

import java.util.ArrayList;
import java.util.List;

public class WeeklyUsageCombinedChart extends CombinedChart {

    /**
     * Null until setWeeklyUsage gets a source; the builders, axis setup, formatters and marker
     * setup read it without checking.
     */
    private ChartDataSource weeklyUsage;

    /**
     * The largest bar or line value found while building, and whether it came from the bars;
     * configureLeftAxis reads both to size the y axis.
     */
    private int maxValue = 0;
    private boolean maxFromBars = true;

    private ChartListener dayListener;
    /**
     * One-point line set marking the selected day, created on the first selection and reused
     * afterwards.
     */
    private LineDataSet selectedDaySet;

    public WeeklyUsageCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureChart();
    }

    private BarData buildBarData() {
        List<BarEntry> barEntries = new ArrayList<>();
        List<Integer> colors =  new ArrayList<>();
        final int colorPrimary   = weeklyUsage.getBarColor();
        final int colorOver      = weeklyUsage.getLimitColor();

        for (int day = 0; day < 7; day++) {
            int dayLimit = weeklyUsage.getLimit(day);
            // The day limit is scaled by 60 before it is compared with usage; a day limit of 0
            // means a plain one-segment bar.
            int limit = dayLimit * 60;
            int usage = weeklyUsage.getUsage(day);

            if (dayLimit == 0) {
                barEntries.add(new BarEntry(day + 0.5f, usage));
                colors.add(colorPrimary);
            } else if (usage < limit) {
                // Below the limit the stack is usage plus the gap to the limit in the limit
                // colour, so usage 1800 against limit 3600 gives 1800 and 1800, and the bar top
                // marks the limit.
                barEntries.add(new BarEntry(day + 0.5f, new float[]{usage, limit - usage}));
                colors.add(colorPrimary);
                colors.add(colorOver);
            } else if (usage == limit) {
                // At exactly the limit, the top 240 of the bar takes the limit colour: usage 3600
                // gives 3360 and 240.
                barEntries.add(new BarEntry(day + 0.5f, new float[]{usage - 240, 240f}));
                colors.add(colorPrimary);
                colors.add(colorOver);
            } else {
                // Over the limit, a 240-high band in the limit colour is centred on the limit, and
                // the stack still sums to usage: usage 5000 with limit 3600 gives 3480, 240 and
                // 1280.
                barEntries.add(new BarEntry(day + 0.5f, new float[]{limit - 120, 240f, usage - limit - 120}));
                colors.add(colorPrimary);
                colors.add(colorOver);
                colors.add(colorPrimary);
            }

            // Limits count as well as usage, so a limit above every usage still fits under the
            // axis maximum.
            if (usage > maxValue) {
                maxValue = usage;
                maxFromBars = true;
            }
            if (limit > maxValue) {
                maxValue = limit;
                maxFromBars = true;
            }
        }
        BarDataSet set     = new BarDataSet(barEntries, "");
        set.setColors(colors);
        set.setHighLightColor(weeklyUsage.getHighlightColor());
        set.setHighLightAlpha(125);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        List<IBarDataSet> barDataSets = new ArrayList<>();
        barDataSets.add(set);
        BarData data = new BarData(barDataSets);
        data.setDrawValues(false);
        data.setBarWidth(0.9f);
        return data;
    }

    private LineData buildLineData() {
        List<Entry> entries = new ArrayList<>();
        int maxUsage = 0;

        for (int day = 0; day < 7; day++) {
            int usage = weeklyUsage.getLineValue(day);

            entries.add(new Entry(day + 0.5f, usage));

            // applyData builds the bars first, so maxFromBars turns false only when a line value
            // exceeds every usage and limit.
            if (usage > maxValue) {
                maxValue = usage;
                maxFromBars = false;
            }

            if (usage > maxUsage)
                maxUsage = usage;
        }

        LineDataSet lineDataSet = new LineDataSet(entries, "");
        lineDataSet.setColor(weeklyUsage.getLineColor());
        lineDataSet.setLineWidth(1.5f);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData combinedLineData = new LineData();

        // When all line values are 0 the line data stays empty; the selection listener checks for
        // that before reading the line.
        if (maxUsage != 0)
            combinedLineData.addDataSet(lineDataSet);

        combinedLineData.setHighlightEnabled(false);

        return combinedLineData;
    }

    private int roundUpToHour(int value) {
        // Rounds up to a multiple of 3600: 3601 gives 7200, and 3600 stays 3600.
        int hours = (int) Math.ceil(value/3600.0);
        return hours * 60 * 60;
    }

    private int roundUpToMinute(int value) {
        int minutes = (int) Math.ceil(value/60.0);
        return minutes * 60;
    }

    private void configureChart() {
        // Bars are drawn first, so the line and the selection marker appear on top of them.
        setDrawOrder(new DrawOrder[] {DrawOrder.BAR, DrawOrder.LINE});

        setDrawBarShadow(false);

        Description description = new Description();
        description.setText("");
        setDescription(description);

        setMaxHighlightDistance(500);

        setScaleEnabled(false);
        setDragEnabled(false);

        setDrawGridBackground(false);

        getLegend().setEnabled(false);

        AxisBase rightAxis = getAxisRight();
        rightAxis.setEnabled(false);

        setExtraBottomOffset(15);
    }

    private void applyData() {
         CombinedData combinedData = new CombinedData();
         combinedData.setData(buildBarData());
         combinedData.setData(buildLineData());
         setData(combinedData);
         animateXY(1500, 1500);
    }

    private void refreshChart() {
        if (weeklyUsage == null)
            return;
        applyData();
        configureXAxis();
        configureLeftAxis();

        // A new listener replaces the old one on every refresh; it reads dayListener and
        // selectedDaySet when it runs, so both can change after setup.
        setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight h) {
                if (dayListener != null)
                    dayListener.onDaySelected((int)(entry.getX() - 0.5));

                // The old marker is removed first so the usage line stays at index 0 of the line
                // data for the lookup below.
                if (getLineData().getDataSets().contains(selectedDaySet))
                    getLineData().removeDataSet(selectedDaySet);

                // When the line exists, the marker takes the line's entry at the tapped x so it
                // sits on the line; otherwise it stays at the bar entry's height.
                if (!getLineData().getDataSets().isEmpty())
                    entry = ((ILineDataSet) getLineData().getDataSetByIndex(0)).getEntryForXValue(entry.getX(), 0f);
                setupSelectedDayDataSetWithEntry(entry);
                getLineData().addDataSet(selectedDaySet);
                getLineData().notifyDataChanged();
            }

            @Override
            public void onNothingSelected() {
                if (dayListener != null)
                    dayListener.onSelectionCleared();
                // Before the first selection there is no selection set to take out.
                if (selectedDaySet == null)
                    return;
                // The entries are cleared before removal, and the set object is kept for the next
                // selection to reuse.
                selectedDaySet.clear();
                getLineData().removeDataSet(selectedDaySet);
                getLineData().notifyDataChanged();
            }
        });
    }

    private void configureXAxis() {
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(weeklyUsage.getAxisTextColor());
        xAxis.setTypeface(weeklyUsage.getAxisTypeface());
        xAxis.setAxisLineColor(weeklyUsage.getAxisColor());
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(0.5f);
        xAxis.setLabelCount(14);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(7f);

        // Bars are centred at x.5; only those positions get a label.

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                if (value % 1 != 0)
                    return weeklyUsage.getDayLabel((int) value);
                else
                    return "";
            }
        });
    }

    private void configureLeftAxis() {
        YAxis leftAxis = getAxisLeft();
        leftAxis.setTypeface(weeklyUsage.getAxisTypeface());
        leftAxis.setGridColor(weeklyUsage.getAxisColor());
        leftAxis.setAxisLineColor(weeklyUsage.getAxisColor());
        leftAxis.setTextColor(weeklyUsage.getAxisTextColor());
        leftAxis.setLabelCount(9, true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setGranularity(60f);
        leftAxis.setAxisMinimum(0f);
        if (maxValue != 0) {

            // A maximum that came from the line gets 15% headroom: a line peak of 1000 gives 1150,
            // which roundAxisMax turns into 1200.
            float maxPadding = maxFromBars ? 1.0f : 1.15f;
            float newMax = maxValue * maxPadding;

            // A maximum between 1800 and 3600 whose padded value stays below 3600 gets an axis of
            // exactly 3600; bars peaking at 2400 give 3600.
            if (maxValue > 30*60 && maxValue < 60*60 && newMax < 60*60)
                leftAxis.setAxisMaximum(roundAxisMax(3600));
            else
                leftAxis.setAxisMaximum(roundAxisMax((int) newMax));

            if (maxValue < 4*60)
                leftAxis.setLabelCount(5, true);
        }
        else
            leftAxis.setAxisMaximum(60*60*4f);

        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                if (value == 0)
                    return "";
                else
                    return weeklyUsage.formatAxisValue((int) value);
            }
        });
    }

    // Rounds up to whole hours (or minutes below an hour) so that half the maximum is also whole.
    private int roundAxisMax(int value) {
        if (value > 3600) {
            int max = roundUpToHour(value);
            // A miss retries from one above, which rounds up to the next multiple: 7300 gives
            // 10800, whose half 5400 is not whole, and then 14400.
            if (max/2 % 3600 == 0) return max;
            return roundAxisMax(max + 1);
        }
        int max = roundUpToMinute(value);
        // Up to 3600 the minute rule applies, with 60 accepted as it is: 1000 gives 1020, whose
        // half 510 fails, so the retry gives 1080.
        if (max == 60 || max/2 % 60 == 0) return max;
        return roundAxisMax(max + 1);
    }

    private void setupSelectedDayDataSetWithEntry(Entry entry) {
        // The first selection creates and styles the set; later ones only swap its single entry
        // and keep the styling.
        if (selectedDaySet == null) {
            List<Entry> entries = new ArrayList<>();
            entries.add(entry);
            selectedDaySet = new LineDataSet(entries, "");
            selectedDaySet.setCircleColor(weeklyUsage.getLineColor());

            selectedDaySet.setCircleRadius(5);
            selectedDaySet.setLineWidth(2);
            selectedDaySet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            selectedDaySet.setDrawValues(false);
            selectedDaySet.setAxisDependency(YAxis.AxisDependency.LEFT);
            selectedDaySet.setHighlightEnabled(false);
        } else {
            selectedDaySet.clear();
            selectedDaySet.addEntry(entry);
        }
    }

    /**
     * Accepts null as well: refreshChart then returns early and the old data stays, but
     * notifyDataSetChanged still runs.
     */
    public WeeklyUsageCombinedChart setWeeklyUsage(ChartDataSource weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
        refreshChart();
        notifyDataSetChanged();
        return this;
    }

    public WeeklyUsageCombinedChart setDayListener(ChartListener dayListener) {
        this.dayListener = dayListener;
        return this;
    }
}
