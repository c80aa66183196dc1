/*
 * Base list adapter for the schedule screen. It decides how many rows there are and which kind
 * each row is, and leaves building the views to a subclass. The row sequence comes from one of the
 * ChartRowLayouts arrays, chosen by platform, display mode, category inclusion and quota state.
 * getItemViewType turns a row's ItemType into its position in itemTypes, and getView turns that
 * index back before calling createItemView.
 */
package app.schedule.ui;

import app.coach.ChartRowLayouts;
import app.device.App;
import app.device.CategoryApp;
import app.device.Grouping;
import app.device.Platform;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ScheduleItemAdapter extends BaseAdapter {

    public enum ItemType {
        TodayChart, ThisWeekChart, SectionHeader, EightColumns, EightColumnsWithSpinners, Footer
    }

    public enum DisplayMode {
        Charts, Rules
    }


    private App app;
    private DisplayMode displayMode;

    /**
     * Holds every ItemType in declaration order, so indexOf returns the ordinal and
     * getViewTypeCount covers every value it can return.
     */
    private List<ItemType> itemTypes = new ArrayList<>(Arrays.asList(ItemType.values()));


    public ScheduleItemAdapter(DisplayMode displayMode, App app) {
        this.app = app;
        this.displayMode = displayMode;
    }

    @Override
    public int getCount() {
        // iOS and SMS apps always use the eight-column rows, and this check comes before the
        // display mode.
        if (app.getPlatform() == Platform.iOS || app.getPlatform() == Platform.SMS) {
            return ChartRowLayouts.getEightColumnRows().length;
        } else if (displayMode == DisplayMode.Rules
                || (app instanceof CategoryApp && ((CategoryApp) app).isIncluded())) {
            // The branch order here has to match getItemViewType, so that each counted position
            // indexes the array that method reads.
            return app.isTimeRangesEnabled() ?
                    ChartRowLayouts.getAppUsageRows().length : ChartRowLayouts.getSpinnerRows().length;
        } else {
            int size = (app.getQuotaDays() > 0 && app.isQuotaEnabled()) ?
                    ChartRowLayouts.getTodayAndWeekRows().length
                    : ChartRowLayouts.getSimpleChartRows().length;

            // With no grouping mode one row fewer is counted, so the last entry of the chosen
            // array is never requested.
            if (app.getMode() == Grouping.NOT_SET) {
                size--;
            }

            return size;
        }
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {

        ItemType itemType;
        if (app.getPlatform() == Platform.iOS || app.getPlatform() == Platform.SMS) {
            itemType = ChartRowLayouts.getEightColumnRows()[position];
        } else if (displayMode == DisplayMode.Rules
                || (app instanceof CategoryApp && ((CategoryApp) app).isIncluded())) {
            itemType = ChartRowLayouts.getAppUsageRows()[position];
        } else if (app.getQuotaDays() > 0 && app.isQuotaEnabled()) {
            itemType = ChartRowLayouts.getTodayAndWeekRows()[position];
        } else {
            itemType = ChartRowLayouts.getSimpleChartRows()[position];
        }

        return itemTypes.indexOf(itemType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The round trip through getItemViewType turns the index back into the same ItemType for
        // createItemView.
        return createItemView(itemTypes.get(getItemViewType(position)),
                position, convertView, parent);
    }

    /**
     * Subclasses build or reuse the row for the given type. When convertView is not null, ListView
     * passes one from a row of the same view type.
     */
    public abstract View createItemView(ScheduleItemAdapter.ItemType itemType, int position,
                                        View convertView, ViewGroup parent);
}
