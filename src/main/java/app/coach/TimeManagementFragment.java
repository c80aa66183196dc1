/*
 * Shows the time-management chart screen for one app and handles its block toggle, auto button and
 * coach suggestions. onCreateView works out today's day values and builds a ScheduleItemAdapter
 * whose createItemView sends each row type to one of the get...View methods. It also syncs stats
 * when the app's mode is NOT_SET. Changes to the app are marked with setFlagged and then saved
 * through ApplicationService, either at once or in onResume. showOverlay lays the coach overlay
 * over the window content, and hideOverlay removes it and can run a navigation Runnable 500 ms
 * later. A non-null overlayView marks the overlay as open.
 */
package app.coach;

import app.account.Account;
import app.api.ApplicationService;
import app.api.ReportSync;
import app.device.App;
import app.device.AppCategory;
import app.device.CategoryApp;
import app.device.Grouping;
import app.device.Platform;
import app.dialog.ChildFragmentLauncher;
import app.dialog.FragmentNavigator;
import app.fragment.AppSettingsFragment;
import app.schedule.ui.EightColumnsHolder;
import app.schedule.ui.FooterRowHolder;
import app.schedule.ui.QuotaHeaderBinder;
import app.schedule.ui.ScheduleItemAdapter;
import app.schedule.ui.SpinnerRowHolder;
import app.schedule.ui.TodayChartHolder;
import app.schedule.ui.TodayHeaderBinder;
import app.schedule.ui.WeeklyHeaderBinder;
import app.schedule.ui.WeeklyUsageChartBinder;
import app.styleable.AnalyticsTracker;
import app.styleable.BaseHomeActivity;

import com.garvivel.remote.parental.R;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;

public class TimeManagementFragment extends AppSettingsFragment implements FooterRowHolder.FooterListener {

    /**
     * Day number from 1 to 7 with Monday as 1 and Sunday as 7, set in onCreateView and passed to
     * the eight-column and spinner rows.
     */
    protected int dayIndex;

    /**
     * Set in onCreateView from the hour of day: 14:00 gives 8 and midnight gives 0.
     */
    protected int hourBlock;

    /**
     * Day number from 0 to 6 with Sunday as 0, used by the today and week charts. It stays 0 until
     * onCreateView runs.
     */
    private int dayOfWeek = 0;

    protected App app;

    protected BaseAdapter chartAdapter;

    protected View overlayView;

    /**
     * Marks the app flagged as well as blocked, saves it at once and redraws every row so the
     * toggle and charts show the new state.
     */
    private void setBlocked(boolean blocked) {
        app.setBlocked(blocked);
        app.setFlagged(true);
        new ApplicationService(getActivity(), settings).updateApplicationWithChildren(app);
        chartAdapter.notifyDataSetChanged();
    }

    private void syncStats() {
        // Each callback runs after the request returns. Only onSuccess checks that the fragment is
        // still attached before redrawing the list with the fresh stats.
        new ReportSync(getContext(), settings).syncStats(app, new ReportSync.ReportCallback() {
            @Override
            public void onSuccess() {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                chartAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError(getActivity());
            }

            @Override
            public void onNetworkError() {
                new ChildFragmentLauncher().showJsonError(getActivity());
            }
        });
    }

    /**
     * Registers this fragment with the activity so back presses reach onBackPressed, then adds the
     * panel full-screen over the window content. It fades in over 500 ms. Every action ends with
     * hideOverlay, and a non-null Runnable makes the navigation wait until the overlay is gone.
     */
    private void showOverlay(final CoachSuggestionOverlay.SuggestionType type) {
        ((BaseHomeActivity) getActivity()).setCurrentFragment(this);

        final ViewGroup root = getActivity().getWindow().findViewById(android.R.id.content);
        final Context context = getContext();

        CoachSuggestionOverlay infoPanel = new CoachSuggestionOverlay(context, app, type)
                .setActions(new CoachSuggestionOverlay.CoachSuggestionActions() {

                    @Override
                    public void onFollowCoach() {
                        // An unfair block only closes the overlay. The app stays unblocked unless
                        // onBlockAnyway is chosen.
                        if (type == CoachSuggestionOverlay.SuggestionType.UnfairBlock) {
                            hideOverlay(null);

                        } else {
                            app.applyDefaultQuotas();
                            app.setFlagged(true);
                            new ApplicationService(context, settings).updateApplicationWithChildren(app);

                            // Refresh the UI.
                            chartAdapter.notifyDataSetChanged();
                            hideOverlay(null);
                        }
                    }

                    @Override
                    public void onQuotasGuide() {
                        // Only flags the app here. onResume saves a still-flagged app when a
                        // screen of this class resumes.
                        app.applyDefaultQuotas();
                        app.setFlagged(true);
                        hideOverlay(TimeManagementFragment.this.timePageAction());
                    }

                    @Override
                    public void onConfigureTimeslots() {
                        hideOverlay(TimeManagementFragment.this.timePageAction());
                    }

                    @Override
                    public void onBlockAnyway() {
                        setBlocked(true);
                        hideOverlay(null);
                    }

                    @Override
                    public void onOpenCategory() {
                        hideOverlay(TimeManagementFragment.this.categoryPageAction());
                    }

                    @Override
                    public void onCustomRules() {
                        hideOverlay(TimeManagementFragment.this.timePageAction());
                    }

                    @Override
                    public void onRemoveRules() {
                        // Clears the quotas and saves at once, unlike onQuotasGuide.
                        app.resetQuotas();
                        app.setFlagged(true);
                        new ApplicationService(context, settings).updateApplicationWithChildren(app);

                        // Refresh the UI
                        chartAdapter.notifyDataSetChanged();
                        hideOverlay(null);
                    }
                });

        overlayView = infoPanel.getView();
        root.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        overlayView.startAnimation(fadeIn);
    }

    /**
     * Replaces this screen with the rules page for the same app and settings.
     */
    private void openRulesPage() {
        RulesFragment rules = RulesFragment.newInstance(settings, app);
        new FragmentNavigator().replaceFragment(getFragmentManager(), rules);
    }

    private void openCategoryPage() {
        // Only valid when app is a CategoryApp. Any other App throws ClassCastException here, so
        // onRefresh checks it first.
        AppCategory category = ((CategoryApp) app).getCategory();
        // The category is passed to create as the App, so the new screen charts the whole
        // category.
        TimeManagementFragment time = create(settings, category);
        new FragmentNavigator().replaceFragment(getFragmentManager(), time);
    }

    /**
     * RulesFragment.newInstance returns a TimeManagementFragment subclass. When the category has
     * limits enabled, its app is swapped for the category so the rules apply to the whole
     * category.
     */
    private void openTimeManagementPage() {
        // Open the Time management fragment.
        TimeManagementFragment time = RulesFragment.newInstance(settings, app);
        if (app instanceof CategoryApp && ((CategoryApp) app).getCategory().isLimitsEnabled()) {
            time.app = ((CategoryApp) app).getCategory();
        }
        new FragmentNavigator().replaceFragment(getFragmentManager(), time);
    }

    /**
     * The app and settings are held only in fields of the new instance and are not put in an
     * arguments Bundle. The page view is logged to analytics on each call.
     */
    public static TimeManagementFragment create(Account settings, App app) {
        AnalyticsTracker.logMessage("[Page] Time Management");

        TimeManagementFragment time = new TimeManagementFragment();
        time.setSettings(settings);
        time.app = app;
        return time;
    }

    /**
     * The three page actions wrap navigation in a Runnable so hideOverlay can delay it until the
     * overlay has been removed.
     */
    private Runnable rulesPageAction() {
        return () -> openRulesPage();
    }

    private Runnable categoryPageAction() {
        return () -> openCategoryPage();
    }

    private Runnable timePageAction() {
        return () -> openTimeManagementPage();
    }

    @Override
    public void onPause() {
        // Closes any open overlay so it does not stay on the window after this screen leaves the
        // foreground.
        super.onPause();

        if (overlayView != null)
            hideOverlay(null);
    }

    /**
     * While the coach overlay is open this screen takes the back presses (showOverlay registers it
     * with the activity): back closes the overlay first, and otherwise leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (overlayView != null) {
            hideOverlay(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // Only an app in a category has a category page to open.
        if (app instanceof CategoryApp) {
            categoryPageAction().run();
        }
    }

    protected String getTitle() {
        // An iOS app shows its own name as the title, while other platforms show the generic
        // time-management title.
        if (app.getPlatform() == Platform.iOS) {
            return app.getName();
        }

        return getString(R.string.chart_time_management_title);
    }

    /**
     * Reuses convertView when the list supplies one and inflates a new row only when it is null.
     * The same holds for every get...View method below.
     */
    public View getEightColumnsView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_eight_columns, parent, false);
        }

        return new EightColumnsHolder(getContext(), dayIndex).bindView(convertView);
    }

    public View getEightColumnsSpinnerView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_eight_columns_spinner, parent, false);
        }

        return new SpinnerRowHolder(getContext(), app, dayIndex, null).bindView(convertView);
    }

    public View getFooterView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_footer, parent, false);
        }

        return new FooterRowHolder(app, this, getContext()).bindView(convertView);
    }

    /**
     * Index 0 binds the today header, index 2 binds the weekly header, and every other index binds
     * a quota header for the app.
     */
    public View getSectionHeaderView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_section_header, parent, false);
        }

        if (index == 0) {
            return new TodayHeaderBinder(getContext()).bindTodayView(convertView);
        } else if (index == 2) {
            return new WeeklyHeaderBinder(getContext()).bindWeeklyView(convertView);
        }

        return new QuotaHeaderBinder(getContext(), app, null).bindQuotaView(convertView);
    }

    public View getWeekChartView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_week_chart, parent, false);
        }
        // The week and today charts take the 0-based dayOfWeek, while the eight-column rows take
        // the 1-based dayIndex.
        return new WeeklyUsageChartBinder(getActivity(), app, dayOfWeek).bindView(convertView);
    }

    public View getTodayChartView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_today_chart, parent, false);
        }
        return new TodayChartHolder(getContext(), app, dayOfWeek).bindView(convertView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Cleanup.
        if (parent != null) {
            parent.removeAllViews();
        }

        // Update the title.
        if (getActionBarCompat() != null) {
            setTitle(getTitle());
            bindAppIcon(app.getOwner());
        }

        // Get the current time info.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. On a Wednesday (4) this
        // gives dayOfWeek 3 and dayIndex 3, and on a Sunday (1) it gives dayOfWeek 0 and dayIndex
        // 7.
        dayOfWeek = calendar.get (Calendar.DAY_OF_WEEK) - 1;
        int hourOfDay = calendar.get (Calendar.HOUR_OF_DAY);
        dayIndex = dayOfWeek != 0 ? dayOfWeek : 7;

        hourBlock = hourOfDay == 0 ? 0 : hourOfDay - 6;

        View view = inflater.inflate(R.layout.fragment_chart_time_management, parent, false);
        // The adapter has to exist before setAdapter, and the row getters read dayOfWeek and
        // dayIndex, which are set just above.
        createChartAdapter();

        // Finally set the adapter.
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(chartAdapter);

        // Stats are fetched only for an app whose mode is NOT_SET, and the list redraws when the
        // sync succeeds.
        if (app.getMode() == Grouping.NOT_SET) {
            syncStats();
        }

        return view;
    }

    /**
     * Expects overlayView to be non-null, because startAnimation is called on it. Callers in
     * onPause and onBackPressed check this first. The method clears the activity's current
     * fragment so back presses go to the activity again.
     */
    protected void hideOverlay(Runnable thenShowFragment) {
        if (getActivity() == null) {
            return;
        }

        ((BaseHomeActivity) getActivity()).setCurrentFragment(null);

        final ViewGroup root = getActivity().getWindow().findViewById(android.R.id.content);

        // Now remove the overlay.
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        overlayView.startAnimation(fadeOut);

        root.removeView(overlayView);
        // Setting overlayView to null marks the overlay as closed for onPause and onBackPressed.
        overlayView = null;

        // Run the action after the window is gone.
        if (thenShowFragment != null) {
            // Delays the action by 500 ms, the same length as the fade animations, before it
            // replaces the fragment.
            new Handler().postDelayed(thenShowFragment, 500);
        }
    }

    @Override
    public void onToggleClicked() {
        // An app with no usage is never blocked directly. The coach overlay appears instead, and
        // blocking happens only through onBlockAnyway.
        if (app.isBlocked()) {
            // Unblock if was blocked.
            setBlocked(false);

        } else if (app.hasNoUsage()) {
            showOverlay(CoachSuggestionOverlay.SuggestionType.UnfairBlock);

        } else {
            setBlocked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Saves an app that is still flagged when this screen comes back, which covers changes
        // that were only flagged, such as those from onQuotasGuide.
        if (app != null && app.isFlagged()) {
            new ApplicationService(getActivity(), settings).updateApplicationWithChildren(app);
        }
    }

    protected void createChartAdapter() {
        // Builds the list adapter in Charts mode for this app. Each row type maps to its view
        // getter, and a type with no case returns null.
        chartAdapter = new ScheduleItemAdapter(ScheduleItemAdapter.DisplayMode.Charts, app) {
            @Override
            public View createItemView(ScheduleItemAdapter.ItemType type, int index, View convertView, ViewGroup parent) {
                switch (type) {
                    case TodayChart:
                        return getTodayChartView(convertView, parent);

                    case ThisWeekChart:
                        return getWeekChartView(convertView, parent);

                    case SectionHeader:
                        return getSectionHeaderView(index, convertView, parent);

                    case EightColumns:
                        return getEightColumnsView(index, convertView, parent);

                    case EightColumnsWithSpinners:
                        return getEightColumnsSpinnerView(convertView, parent);

                    case Footer:
                        return getFooterView(convertView, parent);

                    default:
                        return null;
                }
            }
        };
    }

    @Override
    public void onAutoClicked() {
        // Opens the rules page directly only when quotas are enabled and at least one quota day is
        // set. For example, quotas enabled with 0 quota days shows the Automatic suggestion
        // overlay instead.
        if (app.isQuotaEnabled() && app.getQuotaDays() > 0) {
            rulesPageAction().run();
        } else {
            showOverlay(CoachSuggestionOverlay.SuggestionType.Automatic);
        }
    }
}
