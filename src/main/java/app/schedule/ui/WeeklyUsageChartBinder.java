/*
 * Binds the list row that shows a week of usage as bars with a quota line and an average line,
 * plus a popup for one selected day. bindView stores every view in a field and sizes the chart. It
 * then either leaves a progress bar showing when the grouping mode is NOT_SET, or calls showChart.
 * showChart writes the legend and gives the chart a data source and a listener, and a day
 * selection calls showPopup and updatePopupStats. Chart columns 0 to 6 become stored day indexes
 * through day == 6 ? 0 : day + 1 wherever data is read.
 */
package app.schedule.ui;

import chartdata.ChartDataSource;
import chartdata.ChartListener;
import app.device.App;
import app.device.Grouping;
import app.family.header.FontCache;
import app.text.DateTimeUtils;
import app.text.TextHighlighter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.charts.WeeklyUsageCombinedChart;
import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

public class WeeklyUsageChartBinder {

    private Context context;
    /**
     * Day in stored-index form, compared with the selected weekday in showPopup to pick how many
     * days back to go.
     */
    private int startDay;
    /**
     * Indexed by chart column 0 to 6 without remapping, so index 0 holds the day1 text.
     */
    private CharSequence[] dayLabels;
    private View popup;
    private WeeklyUsageCombinedChart usageChart;
    private ProgressBar loadingBar;
    private TextView averageLabel;
    private App app;
    private TextView popupTitle;
    private TextView popupStats;
    private TextView popupChild;


    public WeeklyUsageChartBinder(Context context, App app, int startDay) {
        this.context = context;
        this.app = app;
        this.startDay = startDay;

        dayLabels = new CharSequence[]{
                context.getText(R.string.day1),
                context.getText(R.string.day2),
                context.getText(R.string.day3),
                context.getText(R.string.day4),
                context.getText(R.string.day5),
                context.getText(R.string.day6),
                context.getText(R.string.day7)
        };
    }

    private void setChartHeight(View chartView) {
        // Precondition: context must be a RemoteMainActivity, or the cast below throws
        // ClassCastException.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((RemoteMainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams layoutParams
                = (WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams) chartView.findViewById(R.id.fragment_reporting_charts_container).getLayoutParams();
        // The height is 60% of the screen width in pixels, so a screen 1080 px wide gives 648.
        layoutParams.height = (int) (displayMetrics.widthPixels * 0.60);
        // Setting the params back makes the view request a new layout with the new height.
        chartView.findViewById(R.id.fragment_reporting_charts_container).setLayoutParams(layoutParams);

    }

    private void showChart() {

        loadingBar.setVisibility(View.INVISIBLE);
        usageChart.setVisibility(View.VISIBLE);
        averageLabel.setVisibility(View.VISIBLE);

        // Value from yearsSince on the owner's birth date, passed as the format argument of each
        // average legend.
        int age = DateTimeUtils.yearsSince(app.getOwner().getBirthDate());

        if (app.getMode() == Grouping.GENDER) {
            // Gender 1 picks the girl legend, and every other value picks the boy one.
            if (app.getOwner().getGender() == 1) {
                averageLabel.setText(context.getString(R.string.reporting_charts_legend_girl_average, age));
            } else {
                averageLabel.setText(context.getString(R.string.reporting_charts_legend_boy_average, age));
            }
        } else if (app.getMode() == Grouping.AGE) {
            averageLabel.setText(context.getString(R.string.reporting_charts_legend_unisex_average, age));
        } else {
            // Any mode other than GENDER or AGE shows the no-usage legend, with no age.
            averageLabel.setText(context.getString(R.string.reporting_charts_legend_no_usage));
        }

        // Chart columns run from day 1 to day 7; day 7 is stored at index 0.
        usageChart.setWeeklyUsage(new ChartDataSource() {
            @Override
            public Typeface getAxisTypeface() {
                return FontCache.loadTypeface(context, "Regular");
            }

            @Override
            public int getAxisTextColor() {
                return ContextCompat.getColor(context, R.color.remote_secondary_light);
            }

            @Override
            public int getAxisColor() {
                return ContextCompat.getColor(context, R.color.remote_secondary_light);
            }

            @Override
            public String formatAxisValue(int value) {
                return DateTimeUtils.formatDurationSeconds(value);
            }

            @Override
            public int getUsage(int day) {
                // Chart column 0 reads stored index 1, and column 6 reads index 0.
                day = day == 6 ? 0 : day + 1;
                return app.getUsage()[day];
            }

            @Override
            public int getLimitColor() {
                return ContextCompat.getColor(context, R.color.remote_charts_quota);
            }

            @Override
            public int getLineColor() {
                return ContextCompat.getColor(context, R.color.remote_average);
            }

            @Override
            public int getHighlightColor() {
                return ContextCompat.getColor(context, R.color.remote_charts_usage_selected);
            }

            @Override
            public int getLimit(int day) {
                // With quotas off, every limit is 0.
                if (!app.isQuotaEnabled()) {
                    return 0;
                } else {
                    day = day == 6 ? 0 : day + 1;
                    // Reads the stored quota list at the remapped index and returns its minutes.
                    return app.getQuotas().get(day).getMinutes();
                }
            }

            @Override
            public int getLineValue(int day) {
                day = day == 6 ? 0 : day + 1;
                return app.getAverages()[day];
            }

            @Override
            public String getDayLabel(int day) {
                // Labels are read by chart column, so unlike the data getters there is no
                // remapping here.
                return (String) dayLabels[day];
            }

            @Override
            public int getBarColor() {
                return ContextCompat.getColor(context, R.color.remote_charts_usage);
            }
        });


        // onSelectionCleared only hides the popup. Its text stays until the next selection fills
        // it again.
        usageChart.setDayListener(new ChartListener() {
            @Override
            public void onSelectionCleared() {
                popup.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDaySelected(int day) {
                // The popup is filled before it becomes visible, so stale text from another day is
                // not shown.
                showPopup(day);
                popup.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updatePopupStats(int day) {
        int age = DateTimeUtils.yearsSince(app.getOwner().getBirthDate());
        // Same remap as the data source: chart day 6 reads index 0.
        day = day == 6 ? 0 : day + 1;

        // The figure beside the average legend is read from getAverages, the same array as the
        // chart's line.
        String averageDuration = DateTimeUtils.formatDurationSeconds(app.getAverages()[day]);

        if (app.getMode() == Grouping.GENDER) {
            if (app.getOwner().getGender() == 1) {
                popupStats.setText(
                        context.getString(R.string.reporting_charts_legend_girl_average, age) + " : " +
                                averageDuration
                );
            } else {
                popupStats.setText(
                        context.getString(R.string.reporting_charts_legend_boy_average, age) + " : " +
                                averageDuration
                );
            }
        } else if (app.getMode() == Grouping.AGE) {
            popupStats.setText(
                    context.getString(R.string.reporting_charts_legend_unisex_average, age) + " : " +
                            averageDuration
            );
        } else {
            // Without GENDER or AGE, the average figure is left out.
            popupStats.setText(context.getString(R.string.reporting_charts_legend_no_usage));
        }

        // The child line is set in every mode, showing the owner's name and the stored usage for
        // that day.
        popupChild.setText(
                context.getString(R.string.reporting_charts_legend_child_usage,
                        app.getOwner().getName(),
                        DateTimeUtils.formatDurationSeconds(app.getUsage()[day])
                )
        );
    }

    private void showPopup(int day) {
        // Turned into a stored index only to compare with startDay. The unmapped day is passed on
        // at the end because updatePopupStats remaps it itself.
        int weekDay = day == 6 ? 0 : day + 1;

        // With startDay 3, weekDay 3 passes 7 to daysAgoDate, weekDay 5 passes 7 - 5 + 3 = 5, and
        // weekDay 1 passes 3 - 1 = 2.
        if (weekDay == startDay) {
            popupTitle.setText(
                    TextHighlighter.capitalize(
                            DateTimeUtils.formatWeekdayDayMonth(
                                    DateTimeUtils.daysAgoDate(7)
                            )
                    )
            );
        } else if (weekDay > startDay) {
            popupTitle.setText(
                    TextHighlighter.capitalize(
                            DateTimeUtils.formatWeekdayDayMonth(
                                    DateTimeUtils.daysAgoDate(7 - weekDay + startDay)
                            )
                    )
            );
        } else if (weekDay < startDay) {
            popupTitle.setText(
                    TextHighlighter.capitalize(
                            DateTimeUtils.formatWeekdayDayMonth(
                                    DateTimeUtils.daysAgoDate(startDay - weekDay)
                            )
                    )
            );
        }

        updatePopupStats(day);
    }

    public View bindView(View chartListItem) {

        // All views go into fields first, because showChart and the chart callbacks read these
        // fields later.
        usageChart = chartListItem.findViewById(R.id.reporting_last_week_bar_charts);
        loadingBar = chartListItem.findViewById(R.id.fragment_reporting_charts_progressBar);
        averageLabel = chartListItem.findViewById(R.id.fragment_reporting_legend_average);
        popup = chartListItem.findViewById(R.id.fragment_reporting_charts_pop_up);
        popupTitle = chartListItem.findViewById(R.id.fragment_reporting_pop_up_title);
        popupStats = chartListItem.findViewById(R.id.fragment_reporting_pop_up_statistics);
        popupChild = chartListItem.findViewById(R.id.fragment_reporting_pop_up_child);


        setChartHeight(chartListItem);

        // With no grouping mode only the progress bar shows. showChart is private and called only
        // here, so the chart appears only on a later bindView once a mode is set.
        if (app.getMode() == Grouping.NOT_SET) {
            loadingBar.setVisibility(View.VISIBLE);
            averageLabel.setVisibility(View.INVISIBLE);
            usageChart.setVisibility(View.INVISIBLE);
        } else {
            showChart();
        }

        return chartListItem;
    }

}
