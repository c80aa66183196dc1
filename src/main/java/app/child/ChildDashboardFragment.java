/*
 * Builds the list adapter for one child's dashboard and chooses each row by its position. The rows
 * are a message count row, then a usage chart or an iOS intro, then the coach section, then the
 * rules header, then one row per device. The coach section row also sets up the free-time switch
 * and its countdown, and queues a coaching sync and an adapter refresh through a status resolver.
 * Free-time state is kept in the child's end dates and in the single `countDownTimer`.
 * `newInstance` supplies the account, child and refresh listener that the row builders read.
 */
package app.child;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.account.Account;
import app.apps.ChildRules;
import app.device.App;
import app.api.ApplicationService;
import app.api.ProfileApi;
import app.dialog.ChildFragmentLauncher;
import app.dialog.ChildStatusResolver;
import app.dialog.UsageDetailNavigator;
import app.dialog2.DinnerFreeTimeDialog;
import app.usage.ReportDay;
import app.schedule.ui.CoachSectionBinder;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

import java.util.Date;

/**
 * Dashboard list for one child: a single placeholder row when there is no child or no
 * devices, otherwise four fixed rows followed by one row per device.
 */
public class ChildDashboardFragment extends ChildChartFragment {

    /**
     * Built once by `createAdapter` and then reused, so `refreshAdapter` and the sync callbacks
     * all notify the same adapter.
     */
    private BaseAdapter dashboardAdapter;
    /**
     * May be null; `onCoachActionClick` checks it before calling.
     */
    private RefreshListener refreshListener;
    /**
     * Rebound every time the coach section row is built, so the timer and the toggle handler write
     * to whichever views were bound last.
     */
    private TextView freeTimeCountDownText;
    private SwitchCompat freeTimeSwitch;
    /**
     * The only running countdown. It is cancelled before being replaced, when free time is
     * switched off, and in `onDestroyView`.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set from `child.selectMainOverLimitApp()` each time the coach section is built;
     * `startCoachingSync` sends it only when it is non-null and flagged.
     */
    private App coachingState ;

    /**
     * Passed to each new `ChildUsageViewHolder`. The holder steps through days on its own copy, so
     * a rebuilt usage row starts from this day again.
     */
    private ReportDay selectedDay = ReportDay.Today;


    /**
     * Reuses a recycled view when there is one; the intro layout gets no data bound to it.
     */
    private View createIntroItemView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_chart_child_ios_intro, parent, false);
        }

        return convertView;
    }

    public static ChildDashboardFragment newInstance(Account account, ChildRules child, RefreshListener refreshListener) {
        ChildDashboardFragment fragment = new ChildDashboardFragment();
        fragment.setSettings(account);
        fragment.child = child;
        fragment.refreshListener = refreshListener;
        return fragment;
    }

    /**
     * Inflates only when there is no view to recycle, but creates a new holder every time. Holder
     * state such as the shown day or a pending load does not survive a rebind.
     */
    private View createUsageItemView(View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_chart_child_uses, parent, false);
        }

        ChildUsageViewHolder viewHolder = new ChildUsageViewHolder(settings, this,convertView, child, selectedDay);
        viewHolder.buildView();

        return convertView;
    }



    /**
     * Clicked from the placeholder row; asks the host to reload through the optional listener.
     */
    private void onCoachActionClick(View view) {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * `createAdapter` returns the cached adapter, so this only tells the list to redraw.
     */
    private void refreshAdapter() {
        createAdapter().notifyDataSetChanged();
    }


    /**
     * Three cases. While dinner time is still running, the switch flips back and a toast explains
     * why. Turning the switch on when no free time is running opens the dialog: "done" starts the
     * countdown and "cancel" turns the switch off. Turning it off while free time is running stops
     * the timer and clears free time on the server.
     */
    private void onFreeTimeToggled(CompoundButton compoundButton, boolean isChecked) {
        if (child.getDinnertimeEnd() != null && child.getDinnertimeEnd().after(new Date())) {
            String message = requireContext().getString(R.string.child_coaching_free_time_toast_alert);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            freeTimeSwitch.setChecked(!isChecked);
        } else {
            // Turning the switch on while free time is already running does nothing. This is the
            // path taken when `startFreeTimeCountdown` calls `setChecked(true)`, so the dialog is
            // not reopened.
            if (isChecked) {
                if (child.getFreetimeEnd() == null || child.getFreetimeEnd().before(new Date())) {
                    freeTimeSwitch.setChecked(true);
                    DinnerFreeTimeDialog dialog = DinnerFreeTimeDialog.newInstance(settings, child);
                    dialog.setOnDoneListener(this::startFreeTimeCountdown);
                    dialog.setOnCancelListener(() -> freeTimeSwitch.setChecked(false));
                    dialog.show(getChildFragmentManager(), null);
                }
            } else {
                if (child.getFreetimeEnd() != null && child.getFreetimeEnd().after(new Date())) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    freeTimeCountDownText.setText(requireContext().getString(R.string.child_coaching_free_time_reactivating));
                    // The text shows the reactivating state until the call returns. On success,
                    // the end date is set to now so that later checks treat free time as over.
                    new ProfileApi(getActivity(), settings).clearFreetime(child, new ProfileApi.ProfileCallback() {
                        @Override
                        public void onSuccess() {
                            // The callback can arrive after the fragment is detached; `getString`
                            // and the toast need it to be added.
                            if (isAdded()) {
                                freeTimeCountDownText.setText(getString(R.string.disable_text));
                                child.setFreetimeEnd(new Date());
                                Toast.makeText(getActivity(), getString(R.string.rules_reactivated), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onConnectionError() {
                            new ChildFragmentLauncher().showConnectionError(getActivity());
                        }

                        @Override
                        public void onServerError() {
                            new ChildFragmentLauncher().showServerError(getActivity());
                        }

                        @Override
                        public void onJsonError() {
                            new ChildFragmentLauncher().showJsonError(getActivity());
                        }
                    });
                }
            }
        }
    }


    /**
     * For iOS-only children the controls are hidden, and neither a listener nor a countdown is
     * set. The listener is attached before `startFreeTimeCountdown`, so that method's
     * `setChecked(true)` passes through `onFreeTimeToggled`, which ignores it while free time is
     * still running.
     */
    private void initFreeTimeViews(View content) {

        freeTimeCountDownText = content.findViewById(R.id.free_time_countDown_textView);
        freeTimeSwitch = content.findViewById(R.id.child_section_free_time_switch);

        if (child.isIosOnly()) {
            freeTimeCountDownText.setVisibility(View.INVISIBLE);
            freeTimeSwitch.setVisibility(View.INVISIBLE);
            return;
        }

        freeTimeSwitch.setOnCheckedChangeListener(this::onFreeTimeToggled);

        startFreeTimeCountdown();
    }

    /**
     * Sends the flagged app through `updateApplication`. Every callback redraws the adapter;
     * `onComplete` also shows the connection error and `onUnauthorized` shows the server error.
     */
    private void startCoachingSync() {
        if (coachingState != null && coachingState.isFlagged()) {
            new ApplicationService(getActivity(), settings).updateApplication(coachingState, new ApplicationService.ApplicationCallback() {
                @Override
                public void onSuccess() {
                    createAdapter().notifyDataSetChanged();
                }

                @Override
                public void onComplete() {
                    createAdapter().notifyDataSetChanged();
                    new ChildFragmentLauncher().showConnectionError(getActivity());
                }

                @Override
                public void onUnauthorized() {
                    createAdapter().notifyDataSetChanged();
                    new ChildFragmentLauncher().showServerError(getActivity());
                }
            });
        }
    }



    /**
     * Shown in place of the whole list. The coach action view may be missing from the layout, so
     * it is null-checked before a listener is attached.
     */
    private View createNoDevicePlaceholderView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_no_device_placeholder, parent, false);
        }

        TextView textTitle = convertView.findViewById(R.id.managed_devices_nothing_title_textView);
        textTitle.setText(getString(R.string.child_devices_nothing_managed_by_child, child.getName()));

        View coachActionView = convertView.findViewById(R.id.managed_devices_coach_action);
        if (coachActionView != null) {
            coachActionView.setOnClickListener((view) -> onCoachActionClick(view));
        }

        bindPicture(convertView);

        return convertView;
    }

    /**
     * Always inflates a new view and ignores `convertView`. Both pending actions use the same key
     * and are added sync first, then refresh. The free-time views are found in `root` before the
     * binder returns the bound view.
     */
    private View createCoachSectionView(View convertView, ViewGroup parent) {
        View root = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_coach_section, parent, false);
        coachingState = child.selectMainOverLimitApp();

        ChildStatusResolver statusResolver = new ChildStatusResolver(settings, this);
        statusResolver.addPendingAction(this::startCoachingSync, "ChildUsageIsOverlimitMoreThan48h");
        statusResolver.addPendingAction(this::refreshAdapter, "ChildUsageIsOverlimitMoreThan48h");

        initFreeTimeViews(root);

        return new CoachSectionBinder(child, statusResolver).bind(root);
    }

    /**
     * Called by the usage holder's day title, usage title and header clicks, each passing the
     * holder's current day.
     */
    public void showDayPicker(ReportDay defaultSelectedDay) {
        // Requires a parent fragment, because the detail is opened in the parent's fragment manager.
        new UsageDetailNavigator(settings, child).openUsageDetail(getParentFragment().getFragmentManager(), defaultSelectedDay);
    }


    /**
     * Does nothing unless the free-time end date is in the future. It runs when the coach section
     * is built and as the free-time dialog's done listener.
     */
    public void startFreeTimeCountdown() {
        if (child.getFreetimeEnd() != null && child.getFreetimeEnd().after(new Date())) {
            freeTimeSwitch.setChecked(true);
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // The duration is the time left until getFreetimeEnd, ticking every second. Any previous
            // timer is cancelled first, so only one timer writes the text.
            countDownTimer = new CountDownTimer(child.getFreetimeEnd().getTime() - new Date().getTime(), 1000) {
                // Splits the remaining time into hours, minutes and seconds. For 3,725,000 ms
                // left: 3725 s gives 1 hour, 125 s remain, so 2 minutes and 5 seconds, shown as
                // "01", "02", "05". The cast to int happens before the division, so the remaining
                // milliseconds must fit in an int, about 24.8 days.
                public void onTick(long millisUntilFinished) {

                    int seconds = (int) millisUntilFinished / 1000;
                    int hours = seconds / 3600;
                    seconds = seconds - (hours * 3600);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;
                    String timeLeftHour = "";
                    String timeLeftMinute = "";
                    String timeLeftSecond = "";


                    // Pads each part to two digits; hours above 99 are shown with three digits.
                    if (hours < 10) {
                        timeLeftHour += "0";
                    }
                    timeLeftHour += hours;

                    if (minutes < 10) {
                        timeLeftMinute += "0";
                    }
                    timeLeftMinute += minutes;

                    if (seconds < 10) {
                        timeLeftSecond += "0";
                    }
                    timeLeftSecond += seconds;


                    freeTimeCountDownText.setText(freeTimeSwitch.getContext().getString(R.string.child_coaching_countdown_free_time, timeLeftHour, timeLeftMinute, timeLeftSecond));
                }


                // Only changes the text; the switch itself stays checked.
                public void onFinish() {
                    freeTimeCountDownText.setText(freeTimeSwitch.getContext().getString(R.string.disable_text));

                }
            };
            countDownTimer.start();
        }
    }


    /**
     * Stops the ticks so they do not keep writing into views of a destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    @Override
    protected final BaseAdapter createAdapter() {
        if (dashboardAdapter == null) {
            dashboardAdapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    return child == null || child.getDeviceList().isEmpty() ? 1 : child.getDeviceList().size() + 4;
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
                    // Four fixed rows plus one type shared by all device rows.
                    return child == null || child.getDeviceList().isEmpty() ? 1 : 5;
                }

                @Override
                public int getItemViewType(int position) {
                    // Positions 0–3 map to their own type, and every later position maps to 4.
                    return position == 0
                            ? 0
                            : position == 1
                            ? 1
                            : position == 2
                            ? 2
                            : position == 3
                            ? 3
                            : 4;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // This check comes before any position check, so without devices every
                    // position gets the placeholder.
                    if (child == null || child.getDeviceList().isEmpty()) {
                        // No child loaded or no entries: show the placeholder.
                        return createNoDevicePlaceholderView(convertView, parent);
                    } else if (position == 0) {
                        return getMessageCountView(convertView, parent);
                    } else if (position == 1) {
                        // iOS-only children get the static intro instead of the usage chart.
                        return child.isIosOnly() ? createIntroItemView(convertView, parent) : createUsageItemView(convertView, parent);
                    } else if (position == 2) {
                        return createCoachSectionView(convertView, parent);
                    } else if (position == 3) {
                        return getRulesHeaderView(convertView, parent, position);
                    } else {
                        // Get the current entry
                        return getDeviceView(convertView, parent, position);
                    }
                }
            };
        }

        return dashboardAdapter;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Logs a different page name for shared children.
        if (child.isShared()) {
            AnalyticsTracker.logMessage("[Page] Shared Device");
        } else {
            AnalyticsTracker.logMessage("[Page] Dashboard Digital Coach Child");
        }
    }

    /**
     * Implemented by the host; called from the placeholder's coach action.
     */
    public interface RefreshListener {
        void onRefresh();
    }


}
