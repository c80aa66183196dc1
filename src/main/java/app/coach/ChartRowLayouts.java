/*
 * Supplies fixed row sequences for a chart list, each an ItemType array read in order from
 * position 0. Every call builds a new array, so a caller may change the one it gets without
 * affecting later calls. TimeManagementFragment.getSectionHeaderView gives index 0 the today
 * header, index 2 the weekly header and any other index the quota header. That lines up with the
 * sequences that begin header, TodayChart, header, ThisWeekChart.
 */
package app.coach;

import app.schedule.ui.ScheduleItemAdapter.ItemType;

/**
 * Utility functions to facilitate the display of a list of rows in the charts.
 */
public class ChartRowLayouts {

    /**
     * Eight rows. Headers sit at positions 0, 2 and 4, the today and week charts follow the first
     * two, and one plain eight-column row and one spinner row come before the footer.
     */
    public static ItemType[] getTodayAndWeekRows() {
        return new ItemType[]{
                ItemType.SectionHeader,
                ItemType.TodayChart,
                ItemType.SectionHeader,
                ItemType.ThisWeekChart,
                ItemType.SectionHeader,
                ItemType.EightColumns,
                ItemType.EightColumnsWithSpinners,
                ItemType.Footer
        };
    }

    /**
     * Twenty-three rows with no charts and no footer. A header, one eight-column row and a spinner
     * row come first. A second header at position 3 is followed by 19 eight-column rows.
     */
    public static ItemType[] getAppUsageRows() {
        return new ItemType[]{
                ItemType.SectionHeader,

                ItemType.EightColumns,
                ItemType.EightColumnsWithSpinners,

                ItemType.SectionHeader,

                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,

                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns
        };
    }

    /**
     * Four rows that end on a section header at position 3, so the list closes with a header and
     * has no footer.
     */
    public static ItemType[] getSpinnerRows() {
        return new ItemType[]{
                ItemType.SectionHeader,
                ItemType.EightColumns,
                ItemType.EightColumnsWithSpinners,
                ItemType.SectionHeader,
        };
    }

    /**
     * Five rows: the two chart sections from getTodayAndWeekRows with their headers at positions 0
     * and 2, then the footer, with no eight-column rows.
     */
    public static ItemType[] getSimpleChartRows() {
        return new ItemType[]{
                ItemType.SectionHeader,
                ItemType.TodayChart,
                ItemType.SectionHeader,
                ItemType.ThisWeekChart,
                ItemType.Footer
        };
    }

    /**
     * Thirty rows. Headers are at positions 0, 2, 4 and 7, and the 19 plain eight-column rows run
     * from position 8 to 26. The footer is the last row, at position 29.
     */
    public static ItemType[] getFullChartRows() {
        return new ItemType[]{
                ItemType.SectionHeader,

                ItemType.TodayChart,
                ItemType.SectionHeader,

                ItemType.ThisWeekChart,
                ItemType.SectionHeader,

                ItemType.EightColumns,
                ItemType.EightColumnsWithSpinners,
                ItemType.SectionHeader,

                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,

                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.Footer
        };
    }

    /**
     * Twenty rows: one header followed by 19 eight-column rows, with no charts, spinners or
     * footer.
     */
    public static ItemType[] getEightColumnRows() {
        return new ItemType[]{
                ItemType.SectionHeader,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,

                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
                ItemType.EightColumns,
        };
    }

}
