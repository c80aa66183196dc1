/*
 * Lists the account's device licences, shows how many are free, and lets the user delete a licence
 * or open a device's edit screen. onCreateView restores the Account if needed, then bindSummary
 * fills the summary labels and, when the in-use count is not zero, copies the account's device map
 * into the licences list that backs a BaseAdapter. Each row's delete button opens a confirmation
 * dialog whose confirm action runs deleteLicence, which on success updates the shared Account and
 * the list, then rebinds the summary. The deleting flag allows one deletion at a time, and
 * onComplete, the rename callback, redraws the rows.
 */
package app.licence;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.styleable.AnalyticsTracker;
import app.api.DeviceApi;
import app.api.LicenseApi;
import app.apps.ChildRules;
import app.device.Session;
import app.dialog.ChildFragmentLauncher;
import app.drawer.DrawerFragment;
import app.dialog2.LicenceDeletionDialog;
import app.dialog2.PopupDialogFragment;
import app.text.DateTimeUtils;

import java.util.ArrayList;

public class LicenceManagementFragment extends DrawerFragment implements DeviceApi.DeviceRenameCallback {

    /**
     * Snapshot of the account's device map values, rebuilt on each bindSummary call that finds
     * licences in use; the adapter reads rows from it by position, so it and the ListView must
     * change together.
     */
    private ArrayList<Session> licences;
    private ListView licenceList;
    /**
     * Set when a delete request starts and cleared in each of its three callbacks; while set,
     * further confirm actions do nothing.
     */
    private boolean deleting = false;

    /**
     * The confirm action captures the row's delete button and progress bar, so deleteLicence can
     * swap them while the request runs.
     */
    private PopupDialogFragment.OnConfirmListener buildConfirmAction(final TextView deleteBtn, final ProgressBar progress, final Session item) {
        return () -> LicenceManagementFragment.this.deleteLicence(deleteBtn, progress, item);
    }

    /**
     * Built anew for every bound row, so a recycled row view always deletes the item it currently
     * shows.
     */
    private View.OnClickListener createDeleteClickListener(final TextView deleteBtn, final ProgressBar progress, final Session item) {
        return view -> LicenceManagementFragment.this.showDeleteDialog(item, deleteBtn, progress, view);
    }

    /**
     * The page view is logged here, and settings must be set before onCreateView or it returns the
     * bare layout.
     */
    public static LicenceManagementFragment newInstance(Account account) {
        AnalyticsTracker.logMessage("[Page] Licences Management");
        LicenceManagementFragment fragment = new LicenceManagementFragment();
        fragment.setSettings(account);
        return fragment;
    }

    /**
     * getAppState() is used as the licence total and getLaunchTarget() as the count in use. For
     * example, a total of 5 with 2 in use shows 3 free out of 5, while a pending app shows the
     * unlimited texts instead.
     */
    private void bindSummary(View view) {
        TextView descriptionLbl = view.findViewById(R.id.fragment_licence_management_title);

        if (settings.isAppPending()) {
            descriptionLbl.setText(getString(R.string.licence_management_availables_licences_unlimited));
        }
        else {
            int freeLicences = settings.getAppState() - settings.getLaunchTarget();
            descriptionLbl.setText(getString(R.string.licence_management_availables_licences, freeLicences, settings.getAppState()));
        }

        descriptionLbl = view.findViewById(R.id.fragment_licence_management_textView);
        String text;
        if (settings.isAppPending()) {
            text = getString(R.string.licence_management_unlimited_available_licence);
        }
        else if (settings.getAppState() == 1) {
            text = getString(R.string.licence_management_one_available_licence);
        }
        else {
            text = getString(R.string.licence_management_many_available_licence, settings.getAppState());
        }

        descriptionLbl.setText(text);

        // With nothing in use, only the empty message is shown and the list and adapter are not
        // set up here.
        if (settings.getLaunchTarget() == 0) {
            view.findViewById(R.id.fragment_licence_management_nothing_textView).setVisibility(View.VISIBLE);
        }
        else {
            // Row order follows the map's iteration order; a fresh adapter replaces any earlier
            // one on each call.
            licences = new ArrayList(settings.getDevices().values());
            licenceList = view.findViewById(R.id.fragment_licence_management_listView);
            licenceList.setAdapter(this.createAdapter());
            licenceList.setOnItemClickListener((adapterView, itemView, position, id) -> LicenceManagementFragment.this.onLicenceClicked(adapterView, itemView, position, id));
        }
    }

    /**
     * Requests made while another deletion runs are dropped. The button is hidden and the spinner
     * shown until a callback restores them.
     */
    private void deleteLicence(final TextView deleteBtn, final ProgressBar progress, final Session item) {
        if (!this.deleting) {
            deleteBtn.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            this.deleting = true;
            new LicenseApi(getActivity(), this.settings).deleteLicense(item, new LicenseApi.LicenseCallback() {
                @Override
                public void onSuccess() {
                    LicenceManagementFragment.this.deleting = false;
                    // The device entry is removed before the next line runs, so
                    // getLaunchTarget() there is read after the removal.
                    LicenceManagementFragment.this.settings.getDevices().remove(item.getKey());
                    // The in-use count drops by one, e.g. 3 to 2, so the summary bound below shows
                    // one more free licence.
                    LicenceManagementFragment.this.settings.setLaunchTarget(LicenceManagementFragment.this.settings.getLaunchTarget() - 1);
                    // The device is detached from its profile. A shared device's own profile is
                    // also removed from the account's apps and profiles; a child's profile stays.
                    if (item.getDevice() != null && item.getDevice().getProfile() != null) {
                        ChildRules rules = item.getDevice().getProfile();
                        rules.getDeviceList().remove(item.getDevice());
                        if (rules.isShared()) {
                            LicenceManagementFragment.this.settings.getProfiles().remove(rules);
                            LicenceManagementFragment.this.settings.getChildProfiles().remove(rules);
                        }
                    }

                    // The captured button and spinner are restored before the list is refreshed.
                    deleteBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    // When the in-use count has reached zero, bindSummary does not rebuild the
                    // list, so this removal and refresh are what clear the shown row.
                    LicenceManagementFragment.this.licences.remove(item);
                    ((BaseAdapter)LicenceManagementFragment.this.licenceList.getAdapter()).notifyDataSetChanged();
                    // The summary and the drawer's licence text show the freed licence.
                    LicenceManagementFragment.this.bindSummary(getView());
                    LicenceManagementFragment.this.updateLicenceText();
                    Toast.makeText(LicenceManagementFragment.this.getActivity(), LicenceManagementFragment.this.getString(R.string.licence_management_deletetion_confirmation), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectionError() {
                    // No answer came. The row and flag are restored before
                    // the popup, so the user can retry.
                    LicenceManagementFragment.this.deleting = false;
                    deleteBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    new ChildFragmentLauncher().showConnectionError(LicenceManagementFragment.this.getActivity());
                }

                @Override
                public void onServerError() {
                    // A server error restores the flag and row the same way as a connection error,
                    // then shows its own popup.
                    LicenceManagementFragment.this.deleting = false;
                    deleteBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    new ChildFragmentLauncher().showServerError(LicenceManagementFragment.this.getActivity());
                }
            });
        }

    }

    /**
     * Deletion starts only when the dialog's confirm fires; dismissing it leaves the row and flag
     * untouched.
     */
    private void showDeleteDialog(Session item, TextView deleteBtn, ProgressBar progress, View view) {
        LicenceDeletionDialog dialog = LicenceDeletionDialog.newInstance(item);
        dialog.setListener(this.buildConfirmAction(deleteBtn, progress, item));
        dialog.show(this.getFragmentManager(), null);
    }

    /**
     * Only rows whose device has a profile open the edit screen; other taps are ignored. This
     * fragment is passed as the rename callback, so onComplete runs when the edit finishes.
     */
    private void onLicenceClicked(AdapterView<?> adapterView, View itemView, int position, long id) {
        Session license = this.licences.get(position);
        if (license.getDevice() != null && license.getDevice().getProfile() != null) {
            this.disableDrawerSwipe();
            this.selectSection(DrawerFragment.DrawerSection.MyFamily);
            this.navigateForward(DeviceEditFragment.newInstance(this.settings, this.licences.get(position), this));
        }

    }

    /**
     * getItem returns null and getItemId returns 0, so rows are matched to data only through their
     * position in licences.
     */
    private BaseAdapter createAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return LicenceManagementFragment.this.licences.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused as is; every field below is set again on each bind so
                // none keeps a value from an earlier row.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(LicenceManagementFragment.this.getActivity());
                    convertView = inflater.inflate(R.layout.list_item_licence, parent, false);
                }

                Session item = licences.get(position);
                ImageView imgIcon = convertView.findViewById(R.id.list_item_licence_icon);
                // Type "computer" gets the desktop icon and "tablet" the tablet icon; any other
                // type, or no device, falls back to the phone icon.
                if (item.getDevice() != null && item.getDevice().getType().contentEquals("computer")) {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(LicenceManagementFragment.this.getActivity(), R.drawable.dashboard_device_desktop));
                }
                else {
                    if (item.getDevice() != null && item.getDevice().getType().contentEquals("tablet")) {
                        imgIcon.setImageDrawable(ContextCompat.getDrawable(LicenceManagementFragment.this.getActivity(), R.drawable.dashboard_device_tablet));
                    }
                    else {
                        imgIcon.setImageDrawable(ContextCompat.getDrawable(LicenceManagementFragment.this.getActivity(), R.drawable.dashboard_device_phone));
                    }
                }

                ImageView imgProduct = convertView.findViewById(R.id.list_item_licence_product_icon);
                TextView lblTitle = convertView.findViewById(R.id.list_item_licence_subtitletitle);
                // Kids licences get the kids product icon; a "family" role on a computer gets its
                // own icon; everything else gets the default one.
                if (item.isKids()) {
                    imgProduct.setImageDrawable(ContextCompat.getDrawable(LicenceManagementFragment.this.getActivity(), R.drawable.ic_licence_kids));
                }
                else {
                    if (item.getRole().contentEquals("family") && item.getDevice() != null && item.getDevice().getType().contentEquals("computer")) {
                        imgProduct.setImageDrawable(ContextCompat.getDrawable(LicenceManagementFragment.this.getActivity(), R.drawable.ic_licence_adopcmac));
                    }
                    else {
                        imgProduct.setImageDrawable(ContextCompat.getDrawable(LicenceManagementFragment.this.getActivity(), R.drawable.ic_licence_ado));
                    }
                }

                // Names are HTML-encoded before being wrapped in markup so they are shown literally
                if (item.getDevice() != null && !TextUtils.isEmpty(item.getDevice().getLabel())) {
                    // Title choice: a "kids" role shows the plain label; a shared profile shows
                    // its name underlined; otherwise the label is underlined. Without a label, a
                    // named shared profile shows its plain name, and anything else shows the
                    // no-name string.
                    if (item.getRole().contentEquals("kids")) {
                        lblTitle.setText(item.getDevice().getLabel());
                    }
                    else if (item.getDevice().getProfile() != null) {
                        if (item.getDevice().getProfile().isShared()) {
                            lblTitle.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(String.valueOf(item.getDevice().getProfile().getName())) + "</u>"));
                        }
                        else {
                            lblTitle.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(item.getDevice().getLabel()) + "</u>"));
                        }
                    }
                    else {
                        lblTitle.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(item.getDevice().getLabel()) + "</u>"));
                    }
                }
                else if (item.getDevice() != null && item.getDevice().getProfile() != null && item.getDevice().getProfile().isShared() && !TextUtils.isEmpty(item.getDevice().getProfile().getName())) {
                    lblTitle.setText(item.getDevice().getProfile().getName());
                }
                else {
                    lblTitle.setText(LicenceManagementFragment.this.getString(R.string.device_with_no_name));
                }

                TextView lblSubtitle = convertView.findViewById(R.id.list_item_licence_subtitletitle2);
                // The activation date is formatted with slashes when known; otherwise a dash fills
                // the line.
                if (item.getStart() != null) {
                    lblSubtitle.setText(LicenceManagementFragment.this.getString(R.string.licence_management_activated_on, DateTimeUtils.formatDateSlashes(item.getStart())));
                }
                else {
                    lblSubtitle.setText("-");
                }

                ProgressBar progress = convertView.findViewById(R.id.list_item_licence_progressBar);
                TextView btnDelete = convertView.findViewById(R.id.list_item_licence_delete);
                btnDelete.setOnClickListener(LicenceManagementFragment.this.createDeleteClickListener(btnDelete, progress, item));
                return convertView;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views the container already holds before this layout is inflated into it.
        if (container != null) {
            container.removeAllViews();
        }

        this.setHasOptionsMenu(true);
        if (this.getActionBarCompat() != null) {
            this.setTitle(this.getString(R.string.app_name));
            this.hideChildPhoto();
        }

        View view = inflater.inflate(R.layout.fragment_licence_management, container, false);
        // When the fragment is recreated without settings, the Account is read back from the saved
        // state under "AppSettings"; if it is still null the layout is returned without a summary
        // or drawer.
        if (settings == null && savedInstanceState.containsKey("AppSettings")) {
            settings = (Account)savedInstanceState.getSerializable("AppSettings");
            if (settings == null) {
                return view;
            }
        }
        else if (settings == null) {
            return view;
        }

        this.bindSummary(view);
        // The drawer is found in the activity's layout and set up only after the summary is bound.
        this.drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        this.setupDrawer(this.drawerLayout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so returning from the edit screen, which selected MyFamily, marks
        // Licences again and keeps swipe disabled.
        this.disableDrawerSwipe();
        this.selectSection(DrawerFragment.DrawerSection.Licences);
    }

    @Override
    public void onComplete() {
        ((BaseAdapter)this.licenceList.getAdapter()).notifyDataSetChanged();
    }
}
