/*
 * Abstract base for a list screen about one child. onCreateView takes the adapter from the
 * subclass's createAdapter and attaches it to the list. That adapter calls the protected row
 * builders (header with message count and picture, rules header, device rows), and each builder
 * reads the shared child field, so child must be set before rows are bound. Sync reports and
 * picked-picture URIs come back through onReport and onUriReady and end in notifyDataSetChanged,
 * which rebinds every row. onResume either replays onReport or registers as a report listener,
 * which onPause removes, and then calls reloadIfNeeded.
 */
package app.child;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.actions.BaseLoginFragment;
import app.api.SyncManager;
import app.apps.AccountType;
import app.apps.ChildRules;
import app.device.Device;
import app.dialog.ChildMonitorFragment;
import app.dialog2.PopupDialogFragment;
import app.family.header.FontCache;
import app.styleable.PhotoPickerActivity;
import app.text.DateTimeUtils;
import app.text.RoundedBitmapUtil;
import app.text.TextHighlighter;

import java.io.FileNotFoundException;
import java.util.Date;

public abstract class ChildChartFragment extends BaseLoginFragment implements SyncManager.ReportListener, PhotoPickerActivity.UriListener {

    /**
     * The child every row shows; onReport matches incoming reports against it by object identity,
     * not by id.
     */
    protected ChildRules child;
    protected ListView listView;

    /**
     * Set in onCreateView from createAdapter; every refresh path notifies it, so it is null until
     * the view exists.
     */
    protected BaseAdapter adapter;
    /**
     * Becomes true only when bindPicture loads the child's stored picture and is never reset here,
     * so reloadIfNeeded stops forcing rebinds after the first success.
     */
    private boolean pictureLoaded = false;
    /**
     * Cleared only by a report for this child that has devices; until then, a resume without
     * games allowed replays onReport.
     */
    private boolean needsRefresh = true;

    /**
     * Click handler for the rules header's info view, wired in getRulesHeaderView; the dialog is
     * shown on the parent fragment manager.
     */
    private void showRulesInfo(View view) {
        PopupDialogFragment dialogFragment = PopupDialogFragment.newInstance(24, null);
        dialogFragment.show(getParentFragmentManager(), null);
    }

    /**
     * Opens the child's message details through the parent fragment's manager, so this fragment
     * has to be nested inside a parent fragment.
     */
    private void openMessages(View view){
        ChildMonitorFragment frag = new ChildMonitorFragment(getActivity(), child, settings);
        frag.openDetails(getParentFragment().getFragmentManager());
    }

    /**
     * Callback from the photo dialog: decodes the picked file from the URI's path, shows it
     * rounded in the already-bound image view and hides the add-picture icon, without rebinding
     * the row.
     */
    private void setPictureFromFile(ImageView defaultImageView, View view, Uri uri) {
        Bitmap bmp = BitmapFactory.decodeFile(uri.getPath());
        defaultImageView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), bmp));
        view.findViewById(R.id.child_page_icon_add_picture).setVisibility(View.GONE);
    }

    /**
     * The hosting activity must be a PhotoPickerActivity, or the cast fails when the picture
     * container is tapped.
     */
    private void pickPicture(ImageView imageView, View rootView, View v) {
        ((PhotoPickerActivity)getActivity()).showPhotoDialog(child, uri -> setPictureFromFile(imageView, rootView, uri));
    }

    /**
     * Without an effective date the text view is left unchanged. A date from today shows only the
     * time of day, for example "today at 14:05"; any other day adds the day and month to the time.
     */
    private void bindLastUsage(TextView lastUsage) {
        if (child.getEffectiveDate() == null) {
            return;
        } else if (DateTimeUtils.isToday(child.getEffectiveDate())) {
            String time = DateTimeUtils.formatTimeOfDay(getContext(), child.getEffectiveDate());
            lastUsage.setText(getContext().getResources().getString(R.string.child_page_last_usage_today_text, time));
        } else {
            String date = DateTimeUtils.formatDayMonth(child.getEffectiveDate());
            String time = DateTimeUtils.formatTimeOfDay(getContext(), child.getEffectiveDate());
            lastUsage.setText(getContext().getResources().getString(R.string.child_page_last_usage_text, date, time));
        }
    }

    /**
     * The icon is chosen by exact, case-sensitive match on the type: "computer" gets the desktop
     * icon, "tablet" the tablet icon, and anything else, including "Tablet", gets the phone icon.
     * The label and sync status are then bound into the same row view.
     */
    private View bindDeviceItem(View view, Device device) {
        ImageView deviceImg = view.findViewById(R.id.list_item_chart_child_device_imageView);
        if (device.getType().contentEquals("computer")) {
            deviceImg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dashboard_device_desktop));
        } else if (device.getType().contentEquals("tablet")) {
            deviceImg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dashboard_device_tablet));
        } else {
            deviceImg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dashboard_device_phone));
        }

        TextView deviceName = view.findViewById(R.id.list_item_chart_child_device_name_textView);
        deviceName.setText(device.getLabel());

        TextView deviceSyncStatusTextView = view.findViewById(R.id.list_item_chart_child_device_sync_textView);
        ImageView deviceSyncStatusImageView = view.findViewById(R.id.list_item_chart_child_device_sync_imageView);

        bindSyncStatus(deviceSyncStatusTextView, deviceSyncStatusImageView, device);

        return view;
    }

    /**
     * An active session shows the sync icon. If the child has no report date yet, it shows the
     * in-progress text; otherwise it shows the last sync in the same today-or-other-day format as
     * bindLastUsage. An inactive device shows the unavailable icon with the full date and time its
     * session ended.
     */
    private void bindSyncStatus(TextView deviceSyncStatusTextView, ImageView deviceSyncStatusImageView, Device device) {
        if (device.isSessionActive()) {
            deviceSyncStatusImageView.setImageResource(R.drawable.ic_synchro);
            if (child.getLastReportDate() == null) {
                deviceSyncStatusTextView.setText(deviceSyncStatusTextView.getContext().getResources().getString(R.string.device_sync_status_inprogress_text));
            } else {
                // The session's end date is preferred; the child's effective date is used only
                // when the device has no session.
                Date effective = device.getSession() != null ? device.getSession().getEnd() : child.getEffectiveDate();
                if (DateTimeUtils.isToday(effective)) {
                    String time = DateTimeUtils.formatTimeOfDay(getContext(), effective);
                    deviceSyncStatusTextView.setText(getContext().getResources().getString(R.string.device_sync_status_ok_today_text, time));
                } else {
                    String date = DateTimeUtils.formatDayMonth(effective);
                    String time = DateTimeUtils.formatTimeOfDay(getContext(), effective);
                    deviceSyncStatusTextView.setText(getContext().getResources().getString(R.string.device_sync_status_ok_text, date, time));
                }
            }
        } else {
            deviceSyncStatusImageView.setImageResource(R.drawable.ic_synchro_na);
            // This branch reads the session end with no null check, so an inactive device is
            // expected to carry a session.
            String date = DateTimeUtils.formatDateTimeWithTime(getContext(), device.getSession().getEnd());
            deviceSyncStatusTextView.setText(getContext().getResources().getString(R.string.device_sync_status_ko_text, date));
        }
    }

    @Override
    public void onUriReady(Uri uri) {
        String path = uri.getPath();
        if (path.contains(child.getId())) refreshAdapter(0);
    }

    /**
     * Called once per onCreateView; the returned adapter serves the list and receives every
     * refresh notification.
     */
    protected abstract BaseAdapter createAdapter();

    /**
     * Position 4 maps to the first device and position 6 to the third; positions below 4 must
     * not be routed here.
     */
    protected View getDeviceView(View view, ViewGroup parent, int i) {
        // A reused row is bound as-is, so the caller must only pass views inflated from the device
        // row layout, whose ids bindDeviceItem looks up.
        View rootView = (view != null) ? view : LayoutInflater.from(getContext()).inflate(R.layout.list_item_chart_child_device, parent, false);
        // device rows come after the first four rows of the list
        Device device = child.getDeviceList().get(i - 4);
        return bindDeviceItem(rootView, device);
    }

    /**
     * The title gets the plural managed-device text with the count bolded; for example, 2 devices
     * give the plural string for 2 with "2" set in the bold typeface. The mode title is cleared.
     * If either title view is missing, the info click is not wired either.
     */
    protected View getRulesHeaderView(View view, ViewGroup parent, int position) {
        View rootView = (view != null) ? view : LayoutInflater.from(getContext()).inflate(R.layout.list_item_chart_child_header_with_info, parent, false);

        TextView titleView = rootView.findViewById(R.id.child_section_rules_title);
        TextView titleModeView = rootView.findViewById(R.id.child_section_rules_title_mode);

        if (titleView != null && titleModeView != null) {
            String managedDevices = getContext().getResources().getQuantityString(R.plurals.child_devices_count_of_managed_device,
                    child.getDeviceList().size(), child.getDeviceList().size());

            Typeface typeface = FontCache.loadTypeface(getContext(), "Bold");
            titleView.setText(TextHighlighter.highlightMatch(managedDevices, String.valueOf(child.getDeviceList().size()), typeface));
            titleModeView.setText("");

            View deviceInfoView = rootView.findViewById(R.id.child_section_rules_info);
            if (deviceInfoView != null) {
                deviceInfoView.setOnClickListener(v -> showRulesInfo(v));
            }
        }

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart_child, container, false);

        listView = view.findViewById(R.id.chart_child_listView);

        // A new adapter is created each time the view is created, so the field always points to
        // the one the current list uses.
        adapter = createAdapter();
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Builds the header row. The pending-request count is coloured primary above zero and
     * secondary at zero, and the label is chosen by the plural rules for that count. Each optional
     * view is null-checked, but bindPicture looks up its picture views directly, so those must
     * exist in the layout.
     */
    protected View getMessageCountView(View view, ViewGroup parent) {
        View rootView = (view != null) ? view : LayoutInflater.from(getContext()).inflate(R.layout.list_item_chart_child_picture, parent, false);

        int messageCount = child.getPendingRequests();

        TextView messageCountTextView = rootView.findViewById(R.id.child_page_message_count_textView);
        if (messageCountTextView != null) {
            messageCountTextView.setText(String.valueOf(messageCount));
            if(messageCount>0){
                messageCountTextView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.remote_primary));
            }else{
                messageCountTextView.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.remote_secondary));
            }
        }

        TextView messageLabelView = rootView.findViewById(R.id.child_section_notif_label);
        if(messageLabelView!= null){
            // The count only selects the plural form and is not passed as a format argument; the
            // number itself is shown in the count view.
            messageLabelView.setText(rootView.getResources().getQuantityString(R.plurals.child_list_notification, messageCount));
        }

        View messagesView = rootView.findViewById(R.id.child_page_message_container);
        if (messagesView != null) {
            rootView.findViewById(R.id.child_page_message_container).setOnClickListener(v -> openMessages(v));
        }

        bindPicture(rootView);

        TextView lastUsageView = rootView.findViewById(R.id.child_page_sync_header_textView);
        if (lastUsageView != null) {
            bindLastUsage(lastUsageView);
        }

        return rootView;
    }

    /**
     * The base version rebinds every row and does not use the position; overriding subclasses
     * receive it.
     */
    protected void refreshAdapter(int position) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Run at the end of onResume: a child with a picture that has not been loaded successfully yet
     * gets its rows rebound so bindPicture can try again.
     */
    protected void reloadIfNeeded() {
        if (child.hasPicture() && !pictureLoaded) {
            refreshAdapter(0);
        }
    }

    /**
     * On FileNotFoundException the fallback is the shared-equipment image for shared children and
     * the add-photo image otherwise, with the add-picture icon shown. The picture container opens
     * the picker in both cases. The kind icon is the kids icon for AppKids accounts and the other
     * icon for every other type.
     */
    protected void bindPicture(View rootView) {
        ImageView defaultImageView = rootView.findViewById(R.id.child_page_picture_imageView);
        Bitmap bmp;
        try {
            bmp = child.loadPicture(getActivity());
            defaultImageView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), bmp));
            rootView.findViewById(R.id.child_page_icon_add_picture).setVisibility(View.GONE);
            pictureLoaded = true;
        } catch (FileNotFoundException e) {
            if (child.isShared()) {
                try {
                    bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.equip_partage);
                } catch (OutOfMemoryError ex) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The shared image is retried at a quarter of its width and height, so a
                    // 400x400 image decodes to 100x100, which needs one sixteenth of the memory.
                    options.inSampleSize = 4;
                    bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.equip_partage, options);
                }
            } else {
                bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ajouter_photo);
            }
            defaultImageView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), bmp));
            rootView.findViewById(R.id.child_page_icon_add_picture).setVisibility(View.VISIBLE);
        }
        View pictureView = rootView.findViewById(R.id.child_page_picture_container);
        pictureView.setOnClickListener(v -> pickPicture(defaultImageView, rootView, v));

        ImageView kindImageView = rootView.findViewById(R.id.child_page_kind_imageView);
        if (kindImageView != null) {
            if (child.getAccountType() == AccountType.AppKids) {
                kindImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dashboard_kids));
            } else {
                kindImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dashboard_ado));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((RemoteMainActivity)getActivity()).getSyncManager().removeReportListener(this);
    }

    @Override
    public void onReport(ChildRules child) {
        // Reports for any other ChildRules instance are ignored, and so is a report for this child
        // while it has no devices; in that case needsRefresh stays set and the next resume replays
        // the report.
        if (this.child != child) {
            return;
        } else if (this.child.getDeviceList().isEmpty()) {
            return;
        }
        needsRefresh = false;

        // check activity may have been destroyed
        if (getActivity() != null && isAdded() && getView() != null) {
            // Rows are rebound only while the fragment is attached and has a view, because a
            // report can arrive after the view is gone.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null || this.child == null) return;
        SyncManager syncManager = ((RemoteMainActivity)getActivity()).getSyncManager();
        if (syncManager == null) return;
        // Not syncing with a refresh still pending: the current child is replayed and passes the
        // identity check in onReport. Syncing: the fragment registers so the report arrives later.
        // Not syncing and already refreshed: nothing happens.
        if (!this.child.isReportsSyncing() && needsRefresh) {
            onReport(this.child);
        } else if (this.child.isReportsSyncing()) {
            syncManager.addReportListener(this);
        }
        reloadIfNeeded();
    }
}
