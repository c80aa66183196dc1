/*
 * Binds the dashboard's usage chart row for one child and lets the user step from today back to
 * six days ago. `buildView` wires the click listeners and calls `updateHeader`, which either binds
 * the selected day through `bindUsageData` or shows a loading state, depending on report syncing
 * and `loadInProgress`. Stepping back to two days ago before the child's reports are fully loaded
 * starts `loadUsage` through `ReportSync`; its success callback rebinds days older than yesterday.
 * Clicks on the day title, the usage title or the header pass the current day to the fragment's
 * `showDayPicker`. All state belongs to one holder, which the fragment creates each time the row
 * is bound.
 */
package app.child;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.Account;
import app.api.ReportSync;
import app.apps.ChildRules;
import chartdata.ChartStyle;
import app.dialog.ChildFragmentLauncher;
import app.family.header.FontCache;
import app.usage.ReportDay;
import app.text.DateTimeUtils;

import com.garvivel.charts.HourlyUsageBarChart;
import com.garvivel.remote.parental.R;

/**
 * The constructor finds every view once in `convertView`. Later methods use those views directly;
 * only `chartHeaderContent` is null-checked before its click listener is changed.
 */
class ChildUsageViewHolder {

    private Account session;
    private Context context;
    private View rootView;
    private View alertContainer;

    private ProgressBar progressBar;

    private TextView alertMainText;
    private TextView alertSubtitle;

    private ImageView leftArrow, rightArrow;
    private TextView dayTitle, usageTitle;
    private TextView averageText, moreReportingsText;
    private ImageView sunIcon, moonIcon;
    private TextView firstLabel, lastLabel;
    private View oneHourAxisText;

    private View chartHeaderContent;

    private HourlyUsageBarChart usageChart;

    /**
     * Stops `loadUsage` from starting a second sync. Each callback clears it only while the
     * fragment is still attached, and `updateHeader` uses it to choose between binding data and
     * showing the loading state.
     */
    private boolean loadInProgress = false;

    /**
     * Starts at the fragment's day and is changed by the arrows within the range Today to
     * DaysAgo6.
     */
    private ReportDay selectedDay;

    private ChildRules child;

    private ChildDashboardFragment fragment;


    ChildUsageViewHolder(Account session, ChildDashboardFragment fragment, View convertView, ChildRules child, ReportDay day) {
        rootView = convertView;
        this.session = session;
        this.fragment = fragment;
        context = convertView.getContext();
        this.child = child;
        this.selectedDay = day;

        chartHeaderContent = convertView.findViewById(R.id.chart_uses_header_content);

        progressBar = convertView.findViewById(R.id.list_item_chart_child_progressBar);
        usageChart = convertView.findViewById(R.id.list_item_chart_child_uses_charts);

        averageText = convertView.findViewById(R.id.list_item_chart_same_child_average_textView);

        alertContainer = convertView.findViewById(R.id.chart_child_alert_container);

        leftArrow = convertView.findViewById(R.id.chart_uses_left_arrow);
        rightArrow = convertView.findViewById(R.id.chart_uses_right_arrow);
        dayTitle = convertView.findViewById(R.id.chart_uses_title_day);
        usageTitle = convertView.findViewById(R.id.chart_uses_title_usage);

        sunIcon = convertView.findViewById(R.id.chart_uses_sun_imageView);
        moonIcon = convertView.findViewById(R.id.chart_uses_moon_imageView);

        firstLabel = convertView.findViewById(R.id.chart_uses_first_textView);
        lastLabel = convertView.findViewById(R.id.chart_uses_last_textView);

        moreReportingsText = convertView.findViewById(R.id.see_more_reportings_textView);

        alertMainText = convertView.findViewById(R.id.chart_child_alert_main_text);
        alertSubtitle = convertView.findViewById(R.id.chart_child_alert_subtitle);

        oneHourAxisText = convertView.findViewById(R.id.chart_use_one_hour_axis_textView);
    }


    private View.OnClickListener createNewerDayListener() {
        return this::onNewerDayClick;
    }

    private View.OnClickListener createOlderDayListener() {
        return this::onOlderDayClick;
    }

    /**
     * Does nothing on Today. After stepping, the right arrow is drawn disabled once Today is
     * reached, and the left arrow is drawn enabled because the oldest day has been left. `reset`
     * followed by `animate(1500)` replays the bars for the new day.
     */
    private void onNewerDayClick(View view) {
        // Move one day closer to today
        if (selectedDay == ReportDay.Today) {
            return;
        }

        selectedDay = selectedDay.nextDay();
        final int right = selectedDay == ReportDay.Today
                ? R.drawable.arrow_green_right_disabled
                : R.drawable.arrow_green_right;
        leftArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_green_left));
        rightArrow.setImageDrawable(ContextCompat.getDrawable(context, right));

        updateHeader();
        usageChart.reset();
        usageChart.animate(1500);
    }

    /**
     * Does nothing on DaysAgo6. Example: from Yesterday the step leads to DaysAgo2. If the reports
     * are not fully loaded, `loadUsage` sets `loadInProgress`, so `updateHeader` shows the loading
     * state and the arrow images are left unchanged. Otherwise the left arrow is drawn disabled on
     * reaching DaysAgo6.
     */
    private void onOlderDayClick(View view) {
        // Move one day further back
        if (selectedDay == ReportDay.DaysAgo6) {
            return;
        }

        selectedDay = selectedDay.previousDay();

        if (selectedDay == ReportDay.DaysAgo2 && !child.isFullyLoaded()) {
            loadUsage();
            updateHeader();
        } else {
            final int left = selectedDay == ReportDay.DaysAgo6
                    ? R.drawable.arrow_green_left_disabled
                    : R.drawable.arrow_green_left;
            leftArrow.setImageDrawable(ContextCompat.getDrawable(context, left));
            rightArrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_green_right));

            updateHeader();
            usageChart.reset();
            usageChart.animate(1500);
        }
    }

    /**
     * The day title, usage title and header clicks all open the same day picker at the current
     * day.
     */
    private void onDayPickerClick(View view) {
        fragment.showDayPicker(selectedDay);
    }

    private void onUsageTitleClick(View view) {
        fragment.showDayPicker(selectedDay);
    }

    private void onHeaderClick(View view) {
        fragment.showDayPicker(selectedDay);
    }




    /**
     * Each chart callback reads `selectedDay` when it is called, so after a day change a `reset`
     * and `animate` draws that day's hourly counts.
     */
    private void bindChart() {
        usageChart.setUsageData(new ChartStyle() {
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
            public int getUsage(int index) {
                return child.getHourlyCounts(selectedDay)[index];
            }

            @Override
            public int getBarColor() {
                return ContextCompat.getColor(context, R.color.remote_charts_usage);
            }

            // One label per two hours. In 24-hour format, index 5 gives "10h". Otherwise the
            // 12-entry table is used, so the index must be between 0 and 11.
            @Override
            public String getHourLabel(int index) {
                // Show only even hours
                if (DateFormat.is24HourFormat(context)) {
                    return index * 2 + "h";
                } else {
                    String[] arrayString = {"12am" ,"2" ,"4" ,"6" ,"8" ,"10" ,"12pm" ,"2" ,"4" ,"6" ,"8","10"};
                    return arrayString[index];
                }
            }
        });
    }

    /**
     * `updateHeader` runs first, so the row shows data or the loading state before any click can
     * change the day.
     */
    private void bindClickListeners() {
        updateHeader();

        // The left arrow goes one day back, and the right arrow goes towards today.
        leftArrow.setOnClickListener(createOlderDayListener());
        rightArrow.setOnClickListener(createNewerDayListener());
        dayTitle.setOnClickListener((View v) -> this.onDayPickerClick(v));
        usageTitle.setOnClickListener((View v) -> this.onUsageTitleClick(v));
    }

    /**
     * Hides the progress bar. The average line is shown only when the day's count is positive. The
     * day name comes from `day_long` at `selectedDay.getIndex()`. The gender array is indexed by
     * `getGender()` before `hasGender` swaps in "kid", so `getGender()` must be a valid index
     * either way.
     */
    private void bindUsageData() {
        progressBar.setVisibility(View.INVISIBLE);

        // Same child average
        if (child.getDayCounts()[selectedDay.getIndex()] > 0) {
            String[] genderArray = context.getResources().getStringArray(R.array.gender_array);
            String gender = genderArray[child.getGender()];
            if (!child.hasGender()) {
                gender = context.getString(R.string.kid);
            }
            int age = DateTimeUtils.yearsSince(child.getBirthDate());
            String[] dayArray = context.getResources().getStringArray(R.array.day_long);
            String day = dayArray[selectedDay.getIndex()];

            averageText.setVisibility(View.VISIBLE);
            averageText.setText(context.getString(R.string.child_chart_same_child_average, age ,gender.toLowerCase(), day ,"2h34"));
        } else {
            averageText.setVisibility(View.INVISIBLE);
        }

        // A null start time means no usage for that day. The chart, axis icons and labels are
        // hidden, and an alert is shown with today-specific text or generic day text. The header
        // listener is set again after either branch.
        if (child.getStartTime(selectedDay) == null) {
            if (chartHeaderContent != null) {
                chartHeaderContent.setOnClickListener(null);
            }
            usageChart.setVisibility(View.INVISIBLE);
            moreReportingsText.setVisibility(View.INVISIBLE);
            alertContainer.setVisibility(View.VISIBLE);
            oneHourAxisText.setVisibility(View.INVISIBLE);
            sunIcon.setVisibility(View.INVISIBLE);
            firstLabel.setVisibility(View.INVISIBLE);
            moonIcon.setVisibility(View.INVISIBLE);
            lastLabel.setVisibility(View.INVISIBLE);
            usageTitle.setText("");
            final int alertMain = selectedDay == ReportDay.Today
                    ? R.string.child_chart_no_usage_today
                    : R.string.child_chart_no_usage_thisday;
            final int alertSub = selectedDay == ReportDay.Today
                    ? R.string.child_chart_no_usage_today_subtitle
                    : R.string.child_chart_no_usage_thisday_subtitle;
            alertMainText.setText(context.getString(alertMain));
            alertSubtitle.setText(context.getString(alertSub));
        } else {
            alertContainer.setVisibility(View.INVISIBLE);
            usageChart.setVisibility(View.VISIBLE);
            moreReportingsText.setVisibility(View.VISIBLE);

            bindChart();

            sunIcon.setVisibility(View.VISIBLE);
            firstLabel.setVisibility(View.VISIBLE);
            oneHourAxisText.setVisibility(View.VISIBLE);
            // For today, only the start label and sun are shown; the end label and moon appear
            // only for past days.
            moonIcon.setVisibility(selectedDay == ReportDay.Today
                    ? View.INVISIBLE
                    : View.VISIBLE);
            lastLabel.setVisibility(selectedDay == ReportDay.Today
                    ? View.INVISIBLE
                    : View.VISIBLE);

            lastLabel.setText(DateTimeUtils.formatTimeOfDay(context, child.getEndTime(selectedDay)));
            firstLabel.setText(DateTimeUtils.formatTimeOfDay(context, child.getStartTime(selectedDay)));
            // Total usage is passed as seconds to the duration formatter.
            usageTitle.setText(DateTimeUtils.formatDurationSeconds(child.getTotalUsage(selectedDay)));
        }

        if (chartHeaderContent != null) {
            chartHeaderContent.setOnClickListener((View v) -> this.onHeaderClick(v));
        }
    }


    /**
     * Hides everything that `bindUsageData` shows, and removes the header click while loading.
     */
    private void showLoading() {
        usageChart.setVisibility(View.INVISIBLE);
        averageText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (chartHeaderContent != null) {
            chartHeaderContent.setOnClickListener(null);
        }
        moreReportingsText.setVisibility(View.INVISIBLE);
        alertContainer.setVisibility(View.INVISIBLE);
        oneHourAxisText.setVisibility(View.INVISIBLE);
        sunIcon.setVisibility(View.INVISIBLE);
        firstLabel.setVisibility(View.INVISIBLE);
        moonIcon.setVisibility(View.INVISIBLE);
        lastLabel.setVisibility(View.INVISIBLE);
        usageTitle.setText("");

    }

    /**
     * Syncs the child's reports. Every callback first checks that the fragment is still attached
     * before touching views. On success, the data is rebound only if the user is still on a day
     * older than yesterday. `onComplete` shows the connection error and `onNetworkError` shows the
     * JSON error.
     */
    private void loadUsage() {
        // Skip if a load is already in progress
        if (loadInProgress) {
            return;
        }


        loadInProgress = true;

        new ReportSync(context, session).syncProfile(child, false, new ReportSync.ReportCallback() {
            @Override
            public void onSuccess() {
                    if (fragment.isAdded() && !fragment.isRemoving() && fragment.getActivity() != null) {

                        loadInProgress = false;

                        if (selectedDay != ReportDay.Yesterday && selectedDay != ReportDay.Today) {
                            bindUsageData();
                        }
                    }

            }

            @Override
            public void onComplete() {
                    if (fragment.isAdded() && !fragment.isRemoving() && fragment.getActivity() != null) {

                        loadInProgress = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        new ChildFragmentLauncher().showConnectionError(fragment.getActivity());
                    }

            }

            @Override
            public void onNetworkError() {
                    if (fragment.isAdded() && !fragment.isRemoving() && fragment.getActivity() != null) {

                        loadInProgress = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        new ChildFragmentLauncher().showJsonError(fragment.getActivity());
                    }

            }
        });
    }



    /**
     * Binds data when no report sync and no load is running. While a load runs, Today and
     * Yesterday are still bound and older days show the loading state. The arrows are made visible
     * only in the binding branch.
     */
    private void updateHeader() {
        dayTitle.setText(selectedDay.getLabel(context) + ":");

        if ((!child.isReportsSyncing() && !loadInProgress)
                || (loadInProgress && (selectedDay == ReportDay.Today || selectedDay == ReportDay.Yesterday))) {
            bindUsageData();

            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);

            chartHeaderContent.requestLayout();
        } else {
            showLoading();
        }
    }

    /**
     * Called by the fragment each time it builds the usage row; returns the same recycled view
     * with listeners and data bound.
     */
    View buildView() {
        bindClickListeners();

        return rootView;
    }


}
