/*
 * Builds the settings screen as one list whose rows are placed by position: a notifications
 * header, an intro row, two notification checkbox rows, a children header, one row per child
 * profile, a preferences header and a statistics switch. The adapter derives every row type from
 * the profile count and the two-entry notification list, and each bind method maps its position
 * back to an index in those lists. Checkbox and switch clicks write straight into the account and
 * set one of two dirty flags, which onPause reads to choose which server update to send. Tapping a
 * child row opens its profile, while its delete icon asks for confirmation, calls the server, then
 * prunes local profile and device state.
 */
package app.licence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.account.Account;
import app.api.AccountService;
import app.api.ProfileApi;
import app.apps.AccountType;
import app.apps.ChildRules;
import app.device.Device;
import app.dialog.ChildFragmentLauncher;
import app.dialog2.PopupDialogFragment;
import app.drawer.DrawerFragment;
import app.styleable.AnalyticsTracker;
import app.text.RoundedBitmapUtil;

import com.garvivel.remote.parental.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends DrawerFragment {

    /**
     * Bound in setupList; deleteProfile disables it while a request is pending and refreshes it
     * through its adapter afterwards.
     */
    private ListView listView;
    /**
     * Set by the two push checkboxes and the statistics switch; when true, onPause sends an
     * account update.
     */
    private boolean prefsChanged = false;
    /**
     * Set by the two email checkboxes; when true, onPause sends a config update, which runs before
     * the account update if both flags are set.
     */
    private boolean notificationsChanged = false;

    /**
     * Row model for one notification line: its title, the click handlers for the push and email
     * checkboxes, and the checked state of each. The toggle methods keep these states in step with
     * the account, so a recycled row redraws with the right images.
     */
    private class NotificationRow {
        private String title;
        private boolean pushEnabled;
        private OnClickListener pushListener;
        private boolean emailEnabled;
        private OnClickListener emailListener;

        public NotificationRow(String title, OnClickListener pushListener, OnClickListener emailListener, boolean pushEnabled, boolean emailEnabled) {
            this.title = title;
            this.emailListener = emailListener;
            this.pushListener = pushListener;
            this.pushEnabled = pushEnabled;
            this.emailEnabled = emailEnabled;
        }

        public OnClickListener getPushListener() {
            return pushListener;
        }

        public OnClickListener getEmailListener() {
            return emailListener;
        }

        public String getTitle() {
            return title;
        }

        public boolean isPushEnabled() {
            return pushEnabled;
        }

        public boolean isEmailEnabled() {
            return emailEnabled;
        }

        /**
         * Setters return the row so calls can be chained.
         */
        public NotificationRow setPushEnabled(boolean pushEnabled) {
            this.pushEnabled = pushEnabled;
            return this;
        }

        public NotificationRow setEmailEnabled(boolean emailEnabled) {
            this.emailEnabled = emailEnabled;
            return this;
        }
    }

    /**
     * Rebuilt by setupList with two rows: index 0 is new app install and index 1 is time request,
     * shown at list positions 2 and 3.
     */
    private List<NotificationRow> items = new ArrayList<>();

    /**
     * The adapter has no backing item objects, so getItem and getItemId return placeholders and
     * onItemClick works from the position alone.
     */
    private BaseAdapter createAdapter() {
        return new BaseAdapter() {

            @Override
            public int getCount() {
                // Five fixed rows (three headers, the intro and the preferences switch), plus one
                // row per child, plus the notification rows. With two children: 5 + 2 + 2 = 9
                // rows, so 0 header, 1 intro, 2-3 notifications, 4 header, 5-6 children, 7 header,
                // 8 preferences.
                return 5 + settings.getProfileList().size() + items.size();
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
            public View getView(int position, View convertView, ViewGroup parent) {
                // Dispatches on the type from getItemViewType; ListView only hands back a
                // convertView from a row of the same type, so each bind method receives its own
                // layout.
                switch (getItemViewType(position)) {
                    case 0:
                        return getHeaderView(position, convertView, parent);
                    case 1:
                        return getChildView(position, convertView, parent);
                    case 2:
                        return getPreferencesView(convertView, parent);
                    case 3:
                        return getNotificationsIntroView(convertView, parent);
                    case 4:
                        return getNotificationView(position, convertView, parent);
                }

                return null;
            }

            @Override
            public int getViewTypeCount() {
                // ListView sizes its recycling pools from this count, so it must cover the type
                // values 0 to 4 returned below.
                return 5;
            }

            // Rows: headers at 0, 4 and after the children, notifications intro at 1,
            // notification rows at 2-3, children from 5, preferences last
            @Override
            public int getItemViewType(int position) {
                // The header test runs first, so with no children position 5 is the preferences
                // header rather than a child; position 6 is then the preferences row and the count
                // is 7.
                if (position == 0 || position == 4 || position == (5 + settings.getProfileList().size()))
                    return 0;
                if (position == (5 + settings.getProfileList().size() + 1))
                    return 2;
                if (position == 1) {
                    return 3;
                }
                // Children fill positions 5 through 4 + N, where N is the profile count, and are
                // indexed as position - 5.
                if (position > 4 && position < (5 + settings.getProfileList().size())) {
                    return 1;
                }
                // Only positions 2 and 3 reach this point: the two notification rows.
                return 4;
            }
        };
    }

    private void setupList(View view) {
        // Clearing first keeps the list at two rows when the view is created again for the same
        // fragment instance.
        if (!items.isEmpty()) {
            items.clear();
        }
        // Each row takes its starting checked states from the account; for new app install, push
        // follows NewAppAlert and email follows NewAppNotice.
        items.add(new NotificationRow(getString(R.string.fragment_settings_notifications_new_app_install), newAppInstallPushListener(), newAppInstallEmailListener(), settings.isNewAppAlert(), settings.isNewAppNotice()));
        // For time request, push follows RequestNotice and email follows RequestAlert, the same
        // flags that toggleTimeRequestPush and toggleTimeRequestEmail flip.
        items.add(new NotificationRow(getString(R.string.fragment_settings_notifications_time_request), timeRequestPushListener(), timeRequestEmailListener(), settings.isRequestNotice(), settings.isRequestAlert()));
        listView = view.findViewById(R.id.fragment_child_profiles_listView);
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener((parent, itemView, position, id) -> onItemClick(parent, itemView, position, id));
    }

    /**
     * Writes the switch state into the account at once; the server gets it only when onPause sends
     * the account update.
     */
    private void onPreferenceSwitched(CompoundButton buttonView, boolean isChecked) {
        prefsChanged = true;
        settings.setCollectStats(isChecked);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only child rows react; headers, notification rows and the preferences row do nothing.
        // With three children, for example, position 6 opens the profile at index 1.
        if (position > 4 && position < (5 + settings.getProfileList().size())) {
            final ChildRules child = settings.getProfileList().get(position - 5);
            navigateForward(ChildProfileFragment.newInstance(settings, child));
            // Swiping stays off until this fragment's onResume turns it back on.
            disableDrawerSwipe();
            selectSection(DrawerSection.MyFamily);
        }
    }


    private void deleteProfile(final ChildRules child) {

        // Disabled so no further row taps start while the delete request is pending; each callback
        // turns it back on if the fragment is still attached.
        listView.setEnabled(false);
        new ProfileApi(getActivity().getApplicationContext(), settings).deleteProfile(child, new ProfileApi.ProfileCallback() {
            @Override
            public void onSuccess() {
                // The answer can arrive after the fragment has left its activity, so view and
                // state updates only run while it is still attached.
                if (getActivity() != null && isAdded() && !isDetached()) {
                    // Removed from both collections so the adapter count and other readers of the
                    // child profiles agree.
                    settings.getProfileList().remove(child);
                    settings.getChildProfiles().remove(child);
                    // Each device of the deleted child lowers the launch target by one and
                    // drops its device, keyed by session id.
                    for (Device appInstance : child.getDeviceList()) {
                        // Example: a child with two devices lowers the launch target by two and
                        // removes both session keys.
                        settings.setLaunchTarget(settings.getLaunchTarget() - 1);
                        settings.getDevices().remove(appInstance.getSession().getKey());
                    }
                    Toast.makeText(getActivity(), getString(R.string.toast_message), Toast.LENGTH_LONG).show();
                    // The list is enabled again and the adapter notified, so getCount drops by one
                    // and the rows after the deleted child shift up.
                    listView.setEnabled(true);
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onConnectionError() {
                if (getActivity() != null && isAdded() && !isDetached()) {
                    // Every failure path enables the list again before showing its popup.
                    listView.setEnabled(true);
                    new ChildFragmentLauncher().showConnectionError(getActivity());
                }
            }

            @Override
            public void onJsonError() {
                if (getActivity() != null && isAdded() && !isDetached()) {
                    listView.setEnabled(true);
                    new ChildFragmentLauncher().showServerError(getActivity());
                }
            }

            @Override
            public void onServerError() {
                if (getActivity() != null && isAdded() && !isDetached()) {
                    listView.setEnabled(true);
                    new ChildFragmentLauncher().showJsonError(getActivity());
                }
            }
        });
    }

    private void confirmDelete(final ChildRules child, View view) {
        // The profile is deleted only when the dialog's confirm listener runs.
        PopupDialogFragment.newInstance(17, settings)
                .setOnConfirmListener(() -> deleteProfile(child))
                .show(getFragmentManager(), null);
    }

    private void pushSettings(Context context) {
        // Used as the completion callback of updateConfig in onPause, so the account update is
        // sent after the config update.
        new AccountService(context, settings).updateAccount();
    }

    /**
     * Flips the new-app push flag in three places: the account, row 0 of items, and the clicked
     * checkbox image, so the screen and any later redraw agree. It marks preferences, not
     * notifications, as changed.
     */
    private void toggleNewAppInstallPush(View imageView) {
        prefsChanged = true;
        if (settings.isNewAppAlert()) {
            settings.setNewAppAlert(false);
            items.get(0).setPushEnabled(false);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        } else {
            settings.setNewAppAlert(true);
            items.get(0).setPushEnabled(true);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        }
    }

    /**
     * Email counterpart for row 0: flips NewAppNotice and marks notificationsChanged, which
     * onPause sends through updateConfig.
     */
    private void toggleNewAppInstallEmail(View imageView) {
        notificationsChanged = true;
        if (settings.isNewAppNotice()) {
            items.get(0).setEmailEnabled(false);
            settings.setNewAppNotice(false);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        } else {
            settings.setNewAppNotice(true);
            items.get(0).setEmailEnabled(true);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        }
    }

    /**
     * Push toggle for the time request row at index 1, driven by RequestNotice; marks
     * prefsChanged.
     */
    private void toggleTimeRequestPush(View imageView) {
        prefsChanged = true;
        if (settings.isRequestNotice()) {
            settings.setRequestNotice(false);
            items.get(1).setPushEnabled(false);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        } else {
            settings.setRequestNotice(true);
            items.get(1).setPushEnabled(true);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        }
    }

    /**
     * Email toggle for the time request row, driven by RequestAlert; marks notificationsChanged.
     */
    private void toggleTimeRequestEmail(View imageView) {
        notificationsChanged = true;
        if (settings.isRequestAlert()) {
            settings.setRequestAlert(false);
            items.get(1).setEmailEnabled(false);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        } else {
            settings.setRequestAlert(true);
            items.get(1).setEmailEnabled(true);
            ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        }
    }

    /**
     * Logs the page view, then passes the account to the new fragment through its settings field
     * rather than through arguments.
     */
    public static SettingsFragment newInstance(Account account) {
        AnalyticsTracker.logMessage("[Page] Settings");
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.settings = account;
        return settingsFragment;
    }

    public View getChildView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_settings_child, parent, false);
        }
        final View elevationLayout = v.findViewById(R.id.elevated_layout);
        // Only the last child row, at position N + 4, gets the bottom margin; with three children
        // that is position 7. Other rows reset it to 0 because a recycled view may still carry the
        // margin from an earlier last row.
        if (position == (settings.getProfileList().size() + 4)) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) elevationLayout.getLayoutParams();
            lp.bottomMargin = v.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            elevationLayout.requestLayout();
        } else {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) elevationLayout.getLayoutParams();
            lp.bottomMargin = 0;
            elevationLayout.requestLayout();
        }
        // Child index is position - 5, since the first child sits right after the header at 4.
        final ChildRules child = settings.getProfileList().get(position - 5);
        final TextView textView = v.findViewById(R.id.list_item_child_profiles_name);
        textView.setText(child.getName());
        final Bitmap picture;
        final ImageView imageView = v.findViewById(R.id.list_item_child_profiles_avatar);
        // If the picture file is missing, the add-photo placeholder is shown instead, rounded the
        // same way.
        try {
            picture = child.getPicture(getActivity());
            imageView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), picture));
        } catch (FileNotFoundException e) {
            final Bitmap photo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ajouter_photo);
            imageView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), photo));
        }
        final ImageView appKidsOrAdoKind = v.findViewById(R.id.list_item_child_profiles_kind_imageView);
        // A null account type hides the badge but keeps its space; AppKids shows the kids badge
        // and any other type shows the ado badge.
        if (child.getAccountType() == null) {
            appKidsOrAdoKind.setVisibility(View.INVISIBLE);
        } else if (child.getAccountType() == AccountType.AppKids) {
            appKidsOrAdoKind.setVisibility(View.VISIBLE);
            appKidsOrAdoKind.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_kids));
        } else {
            appKidsOrAdoKind.setVisibility(View.VISIBLE);
            appKidsOrAdoKind.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_ado));
        }
        final ImageView imageDelete = v.findViewById(R.id.list_item_child_delete_imageView);
        // Set again on every bind because the row view may be recycled from another child.
        imageDelete.setOnClickListener(childDeleteListener(child));
        return v;
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_settings_header, parent, false);
        }
        final TextView textView = v.findViewById(R.id.textView);
        // Position 0 titles the notifications section, 4 the children section, and the only other
        // header, at 5 + N, the preferences section.
        if (position == 0) {
            textView.setText(getString(R.string.fragment_settings_notifications_title));
        } else if (position == 4) {
            textView.setText(getString(R.string.fragment_settings_child_title));
        } else {
            textView.setText(getString(R.string.fragment_settings_preferences_title));
        }
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    public View getNotificationsIntroView(View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_settings_notifications_intro, parent, false);
        }
        // The intro row shows no data, so the inflated layout is returned unchanged.
        return v;
    }

    public View getNotificationView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_settings_notifications, parent, false);
        }
        final View elevationLayout = v.findViewById(R.id.elevated_layout);
        // Position 3 is the last notification row and gets the bottom margin; position 2 resets it
        // to 0 in case the view is recycled.
        if (position == 3) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) elevationLayout.getLayoutParams();
            lp.bottomMargin = v.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            elevationLayout.requestLayout();
        } else {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) elevationLayout.getLayoutParams();
            lp.bottomMargin = 0;
            elevationLayout.requestLayout();
        }
        final TextView textView = v.findViewById(R.id.settings_notifications_textView);
        // Position 2 maps to items index 0 and position 3 to index 1.
        NotificationRow item = items.get(position - 2);
        textView.setText(item.getTitle());
        final ImageView pushCheckbox = v.findViewById(R.id.settings_notifications_checkbox2);
        // Listeners and images are set on every bind because the checked state lives in the row
        // model, not in the view.
        pushCheckbox.setOnClickListener(item.getPushListener());
        if (item.isPushEnabled())
            pushCheckbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        else
            pushCheckbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        final ImageView emailCheckbox = v.findViewById(R.id.settings_notifications_checkbox);
        emailCheckbox.setOnClickListener(item.getEmailListener());
        if (item.isEmailEnabled())
            emailCheckbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_valid));
        else
            emailCheckbox.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
        return v;
    }

    public View getPreferencesView(View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_settings_preferences, parent, false);
        }
        final SwitchCompat pref = v.findViewById(R.id.settings_preferences_switch);
        pref.setChecked(settings.isCollectStats());
        // The listener stores the switch state in the account and marks preferences as changed.
        pref.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsFragment.this.onPreferenceSwitched(buttonView, isChecked));
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views already in the container are removed before this fragment's layout is inflated.
        if (container != null) {
            container.removeAllViews();
        }
        setHasOptionsMenu(true);

        // Title and child photo are changed only when an action bar exists.
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.child_profiles_list_acbar_title));
            hideChildPhoto();
        }
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // setupList looks up the list inside the inflated view, so it runs before the view is
        // returned.
        setupList(fragmentView);
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        setupDrawer(drawerLayout);
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dirty flags choose what to send: with both set, updateConfig runs and its callback
        // then runs updateAccount; with only email changes, updateConfig runs alone; with only
        // push or statistics changes, updateAccount runs alone.
        if (getActivity() != null && settings != null) {
            // The activity is kept in a local so the deferred callback has a context.
            final Context context = getActivity();
            if (prefsChanged && notificationsChanged) {
                new AccountService(getActivity(), settings).updateConfig(() -> pushSettings(context));
            } else if (notificationsChanged) {
                new AccountService(getActivity(), settings).updateConfig(null);
            } else if (prefsChanged) {
                new AccountService(getActivity(), settings).updateAccount();
            }
        }
    }

    public OnClickListener childDeleteListener(final ChildRules child) {
        // Each click opens the delete confirmation for the child this listener was created with.
        return v -> confirmDelete(child, v);
    }

    public OnClickListener newAppInstallPushListener() {
        return v -> toggleNewAppInstallPush(v);
    }

    public OnClickListener newAppInstallEmailListener() {
        return v -> toggleNewAppInstallEmail(v);
    }

    public OnClickListener timeRequestPushListener() {
        return v -> toggleTimeRequestPush(v);
    }

    public OnClickListener timeRequestEmailListener() {
        return v -> toggleTimeRequestEmail(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns swiping back on after onItemClick turned it off for a child profile, and marks
        // Settings as the current drawer section.
        enableDrawerSwipe();
        selectSection(DrawerSection.Settings);
    }
}
