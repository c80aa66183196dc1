/*
 * Shows a child's device usage report for one platform as a list whose rows depend on the
 * ReportDay filter picked in a spinner. For usage periods, the adapter puts a header row first,
 * either a summary or the chosen category's app list, then one row per app entry; tapping an entry
 * opens that app's usage stats. For the activity log, it shows seven day rows and splices the open
 * day's events under that day, with expandedIndex tracking the open day and onDayClick turning raw
 * list positions back into day indices. Filter changes go through setTimeFilter, which either
 * syncs the profile through ReportSync before the log can be shown or refreshes the list with a
 * fade. newInstance must set the data, platform and filter before onCreateView builds the page
 * from them.
 */
package app.reporting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device.App;
import app.device.AppCategory;
import app.device.CategoryApp;
import app.device.Platform;

import reports.CallLogEntry;
import reports.CallReport;
import app.usage.ReportDay;
import reports.ReportItem;
import reports.ReportingLogEntry;

import com.garvivel.remote.parental.R;

import app.api.ReportSync;

import app.dialog.ChildFragmentLauncher;
import app.dialog.ChildNavigator;

import app.fragment.AppSettingsFragment;

import app.family.header.FontCache;

import app.text.DateTimeUtils;

import r6.AppListRowBuilder;
import r6.AppUsageRow;
import r6.SummaryRowBuilder;

import app.account.Account;

import app.apps.ChildRules;

/**
 * Callbacks from the rows built by SummaryRowBuilder and AppListRowBuilder come back here through
 * the listener methods below.
 */
public class ReportingFragment extends AppSettingsFragment implements SummaryRowBuilder.CategorySelectListener, AppListRowBuilder.AppSelectListener {

    /**
     * Chooses the page layout in onCreateView and the screen-time icon, and is passed to every
     * reportingData query.
     */
    private Platform platform;
    private ChildRules reportingData;
    /**
     * ActivityLog switches the adapter to day and event rows; any other value shows usage rows for
     * that period.
     */
    private ReportDay timeFilter;
    /**
     * Category identifier whose apps the list shows; null means the overall usage list. Set by
     * onCategorySelected, and forced to "other" for Windows in setupViews.
     */
    private String appFilter = null;
    private ProgressBar progressBar;
    private ListView listView;
    private TextView totalUsageText;
    private ImageView screenTimeIcon;
    private Spinner timeFilterSpinner;
    /**
     * Day index (0 is today) whose events are spliced into the log, or -1 when no day is open.
     * Starting at 0 means today is already open the first time the log is shown.
     */
    private int expandedIndex = 0;
    /**
     * Stays null unless newInstance gets Android, iOS or Windows.
     */
    private String sectionTitle = null;

    /**
     * Every row is worked out from its position and the current fields on each call. Any change to
     * timeFilter, appFilter or expandedIndex must therefore be followed by notifyDataSetChanged,
     * directly or through refreshList.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            if(timeFilter == ReportDay.ActivityLog){
                // Fixed day count, matching the labels in bindDayRow: today, yesterday, then
                // weekdays two to six days ago.
                int count=7;
                // The open day's events sit right after that day's row; getEventsFor takes the day
                // index, not a list position.
                if(expandedIndex != -1) count+= reportingData.getEventsFor(platform, expandedIndex).size();
                return count;
            } else {
                int count = 1; // Include Timing Row
                if (appFilter != null) {
                    // bindAppRow and the click listener index this same list with position - 1, so
                    // the three must stay in step.
                    count += reportingData.findCategory(appFilter, platform).getAppsSortedBy(timeFilter).size();
                } else {
                    count += reportingData.getUsageEntries(platform, timeFilter).size();
                }
                return count;
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows are not fetched through getItem; the bind methods and the click listener look
            // data up by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: expandedIndex 2 with 3 events gives 10 rows. Positions 0 to 2 are days, 3
            // to 5 are events (type 4), and 6 to 9 are days again.
            if(timeFilter == ReportDay.ActivityLog) {
                if(expandedIndex==-1) return 3;
                if(position <= expandedIndex) return 3;
                else if(position>expandedIndex && position<=expandedIndex+reportingData.getEventsFor(platform, expandedIndex).size()) return 4;
                else return 3;
            } else {
                // Type 1 is the category detail header, used only while a category is chosen.
                if (position == 0 && appFilter != null) return 1;
                else if (position == 0) return 0;
                else return 2;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Covers types 0 to 4, so the ListView only hands each bind method a convertView of
            // its own type.
            return 5;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            switch (getItemViewType(position)) {
                case 0:
                    rowView = bindSummaryRow(convertView, parent);
                    break;
                case 1:
                    rowView = bindDetailRow(convertView, parent);
                    break;
                case 2:
                    rowView = bindAppRow(position, convertView, parent);
                    break;
                case 3:
                    rowView = bindDayRow(position, convertView, parent);
                    break;
                case 4:
                    rowView = bindActivityItem(position, convertView, parent);
                    break;
                default:
                    rowView = null;
            }

            return rowView;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The header row and the whole activity log are ignored. position - 1 maps into the
            // same list getCount counted.
            if (position != 0 && timeFilter!=ReportDay.ActivityLog) {
                CategoryApp categoryApp;
                if (appFilter != null) {
                    categoryApp = (CategoryApp) reportingData.findCategory(appFilter, platform).getAppsSortedBy(timeFilter).get(position - 1);
                } else {
                    categoryApp = reportingData.getUsageEntries(platform, timeFilter).get(position - 1);
                }

                // Opens the stats through the parent fragment's manager.
                new ChildNavigator(getContext(), reportingData, settings).openUsageStats(getParentFragment().getFragmentManager(), categoryApp);
            }
        }
    };

    /**
     * The event index is position - expandedIndex - 1. For example, expandedIndex 2 and position 3
     * give the first event of day 2.
     */
    private View bindActivityItem(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reporting_most_active, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.list_item_reporting_most_active_icon);
        TextView title = convertView.findViewById(R.id.list_item_reporting_most_active_title);
        TextView secondaryTextView = convertView.findViewById(R.id.list_item_reporting_secondary_textView);
        TextView time = convertView.findViewById(R.id.list_item_reporting_most_active_usage);

        ReportItem item = reportingData.getEventsFor(platform, expandedIndex).get(position-expandedIndex-1);

        // Both visibilities are set on every bind, so a recycled view of this type never keeps the
        // other state.
        convertView.findViewById(R.id.list_item_reporting_bar_container).setVisibility(View.GONE);
        secondaryTextView.setVisibility(View.VISIBLE);
        title.setText(item.getSource().getName());
        time.setText(DateTimeUtils.formatTimeOfDay(convertView.getContext(), item.getDate()));
        time.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.remote_secondary_light));

        // App entries get the app icon and a duration, calls get the phone icon with direction and
        // duration, and CallReport items get the SMS icon with direction only. Any other item type
        // leaves the icon and secondary text as they were.
        if(item instanceof ReportingLogEntry){
            ((App)item.getSource()).loadIcon(icon);
            secondaryTextView.setText(getString(R.string.reporting_log_during, DateTimeUtils.formatDurationSeconds(item.getDuration())));
        }
        else if(item instanceof CallLogEntry){
            icon.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.ic_service_phone));
            if(((CallLogEntry) item).isIncoming())
                secondaryTextView.setText(getString(R.string.reporting_log_call_received_during, DateTimeUtils.formatDurationSeconds(item.getDuration())));
            else
                secondaryTextView.setText(getString(R.string.reporting_log_call_issued_during, DateTimeUtils.formatDurationSeconds(item.getDuration())));
        }
        else if(item instanceof CallReport){
            icon.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.ic_service_sms));
            if(((CallReport) item).isIncoming()) secondaryTextView.setText(getString(R.string.reporting_log_sms_received));
            else secondaryTextView.setText(getString(R.string.reporting_log_sms_sent));
        }

        return convertView;
    }

    /**
     * Rows before the open day are not shifted, so here position == expandedIndex exactly on the
     * open day's row, which gets the selected chevron.
     */
    private View bindDayRow(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reporting_category, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.list_item_reporting_category_icon);
        // Returns the row unbound when the layout lacks the icon or the view has no context.
        if (icon == null || convertView.getContext() == null) return convertView;

        if(position == expandedIndex){
            icon.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.chevron_green_selected));
        } else {
            icon.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.chevron_green_default));
        }

        TextView title = convertView.findViewById(R.id.list_item_reporting_category_title);
        // Skips back past the spliced events to find the day index. For example, expandedIndex 1
        // with 4 events at positions 2 to 5: position 6 gives index 2, which is labelled with the
        // weekday two days ago.
        int index = position;
        if(expandedIndex!=-1 && position>expandedIndex){
            index -= reportingData.getEventsFor(platform, expandedIndex).size();
        }
        // Days 0 and 1 take their labels from the first two entries of the date filter array;
        // older days use a weekday name.
        if(index==0) title.setText(getResources().getStringArray(R.array.reporting_datefilter_array)[0]);
        else if(index==1) title.setText(getResources().getStringArray(R.array.reporting_datefilter_array)[1]);
        else title.setText(DateTimeUtils.formatWeekdayName(DateTimeUtils.daysAgoDate(index)));

        // Day rows show only the title and chevron.
        convertView.findViewById(R.id.list_item_reporting_bar_container).setVisibility(View.GONE);
        convertView.findViewById(R.id.list_item_reporting_category_usage).setVisibility(View.GONE);

        // The raw list position is passed, and onDayClick maps it back past any expanded
        // entries.
        icon.setOnClickListener(dayClickListener(position));

        return convertView;
    }

    /**
     * The bar scale is the larger of the first listed entry's usage and the reported maximum. For
     * example, first 3600 s and maximum 3000 s give 3600.
     */
    private View bindAppRow(int position, View convertView, ViewGroup parent) {
        CategoryApp categoryApp;
        int usage, highestUsage;
        if(appFilter!=null){
            categoryApp = (CategoryApp)reportingData.findCategory(appFilter, platform).getAppsSortedBy(timeFilter).get(position-1);
            // In category mode the first entry comes from the row's own category, reached through
            // categoryApp.getCategory().
            usage = categoryApp.getCategory().getAppsSortedBy(timeFilter).get(0).getUsageOn(timeFilter);
            highestUsage = reportingData.findCategory(appFilter, platform).getMaxUsage(timeFilter);
            if(usage>highestUsage) highestUsage = usage;
        } else {
            categoryApp = reportingData.getUsageEntries(platform, timeFilter).get(position - 1);
            usage = reportingData.getUsageEntries(platform, timeFilter).get(0).getUsageOn(timeFilter);
            highestUsage = reportingData.getMaxUsage(platform, timeFilter);
            if(usage>highestUsage) highestUsage = usage;
        }

        View rowView = new AppUsageRow(categoryApp, highestUsage, timeFilter, getContext()).buildView(convertView, parent);
        // Load the icon
        categoryApp.loadIcon((ImageView) rowView.findViewById(R.id.list_item_reporting_app_progress_imageView));
        return rowView;
    }

    /**
     * Builds a new summary row on every bind, with this fragment as its listener.
     */
    private View bindSummaryRow(View convertView, ViewGroup parent) {
        return new SummaryRowBuilder(reportingData, platform, timeFilter, getContext()).setListener(this).build(convertView, parent);
    }

    /**
     * Header for the category named by appFilter.
     */
    private View bindDetailRow(View convertView, ViewGroup parent){
        AppCategory appCategory = reportingData.findCategory(appFilter, platform);
        return new AppListRowBuilder(appCategory, timeFilter, getContext(), settings, getParentFragment().getFragmentManager()).setListener(this).build(convertView, parent);
    }

    private void setupTimeFilter(View rootView){
        timeFilterSpinner = rootView.findViewById(R.id.reporting_timefilter_spinner);
        // Spinner positions are indices into ReportDay.values(), and both getView methods label
        // them from there.
        timeFilterSpinner.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Spinner positions are ReportDay ordinals, and the selection listener maps
                // them back through values().
                return ReportDay.values().length;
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
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The dropdown label is padded with one space on each side.
                String itemText = " "+ ReportDay.values()[position].getLabel(getContext())+" ";
                // Styling is applied only when the view is first created; recycled dropdown views
                // just get the new text, so any style change belongs in this branch.
                if (convertView == null) {
                    TextView textView = new TextView(getContext());
                    textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.remote_tertiary));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setTypeface(FontCache.loadTypeface(getContext(), "Bold"));
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_primary));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_4));
                    textView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.icon_medium));
                    textView.setText(itemText);
                    return textView;
                } else {
                    TextView textView = (TextView) convertView;
                    textView.setText(itemText);
                    return textView;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Clears the parent's padding and builds a new TextView on every call, ignoring
                // convertView.
                parent.setPadding(0,0,0,0);
                TextView textView = new TextView(getContext());
                textView.setTypeface(FontCache.loadTypeface(getContext(), "Bold"));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_primary));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_4));
                textView.setText(ReportDay.values()[position].getLabel(getContext()));
                return textView;
            }
        });

        timeFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setTimeFilter returns at once if this is the current filter.
                setTimeFilter(ReportDay.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ImageView arrow = rootView.findViewById(R.id.reporting_timefilter_arrow);
        // The arrow does nothing while a load has the spinner disabled.
        arrow.setOnClickListener(this::onTimeFilterArrowClick);
    }

    /**
     * Needs reportingData, platform and timeFilter already set by newInstance.
     */
    private void setupViews(View view){
        screenTimeIcon = view.findViewById(R.id.reporting_cumuled_usage_screentime_imageView);
        // Windows and OSX share the PC/Mac icon; every other platform gets the default one.
        if(platform == Platform.Windows || platform == Platform.OSX)
            screenTimeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_screentime_pcmac));
        else screenTimeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_screentime));

        totalUsageText = view.findViewById(R.id.reporting_cumuled_usage_textView);

        listView = view.findViewById(R.id.reporting_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        progressBar = view.findViewById(R.id.reporting_progressBar);

        setupTimeFilter(view);

        // Totals come from a per-platform map for the period; the text is blank when this platform
        // has no entry.
        if(reportingData.getUsageByPlatform(timeFilter).containsKey(this.platform))
            totalUsageText.setText(DateTimeUtils.formatDurationSeconds(reportingData.getUsageByPlatform(timeFilter).get(this.platform)));
        else
            totalUsageText.setText("");

        // Windows opens in category mode for "other", so row 0 is the detail header.
        if(platform == Platform.Windows) appFilter = "other";
        // Runs after the listeners are attached and selects the position where ReportDay.asList()
        // holds timeFilter. If the listener then reports that same filter, setTimeFilter returns
        // without reloading.
        timeFilterSpinner.setSelection(ReportDay.asList().indexOf(timeFilter));
    }

    private void onTimeFilterArrowClick(View view){
        if(timeFilterSpinner.isEnabled())
            timeFilterSpinner.performClick();
    }

    private void onIosButtonClick(View v){
        // Opens the dashboard in the parent's fragment manager.
        new ChildNavigator(getContext(), reportingData, settings).openDashboard(getParentFragment().getFragmentManager());
    }

    /**
     * position is a raw list position, turned into a day index here. For example, with
     * expandedIndex 1 and events at 2 to 5: clicking 6 opens day 2, 0 opens day 0, 1 collapses,
     * and 3 is ignored.
     */
    private void onDayClick(int position, View v){
        if(expandedIndex == -1){
            // Not yet expanded, we expand it here
            expandedIndex = position;
        } else {
            if(position == expandedIndex){
                // We want to collapse the card
                expandedIndex = -1;
            } else {
                if(position < expandedIndex){
                    // We can safely expand it from here
                    expandedIndex = position;
                } else {
                    // Ignore clicks on the expanded entries, otherwise shift past them
                    if(position > expandedIndex+reportingData.getEventsFor(platform, expandedIndex).size()){
                        expandedIndex = position - reportingData.getEventsFor(platform, expandedIndex).size();
                    } else {
                        return;
                    }
                }
            }
        }

        // After the change no events come before the open day, so its raw position equals
        // expandedIndex, and the list scrolls to it.
        adapter.notifyDataSetChanged();
        listView.setSelection(expandedIndex);
    }

    /**
     * Sets the fields directly on the new fragment. Platforms other than Android, iOS and Windows
     * get no section title.
     */
    public static ReportingFragment newInstance(ChildRules reportingData, Context context, Platform platform, Account settings, ReportDay timeFilter){
        ReportingFragment fragment = new ReportingFragment();
        fragment.setSettings(settings);
        fragment.reportingData = reportingData;
        fragment.platform = platform;

        if(platform == Platform.Android)
            fragment.sectionTitle = context.getString(R.string.app_management_section_android);
        else if(platform == Platform.iOS)
            fragment.sectionTitle = context.getString(R.string.app_management_section_ios);
        else if(platform == Platform.Windows) 
            fragment.sectionTitle = context.getString(R.string.app_management_section_pcmac);
        
        fragment.timeFilter = timeFilter;
        return fragment;
    }

    private View.OnClickListener dayClickListener(int index){
        // Captures the raw position at bind time; onDayClick maps it.
        return v -> onDayClick(index, v);
    }

    private void setTimeFilter(ReportDay filter){
        // A repeated filter is ignored, which keeps the spinner's initial selection from reloading
        // anything.
        if(timeFilter == filter) return;

        timeFilter = filter;
        // The icon and total are hidden in activity log mode.
        screenTimeIcon.setVisibility(timeFilter==ReportDay.ActivityLog ? View.GONE : View.VISIBLE);
        totalUsageText.setVisibility(timeFilter!=ReportDay.ActivityLog ? View.VISIBLE : View.GONE);
        // While the log is not fully loaded, the list is updated, a sync starts and the total is
        // cleared. Event rows are filled in by onSuccess.
        if(timeFilter==ReportDay.ActivityLog && !reportingData.isFullyLoaded()){
            // The activity log has not been loaded yet
            adapter.notifyDataSetChanged();
            loadData();
            totalUsageText.setText("");
        } else {
            // Other periods refresh the total the same way setupViews does, then fade the list.
            if(reportingData.getUsageByPlatform(timeFilter).containsKey(this.platform))
                totalUsageText.setText(DateTimeUtils.formatDurationSeconds(reportingData.getUsageByPlatform(timeFilter).get(this.platform)));
            else
                totalUsageText.setText("");
            refreshList();
        }
    }

    private void loadData(){
        // The disabled spinner marks a load in progress, so a second call returns at once. Each
        // callback below re-enables it.
        if(!timeFilterSpinner.isEnabled()) return;
        timeFilterSpinner.setEnabled(false);
        listView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        new ReportSync(getActivity(), settings).syncProfile(reportingData, false, new ReportSync.ReportCallback() {
            @Override
            public void onSuccess() {
                // Each callback first checks the fragment is still attached, since the sync may
                // finish after it has left.
                if(isAdded() && !isRemoving() && getActivity()!=null){
                    timeFilterSpinner.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    // Event lists for this platform are built before the notify, so getCount and
                    // the bind methods see them.
                    reportingData.buildEventLists(platform);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {
                // Restores the views and shows a connection error; no event lists are built.
                if(isAdded() && !isRemoving() && getActivity() != null){
                    timeFilterSpinner.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    new ChildFragmentLauncher().showConnectionError(getActivity());
                }
            }

            @Override
            public void onNetworkError() {
                // Restores the views and shows the JSON error dialog.
                if(isAdded() && !isRemoving() && getActivity() != null){
                    timeFilterSpinner.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    new ChildFragmentLauncher().showJsonError(getActivity());
                }
            }
        });
    }

    @Override
    public void onCallsSelected() {
        // Opens the app usage screen for the current filter.
        new ChildNavigator(getContext(), reportingData, settings).openAppUsage(getParentFragment().getFragmentManager(), timeFilter);
    }

    @Override
    public void onSmsSelected() {
        // Opens the web usage screen for the current filter.
        new ChildNavigator(getContext(), reportingData, settings).openWebUsage(getParentFragment().getFragmentManager(), timeFilter);
    }

    @Override
    public void onCategorySelected(String categoryIdentifier) {
        // With appFilter set, row 0 becomes the detail header and the rows list the category's
        // apps.
        appFilter = categoryIdentifier;
        refreshList();
    }

    public String getSectionTitle(){
        return sectionTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if(platform == Platform.iOS){
            rootView = inflater.inflate(R.layout.fragment_reporting_ios_page, container, false);
            Button button = rootView.findViewById(R.id.reporting_ios_page_button);
            button.setOnClickListener(this::onIosButtonClick);
        } else {
            rootView = inflater.inflate(R.layout.fragment_reporting, container, false);
            setupViews(rootView);
        }
        return rootView;
    }

    /**
     * Fades out over 500 ms, swaps the data while the list is invisible, then fades back in over
     * 500 ms, so a refresh takes about a second.
     */
    public void refreshList() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(listView, "alpha", 1f, 0f);
        fadeOut.setDuration(500);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(listView, "alpha", 0f, 1f);
        fadeIn.setDuration(500);

        AnimatorSet fadeOutSet = new AnimatorSet();
        fadeOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                adapter.notifyDataSetChanged();
                AnimatorSet fadeInSet = new AnimatorSet();
                fadeInSet.play(fadeIn);
                fadeInSet.start();
            }
        });

        fadeOutSet.play(fadeOut);
        fadeOutSet.start();
    }
}
