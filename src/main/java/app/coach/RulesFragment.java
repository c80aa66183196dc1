/*
 * Shows and edits the quota and time-range rules of one app or category as a list of section
 * headers, spinner rows, day rows and hourly timeslot rows. The list is produced by an anonymous
 * ScheduleItemAdapter in Rules mode. Header toggles and row listeners write to the app and redraw
 * the whole list. When the app belongs to a category with an active restriction, a toggle is
 * undone and a confirmation dialog offers to reset the category's apps instead. iOS and SMS apps
 * get no quota header and a shorter row layout, and a spinner row's coach request lays a
 * CoachSuggestionOverlay over the activity's content view.
 */
package app.coach;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.EightColumnsTextLayout;

import app.account.Account;
import app.api.ApplicationService;
import app.device.App;
import app.device.CategoryApp;
import app.device.Platform;
import app.dialog2.PopupDialogFragment;
import app.schedule.ui.DayRowBinder;
import app.schedule.ui.EightColumnsHolder;
import app.schedule.ui.OnSlotsChangedListener;
import app.schedule.ui.QuotaHeaderBinder;
import app.schedule.ui.ScheduleHeaderBinder;
import app.schedule.ui.ScheduleItemAdapter;
import app.schedule.ui.SpinnerRowHolder;
import app.schedule.ui.TimeslotGridBinder;
import app.styleable.BaseHomeActivity;

public class RulesFragment extends TimeManagementFragment
        implements OnSlotsChangedListener, SpinnerRowHolder.RulesListener,
        SpinnerRowHolder.CoachSuggestionListener {

    /**
     * Holds eighteen timeslot labels, rebuilt in each onCreateView to follow the device's 24-hour
     * setting; timeslot rows index them by hourIndex, from 0 to 17.
     */
    private CharSequence[] hourLabels;

    /**
     * Held as fields so every rebind of a header hands its binder the same listener instance.
     */
    private CompoundButton.OnCheckedChangeListener quotaToggleListener = (compoundButton, isChecked) -> onQuotaToggleChanged(compoundButton, isChecked);

    private CompoundButton.OnCheckedChangeListener timeRangesToggleListener = (compoundButton, isChecked) -> onTimeRangesToggleChanged(compoundButton, isChecked);


    /**
     * When the category restriction applies, the app is left untouched and the switch is set back,
     * so the screen keeps showing the stored state.
     */
    private void onQuotaToggleChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isUnfairBlocked()) {
            showConfirmDialog();
            //switch state back
            compoundButton.setChecked(!isChecked);
        } else {
            // Any accepted change flags the app and redraws the list so that dependent rows
            // reflect it.
            app.setQuotaEnabled(isChecked);
            app.setFlagged(true);
            chartAdapter.notifyDataSetChanged();
        }
    }

    private void onTimeRangesToggleChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isUnfairBlocked()) {
            showConfirmDialog();
            //switch state back
            compoundButton.setChecked(!isChecked);
        } else {
            app.setTimeRangesEnabled(isChecked);
            app.setFlagged(true);
            chartAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the category into each of its apps, clears the category's own quota and time-range
     * switches, then turns both on for the chosen app. The copy runs before the category switches
     * are cleared, and the chosen app's switches are set last so they win over anything the loop
     * copied into it.
     */
    private void resetToDefaults(CategoryApp appInCategory) {
        for(CategoryApp app: appInCategory.getCategory().getApps()){
            app.copyFrom(appInCategory.getCategory());
        }
        appInCategory.getCategory().setQuotaEnabled(false);
        appInCategory.getCategory().setTimeRangesEnabled(false);
        appInCategory.setQuotaEnabled(true);
        appInCategory.setTimeRangesEnabled(true);
        chartAdapter.notifyDataSetChanged();
    }

    /**
     * app must be non-null, since the title and every row binder dereference it.
     */
    public static RulesFragment newInstance(Account settings, App app) {
        RulesFragment instance = new RulesFragment();
        instance.setSettings(settings);
        instance.app = app;
        return instance;
    }

    private void showConfirmDialog() {
        // Only called after isUnfairBlocked() returned true, which implies app is a
        // CategoryApp.
        CategoryApp category = (CategoryApp)app;
        // By the time the user answers, the caller has already reverted the toggle, and only
        // confirming runs resetToDefaults.
        PopupDialogFragment.newInstance(37, settings)
                .setOnConfirmListener(() -> resetToDefaults(category))
                .show(getFragmentManager(), null);
    }

    /**
     * Uses the same test as the overlay's choice of its category-rules variant.
     */
    private boolean isUnfairBlocked() {
        return (app instanceof CategoryApp) && (((CategoryApp)app).getCategory().hasActiveRestriction());
    }

    @Override
    protected String getTitle() {
        return app.getName();
    }

    /**
     * Maps list positions to row builders. On other platforms position 1 is the column header, 4
     * the day row, and 5 onward the timeslots, so position 5 reads hourLabels[0] and 22 reads
     * hourLabels[17]. Any other position would give a negative or too large label index.
     */
    @Override
    public View getEightColumnsView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_eight_columns, parent, false);
        }

        EightColumnsTextLayout eightColumnsTextLayout =
                view.findViewById(R.id.eight_columns_Layout);

        // Only the second-to-last chart row gets a bottom margin.
        if (position == ChartRowLayouts.getFullChartRows().length - 2) {
            ((ViewGroup.MarginLayoutParams) eightColumnsTextLayout.getLayoutParams()).bottomMargin
                    = view.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            eightColumnsTextLayout.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) eightColumnsTextLayout.getLayoutParams()).bottomMargin = 0;
            eightColumnsTextLayout.requestLayout();
        }

        // iOS and SMS lists have no column-header row, and the day row comes at position 1, so
        // their timeslots start at 2 and the label offset is 2 instead of 5.
        if (app.getPlatform() != Platform.iOS && app.getPlatform() != Platform.SMS) {
            if (position == 1) {
                return new EightColumnsHolder(getContext(), dayIndex).bindView(view);
            } else if (position == 4) {
                return new DayRowBinder(getContext(), app, dayIndex, this).bindView(view);
            } else {
                int hourIndex = position - 5;
                CharSequence label = hourLabels[hourIndex];
                return new TimeslotGridBinder(getContext(), app, label, dayIndex, hourBlock, hourIndex)
                        .bindView(view);
            }
        } else {
            if (position == 1) {
                return new DayRowBinder(getContext(), app, dayIndex, this).bindView(view);
            } else {
                int hourIndex = position - 2;
                CharSequence label = hourLabels[hourIndex];
                return new TimeslotGridBinder(getContext(), app, label, dayIndex, hourBlock, hourIndex)
                        .bindView(view);
            }
        }
    }

    @Override
    public View getEightColumnsSpinnerView(View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_eight_columns_spinner, parent, false);
        }

        // The fragment is passed to the holder both in the constructor and as the coach suggestion
        // listener; onRulesChanged and showCoachSuggestion below are its callbacks.
        return new SpinnerRowHolder(getContext(), app, dayIndex, this)
                .setCoachSuggestionListener(this)
                .bindView(view);
    }

    @Override
    public View getSectionHeaderView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_section_header, parent, false);
        }
        // Only non-iOS, non-SMS apps get the quota header at position 0; every other header is the
        // schedule header wired to the time-range toggle.
        if (app.getPlatform() != Platform.iOS && app.getPlatform() != Platform.SMS) {
            if (position == 0) {
                return new QuotaHeaderBinder(getContext(), app, quotaToggleListener).bindQuotaView(view);
            } else {
                return new ScheduleHeaderBinder(getContext(), app, timeRangesToggleListener).bindScheduleView(view);
            }
        } else {
            return new ScheduleHeaderBinder(getContext(), app, timeRangesToggleListener).bindScheduleView(view);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The labels are filled before delegating to the superclass, so they exist by the time any
        // timeslot row binds.
        if (DateFormat.is24HourFormat(getContext())) {
            hourLabels = new CharSequence[]{
                    getText(R.string.hour0_7),
                    getText(R.string.hour07),
                    getText(R.string.hour08),
                    getText(R.string.hour09),
                    getText(R.string.hour10),
                    getText(R.string.hour11),
                    getText(R.string.hour12),
                    getText(R.string.hour13),
                    getText(R.string.hour14),
                    getText(R.string.hour15),
                    getText(R.string.hour16),
                    getText(R.string.hour17),
                    getText(R.string.hour18),
                    getText(R.string.hour19),
                    getText(R.string.hour20),
                    getText(R.string.hour21),
                    getText(R.string.hour22),
                    getText(R.string.hour23),
            };
        } else {
            hourLabels = new CharSequence[]{
                    getText(R.string.hour0_7_am),
                    getText(R.string.hour07_am),
                    getText(R.string.hour08_am),
                    getText(R.string.hour09_am),
                    getText(R.string.hour10_am),
                    getText(R.string.hour11_am),
                    getText(R.string.hour12_am),
                    getText(R.string.hour13_am),
                    getText(R.string.hour14_am),
                    getText(R.string.hour15_am),
                    getText(R.string.hour16_am),
                    getText(R.string.hour17_am),
                    getText(R.string.hour18_am),
                    getText(R.string.hour19_am),
                    getText(R.string.hour20_am),
                    getText(R.string.hour21_am),
                    getText(R.string.hour22_am),
                    getText(R.string.hour23_am),
            };
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void createChartAdapter() {
        // Dispatches each adapter item type to the matching builder above; any other type yields
        // null.
        chartAdapter = new ScheduleItemAdapter(ScheduleItemAdapter.DisplayMode.Rules, app) {
            @Override
            public View createItemView(ItemType type, int position, View convertView,
                                       ViewGroup parent) {
                switch (type) {
                    case SectionHeader:
                        return getSectionHeaderView(position, convertView, parent);
                    case EightColumns:
                        return getEightColumnsView(position, convertView, parent);
                    case EightColumnsWithSpinners:
                        return getEightColumnsSpinnerView(convertView, parent);
                }
                return null;
            }
        };
    }

    /**
     * Both callbacks redraw the entire list rather than single rows.
     */
    @Override
    public void onRulesChanged() {
        chartAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSlotsChanged() {
        chartAdapter.notifyDataSetChanged();
    }

    /**
     * Marks this fragment as the activity's current fragment, then covers the window's content
     * view with the overlay and fades it in over 500 ms.
     */
    @Override
    public void showCoachSuggestion() {
        ((BaseHomeActivity) getActivity()).setCurrentFragment(this);

        ViewGroup container = getActivity().getWindow().findViewById(android.R.id.content);

        // UnfairQuotas skips the overlay's state tests and fills its table from the app's quotas
        // as they stand before the parent chooses.
        overlayView = new CoachSuggestionOverlay(getContext(), app, CoachSuggestionOverlay.SuggestionType.UnfairQuotas)
                .setUnfairQuotasActions(new CoachSuggestionOverlay.UnfairQuotasActions() {
                    @Override
                    public void onFollowCoach() {
                        // Default quotas are applied and the app is flagged before it is handed to
                        // the service; only then does the list redraw and the overlay close.
                        app.applyDefaultQuotas();
                        app.setFlagged(true);
                        new ApplicationService(getActivity(), settings).updateApplicationWithChildren(app);
                        chartAdapter.notifyDataSetChanged();
                        hideOverlay(null);
                    }

                    @Override
                    public void onKeepQuota() {
                        // Keeping the quota leaves the app unchanged; only the list redraws and
                        // the overlay closes.
                        chartAdapter.notifyDataSetChanged();
                        hideOverlay(null);
                    }
                })
                .getView();

        container.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(500);
        overlayView.startAnimation(fadeInAnim);
    }
}
