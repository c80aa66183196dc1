/*
 * Lets the user start a timed schedule (work, dinner, sleep, or other with a custom message) for
 * several child profiles at once, and stop it again. A ListView shows one header row and then one
 * row per child. While no child has a running schedule, the header is a DinnerTimeHeader for
 * picking topic, text and duration, and the rows are checkboxes over the visible profiles. While
 * any child's end time is in the future, the header shows that schedule with a live countdown and
 * the rows list those children. The single action button sends one ProfileApi request per child,
 * each success callback sending the next, and reloadLists rebuilds both lists from the account
 * when the chain ends.
 */
package dinnertime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.account.Account;
import app.actions.BaseLoginFragment;
import app.api.ProfileApi;
import app.apps.AccountType;
import app.apps.ActivityCategory;
import app.apps.ChildRules;
import app.dialog.ChildFragmentLauncher;
import app.dialog2.PopupDialogFragment;
import app.styleable.AnalyticsTracker;
import app.text.RoundedBitmapUtil;

import com.garvivel.remote.parental.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

public class DinnerTimeFragment extends BaseLoginFragment {

    /**
     * Children to activate. reloadLists fills it with every visible profile, so all rows start
     * checked, and onChildClick toggles entries. During activation each child is removed once its
     * request succeeds.
     */
    private ArrayList<ChildRules> selectedChildren = new ArrayList<>();
    /**
     * Children whose end time is after now. When it is non-empty, the list switches to the
     * in-progress header and these children, and the button stops them.
     */
    private ArrayList<ChildRules> activeChildren = new ArrayList<>();
    /**
     * Picker header for topic, custom text and duration. getView creates it on first use and
     * reuses it, so activateSelected reads the same object the list shows.
     */
    private DinnerTimeHeader header;
    /**
     * At most one countdown runs. buildInProgressHeader cancels the previous one before starting
     * another, and the button handler, chain ends and onDestroy cancel it too.
     */
    private CountDownTimer countDownTimer = null;
    private Button actionButton;
    private ListView listView;
    private View progressBar;
    /**
     * Set when the in-progress header layout lacks its title or icon, so that onStart notifies the
     * adapter. It is never reset.
     */
    private boolean needsRefresh = false;

    public DinnerTimeFragment() {
    }

    private View.OnClickListener createButtonClickListener() {
        return this::onActionClick;
    }

    /**
     * Fills the child row at a list position, using child index position - 1 because row 0 is the
     * header. The row comes from activeChildren when it is non-empty and covers the index, else
     * from the visible profiles when they cover it. For example, with 2 active children, position
     * 2 shows activeChildren.get(1). A position past both lists gets a blank row, which also wipes
     * content left in a recycled view.
     */
    private View bindChildRow(int position, View reused, ViewGroup parent) {
        // Inflates only when the list offers no recycled view; a recycled view has every field
        // overwritten below.
        if (reused == null) {
            reused = LayoutInflater.from(getContext()).inflate(R.layout.list_item_child_dinner_time, parent, false);
        }
        TextView name = reused.findViewById(R.id.list_item_child_dinner_time_name);
        ImageView picture = reused.findViewById(R.id.list_item_child_dinner_time_avatar);
        ImageView kindIcon = reused.findViewById(R.id.list_item_child_dinner_time_kind_imageView);
        ImageView checkbox = reused.findViewById(R.id.list_item_child_dinner_time_checkbox);

        ChildRules childRules;
        if (activeChildren.size() > 0 && (position - 1) < activeChildren.size()) {
            childRules = activeChildren.get(position - 1);
        } else if ((position - 1) < settings.getVisibleProfiles().size()) {
            childRules = settings.getVisibleProfiles().get(position - 1);
        } else {
            name.setText("");
            picture.setImageResource(android.R.color.transparent);
            kindIcon.setImageResource(android.R.color.transparent);
            checkbox.setImageResource(android.R.color.transparent);
            return reused;
        }

        name.setText(childRules.getName());
        // A missing picture file falls back to the shared-profile image, or to a rounded add-photo
        // placeholder for other profiles.
        try {
            Bitmap childPicture = childRules.getPicture(getActivity());
            picture.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), childPicture));
        } catch (FileNotFoundException ignored) {
            if (childRules.isShared()) {
                picture.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.equip_partage));
            } else {
                Bitmap placeholder = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ajouter_photo);
                picture.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), placeholder));
            }
        }


        // AppKids accounts get the kids icon; every other account type gets the ado icon.
        if (childRules.getAccountType() == AccountType.AppKids) {
            kindIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_kids));
        } else {
            kindIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_ado));
        }

        // The check mark follows membership in selectedChildren, so recycled rows stay in step
        // with onChildClick.
        if (selectedChildren.contains(childRules)) {
            checkbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        } else {
            checkbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        }
        return reused;
    }

    /**
     * Builds the header shown while a schedule runs, from activeChildren.get(0): its schedule type
     * picks the icon and title, and its end time drives the countdown. It is only reached for view
     * type 1, so activeChildren is non-empty. It ignores reused and always inflates a fresh view,
     * so each call also restarts the timer on the new view.
     */
    private View buildInProgressHeader(View reused, ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_dinner_time_in_progress_header, parent, false);
        TextView title = v.findViewById(R.id.list_item_dinner_time_time_in_progress_title);
        ImageView icon = v.findViewById(R.id.list_item_dinner_time_time_in_progress_imageView);
        // If the layout lacks these views, the header is left blank and onStart refreshes the list
        // later.
        if(title == null || icon == null) {
            needsRefresh = true;
            return v;
        }
        // The first active child stands for the whole group. A schedule type outside these four
        // cases leaves icon and title as inflated.
        switch (activeChildren.get(0).getScheduleType()) {
            case Work:
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icbig_auboulot));
                title.setText(getString(R.string.dinner_time_multiple_currently_on, getString(R.string.dinner_time_multiple_topic_work)));
                break;
            case Dinner:
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icbig_atable));
                title.setText(getString(R.string.dinner_time_multiple_currently_on, getString(R.string.dinner_time_multiple_topic_dinner)));
                break;
            case Sleep:
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icbig_audodo));
                title.setText(getString(R.string.dinner_time_multiple_currently_on, getString(R.string.dinner_time_multiple_topic_sleep)));
                break;
            // Other has no fixed topic string, so the child's custom message becomes the title.
            case Other:
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icbig_pause));
                title.setText(getString(R.string.dinner_time_multiple_currently_on, activeChildren.get(0).getMessage()));
                break;
        }
        TextView duration = v.findViewById(R.id.list_item_dinner_time_time_in_progress_duration);
        // Cancelling first keeps one timer writing to the newest header instead of an older one
        // also updating a view no longer shown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Runs for the milliseconds left until the first active child's end time, ticking every
        // second.
        countDownTimer = new CountDownTimer(activeChildren.get(0).getDinnertimeEnd().getTime() - new Date().getTime(), 1000) {
            public void onTick(long millisUntilFinished) {
                // Splits the remainder into zero-padded parts. For example, 3725000 ms gives 3725
                // s, which is 1 h with 125 s left, then 2 min and 5 s, shown as 01, 02, 05.
                int seconds = (int) millisUntilFinished / 1000;
                int hours = seconds / 3600;
                seconds -= hours * 3600;
                int minutes = seconds / 60;
                seconds -= minutes * 60;

                String hoursText = (hours < 10 ? "0" : "") + hours;
                String minutesText = (minutes < 10 ? "0" : "") + minutes;
                String secondsText = (seconds < 10 ? "0" : "") + seconds;
                duration.setText(getString(R.string.child_coaching_countdown_dinner_time, hoursText, minutesText, secondsText));
            }

            // Nothing happens at zero; the in-progress header stays until the lists are reloaded.
            public void onFinish() {

            }


        }.start();

        return v;
    }

    /**
     * Starts the schedule when nothing runs and at least one child is checked, otherwise stops
     * every running one; with nothing active and nothing checked, no request is sent.
     * updateButtonText runs right away, before any reply, and the callbacks call it again when a
     * chain completes.
     */
    private void onActionClick(View theButton) {
        if(activeChildren.isEmpty() && !selectedChildren.isEmpty()) {
            activateSelected();
        } else if (!activeChildren.isEmpty()) {
            cancelCountDown();
            deactivateActive();
        }
        hideKeyboard();
        updateButtonText();
    }

    /**
     * Toggles the tapped child in selectedChildren and repaints only that row's checkbox, without
     * refreshing the whole list.
     */
    private void onChildClick(AdapterView parent, View item, int position, long rowId) {
        if (activeChildren.size() > 0 || position == 0) {
            // ignore rows while dinner time is running, and the header row
            return;
        }
        // Rows come from the visible profiles here, since no child is active.
        ChildRules target = settings.getVisibleProfiles().get(position - 1);
        ImageView checkbox = item.findViewById(R.id.list_item_child_dinner_time_checkbox);
        if (selectedChildren.contains(target)) {
            selectedChildren.remove(target);
            checkbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        } else {
            selectedChildren.add(target);
            checkbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        }
    }

    /**
     * The adapter holds no items of its own and reads the fragment's lists on every call, so
     * notifyDataSetChanged is enough after they change.
     */
    private BaseAdapter createAdapter() {
        return new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 3;
            } // dinner time header, time in progress header, child row

            @Override
            public int getCount() {
                // One header row plus the active children, or plus the visible profiles when none
                // is active. For example, 3 visible profiles with none active give 4 rows, and 2
                // active give 3.
                return (activeChildren.size() > 0 ? activeChildren.size() : settings.getVisibleProfiles().size()) + 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 is the picker header, type 1 the in-progress header, and type 2 a child
                // row; the values must stay below getViewTypeCount.
                if (position == 0 && activeChildren.isEmpty()) {
                    return 0;
                } else if (position == 0) {
                    return 1;
                }
                return 2;
            }

            @Override
            public Object getItem(int position) {
                // Rows are resolved by position inside getView, so no item or id is exposed.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View reused, ViewGroup parent) {
                if (getItemViewType(position) == 0) {
                    if (header == null) {
                        header = new DinnerTimeHeader(getContext(), DinnerTimeFragment.this);
                    }
                    return header.inflateView(reused, parent);
                } else if (getItemViewType(position) == 1) {
                    return buildInProgressHeader(reused, parent);
                } else {
                    return bindChildRow(position, reused, parent);
                }
            }
        };
    }

    /**
     * Stores the account in the inherited settings field, which every list, adapter and API call
     * reads. It is assigned directly, not through the arguments bundle.
     */
    public static DinnerTimeFragment newInstance(Account account) {
        DinnerTimeFragment frag = new DinnerTimeFragment();
        frag.settings = account;
        return frag;
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Validate label while no child is active, stop label otherwise, matching the branch
     * onActionClick will take.
     */
    private void updateButtonText() {
        if (activeChildren.isEmpty()) {
            actionButton.setText(getText(R.string.dialog_dinner_time_validate));
        } else {
            actionButton.setText(getText(R.string.dialog_dinner_time_stop));
        }
    }

    /**
     * Rebuilds both lists from the account. Every visible profile is selected, and those whose end
     * is strictly after now are active; a null end, or one at or before now, counts as not
     * running.
     */
    private void reloadLists() {
        selectedChildren.clear();
        activeChildren.clear();
        selectedChildren.addAll(settings.getVisibleProfiles());
        for (ChildRules curr : settings.getVisibleProfiles()) {
            if (curr.getDinnertimeEnd() != null && curr.getDinnertimeEnd().after(new Date())) {
                activeChildren.add(curr);
            }
        }
    }

    /**
     * Sends the schedule for selectedChildren.get(0) with the header's duration. On success it
     * moves that child to activeChildren and calls itself again, so requests go out one at a time.
     * The Other topic with empty custom text returns before anything is disabled or sent. Each
     * pass rewrites topic and message on all children still selected.
     */
    private void activateSelected() {
        if (header.getSelectedTopic() == ActivityCategory.Other && TextUtils.isEmpty(header.getCustomText())) {
            return;
        }

        // The button stays disabled and the progress bar visible across the whole chain; only the
        // last success or an error restores them.
        actionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        for (ChildRules curr : selectedChildren) {
            curr.setScheduleType(header.getSelectedTopic());
            curr.setMessage(header.getCustomText());
        }
        ProfileApi api = new ProfileApi(getActivity(), settings);
        final ChildRules sent = selectedChildren.get(0);
        api.setDinnertime(sent, header.getDuration(), new ProfileApi.ProfileCallback() {
            @Override
            public void onSuccess() {
                // If the activity is gone, the chain stops here with the button still disabled.
                if (isActivityUnavailable()) {
                    return;
                }
                // A selection found empty on reply is treated as the end of the chain, with the
                // same popup and reset as below.
                if (selectedChildren.isEmpty()) {
                    AnalyticsTracker.logMessage("[Pop-up] Dinner Time successfully activated");
                    DialogFragment frag = PopupDialogFragment.newInstance(22, null);
                    // The popup is shown only when getFragmentManager() is not null. An
                    // IllegalStateException while showing it is ignored so the screen still resets
                    // below.
                    if (frag != null && getFragmentManager() != null) {
                        try {
                            frag.show(getFragmentManager(), null);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                    cancelCountDown();
                    // Reloading recomputes activeChildren from the account's end times, so the
                    // running rows come from the profiles rather than from the list built during
                    // the chain.
                    reloadLists();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    updateButtonText();
                    actionButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                // Moving the sent child before the size check is what ends the recursion: each
                // success shrinks selectedChildren by one.
                activeChildren.add(sent);
                selectedChildren.remove(sent);
                if (selectedChildren.size() == 0) {
                    AnalyticsTracker.logMessage("[Pop-up] Dinner Time successfully activated");
                    DialogFragment frag = PopupDialogFragment.newInstance(22, null);
                    if (frag != null && getFragmentManager() != null) {
                        try {
                            frag.show(getFragmentManager(), null);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                    cancelCountDown();
                    reloadLists();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    updateButtonText();
                    actionButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                activateSelected();
            }

            @Override
            public void onJsonError() {
                // An error ends the chain. Children not yet sent stay selected, and the matching
                // error popup shows.
                new ChildFragmentLauncher().showJsonError(getActivity());
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onServerError() {
                new ChildFragmentLauncher().showServerError(getActivity());
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onConnectionError() {
                new ChildFragmentLauncher().showConnectionError(getActivity());
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Stops the schedule for activeChildren.get(0) by sending a duration of 0, then for the next
     * child on success until activeChildren is empty. Errors end the chain with the remaining
     * children still active, and unlike activation they do not refresh the list.
     */
    private void deactivateActive() {
        actionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ProfileApi api = new ProfileApi(getActivity(), settings);
        api.setDinnertime(activeChildren.get(0), 0, new ProfileApi.ProfileCallback() {
            @Override
            public void onSuccess() {
                if (isActivityUnavailable()) {
                    return;
                }
                if (activeChildren.isEmpty()) {
                    actionButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                // Clearing the message and setting the end to now makes reloadLists treat this
                // child as not running, since its end is no longer after now.
                activeChildren.get(0).setMessage(null);
                activeChildren.get(0).setDinnertimeEnd(new Date());
                activeChildren.remove(0);
                if (activeChildren.size() == 0) {
                    AnalyticsTracker.logMessage("[Pop-up] Dinner Time successfuly deactivated");
                    DialogFragment frag = PopupDialogFragment.newInstance(27, null);
                    if (frag != null && getFragmentManager() != null) {
                        try {
                            frag.show(getFragmentManager(), null);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                    cancelCountDown();
                    reloadLists();


                    // reloadLists may re-add profiles whose end is still in the future, so the
                    // list is cleared to put the screen back in selection mode.
                    activeChildren.clear();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    updateButtonText();
                } else {
                    // Returning here keeps the button disabled and the progress bar visible until
                    // the last child is stopped.
                    deactivateActive();
                    return;
                }
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onJsonError() {
                new ChildFragmentLauncher().showJsonError(getActivity());
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onServerError() {
                new ChildFragmentLauncher().showServerError(getActivity());
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onConnectionError() {
                new ChildFragmentLauncher().showConnectionError(getActivity());
                actionButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container before this fragment's view is added.
        if (container != null) {
            container.removeAllViews();
        }

        // Title and child photo are only changed when the activity has a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            setTitle(getString(R.string.menu_dinner_time_title));
            hideChildPhoto();
        }
        AnalyticsTracker.logMessage("[Page] Dinner Time");

        // The lists are filled before the adapter is attached, so the first getCount sees them.
        reloadLists();

        View v = inflater.inflate(R.layout.fragment_multiple_dinner_time, container, false);

        listView = v.findViewById(R.id.fragment_multiple_dinner_time_listView);
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener((parent, item, position, rowId) -> onChildClick(parent, item, position, rowId));
        actionButton = v.findViewById(R.id.fragment_multiple_dinner_time_button);
        actionButton.setOnClickListener(createButtonClickListener());
        // Needs actionButton assigned just above; progressBar is only used later by the click
        // handlers and callbacks.
        updateButtonText();

        progressBar = v.findViewById(R.id.fragment_multiple_dinner_time_progressBar);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the countdown so its ticks no longer write into the list header once the fragment
        // is destroyed.
        cancelCountDown();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Keeps the keyboard hidden on this screen. onResume sets the window back to adjust-pan.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores adjust-pan while visible, so the window pans instead of resizing when the
        // keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /*
        Refresh the list if an in-progress header could not be built earlier.
    */
    @Override
    public void onStart() {
        super.onStart();
        // Nothing to do unless a header build failed and the view exists. Since needsRefresh is
        // never cleared, once it is set, every later start refreshes the list.
        if(!needsRefresh || listView == null) {
            return;
        }

        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }


}
