/*
 * Shows the time requests held by model.getStatusItems() as a list in which each row is drawn
 * either collapsed or, for the one selected waiting request, open with time buttons, a reply field
 * and accept/deny buttons. Accept or deny puts the event in a sending state (2 or -2) and sends it
 * through ApplicationRequestApi. The callback then settles it as accepted (1) or denied (-1), or
 * returns it to waiting (0) on error. The fields selectedPosition, responses and requestedTimeView
 * are shared between the adapter's row builders and the click handlers. Every refresh goes through
 * notifyDataSetChanged, which redraws each row from the model.
 */
package app.management;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.account.Account;
import app.actions.BaseLoginFragment;
import app.api.ApplicationRequestApi;
import app.api.SyncManager;
import app.apps.ChildRules;
import app.dialog.ChildFragmentLauncher;
import app.dialog.ChildMonitorFragment;
import app.event.AppEvent;
import app.event.EventMessage;
import app.styleable.AnalyticsTracker;
import app.text.DateTimeUtils;

import java.util.Date;

/**
 * Lists the child's time requests and lets the parent change the requested minutes, type a reply
 * and accept or deny one request at a time. The fragment listens for request updates only between
 * onResume and onPause.
 */
public class NotificationFragment extends BaseLoginFragment implements SyncManager.RequestListener {

    /**
     * Assigned only in updateContent's non-empty branch. selectItem, the accept/deny handlers and
     * the send callbacks all cast its adapter to BaseAdapter to refresh it.
     */
    private ListView listView;
    /**
     * Supplies the child (for loading state and listener matching) and the list of request events.
     * newInstance sets it, and it must be set before onCreateView.
     */
    private ChildMonitorFragment model;
    /**
     * -1 means no row is open. A row at this position is drawn open only while its event's state
     * is 0.
     */
    private int selectedPosition = -1;
    /**
     * Reply text keyed by list position. buildOpenItem seeds a missing entry with "", so the
     * accept/deny handlers, which run only from an open row, read a non-null string.
     */
    private final SparseArray<String> responses = new SparseArray<>();
    /**
     * Points at the time view of the most recently built open row. It is reassigned on each
     * buildOpenItem, and decreaseTime and increaseTime write into it.
     */
    private TextView requestedTimeView;

    /**
     * Setup is done through newInstance, which sets model and settings after construction.
     */
    public NotificationFragment() {
    }

    // TIME REQUEST LISTENERS ======================================================================

    private TextWatcher createResponseWatcher(final int position) {
        // Only onTextChanged does work: it copies the field's whole current text into responses
        // for this row's position.
        return new TextWatcher() {
            @SuppressWarnings("checkstyle:emptyblock")
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before,
                                      int count) {
                responses.put(position, charSequence.toString());
            }

            @SuppressWarnings("checkstyle:emptyblock")
            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
    }

    private View.OnClickListener createLessTimeListener(final int position) {
        return view -> decreaseTime(position, view);
    }

    /**
     * The more-time handler also gets the less button so it can restore that button's enabled
     * background once the time leaves the 10-minute floor.
     */
    private View.OnClickListener createMoreTimeListener(final int position, final View lessButton) {
        return view -> increaseTime(position, lessButton, view);
    }

    // ACTIONS =====================================================================================

    private void updateContent(View view) {
        // The list is built only when isRequestsLoading is false. Otherwise the sync indicator stays
        // visible until onRequest runs again for this child.
        if (!model.getChild().isRequestsLoading()) {
            view.findViewById(R.id.notification_sync_inProgress).setVisibility(View.GONE);
            // With no items, the placeholder is shown and no adapter is set in this branch.
            if (model.getStatusItems().size() == 0) {
                view.findViewById(R.id.notification_empty_placeholder).setVisibility(View.VISIBLE);
            } else {
                listView = view.findViewById(R.id.notification_listView);
                // A new adapter is made on each call. It reads the model live, so it shows the
                // current item list.
                listView.setAdapter(createAdapter(LayoutInflater.from(getActivity())));
            }
        } else {
            view.findViewById(R.id.notification_sync_inProgress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lowers the requested time by 10 minutes, with a floor of 10. For example, 30 becomes 20 with
     * the button still enabled, and 20 becomes 10 with the button shown disabled. At 10 it returns
     * with no change.
     */
    private void decreaseTime(int position, View lessButton) {
        AppEvent appEvent = model.getStatusItems().get(position);

        if (appEvent.getRequestedMinutes() == 10) {
            return;
        }

        appEvent.setRequestedMinutes(appEvent.getRequestedMinutes() - 10);

        // The less button's background shows whether another decrease is possible.
        if (appEvent.getRequestedMinutes() == 10) {
            lessButton.setBackgroundResource(R.drawable.bt_moins_disabled);
        } else {
            lessButton.setBackgroundResource(R.drawable.bt_moins);
        }
        requestedTimeView.setText(appEvent.getRequestedTimeText());
    }

    /**
     * Raises the requested time by 10 minutes up to 23*60+50 = 1430 minutes. For example, 1420
     * becomes 1430, and any later click returns without changing it.
     */
    private void increaseTime(int position, View lessTimeView, View view) {
        AppEvent appEvent = model.getStatusItems().get(position);

        // At the 10-minute floor the less button is re-enabled first, because a decrease becomes
        // possible again after the increment.
        if (appEvent.getRequestedMinutes() == 10) {
            lessTimeView.setBackgroundResource(R.drawable.bt_moins);
        }

        if (appEvent.getRequestedMinutes() >= 23 * 60 + 50) {
            return;
        }

        appEvent.setRequestedMinutes(appEvent.getRequestedMinutes() + 10);
        requestedTimeView.setText(appEvent.getRequestedTimeText());
    }

    private void selectItem(final int position, View view) {
        // Reselecting the open row does nothing. Otherwise the refresh redraws the rows, so the
        // new row gets view type 1 and the old one reverts to type 0.
        if (position != selectedPosition) {
            selectedPosition = position;
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void denyRequest(final int position, final AppEvent appEvent, View view) {
        // Focus inside the list stays blocked while the answer is sent. The send callback restores
        // FOCUS_AFTER_DESCENDANTS on every outcome.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hideKeyboard();

        String responseTxt = responses.get(position);
        // A reply message is built only for non-empty text. It is not kept here, but the failure
        // callbacks later remove appEvent.getResponse() from the event's messages.
        if (!responseTxt.contentEquals("")) {
            new EventMessage(responseTxt, false, new Date(), appEvent);
        }

        // -2 marks a denial being sent. The row then falls back to the collapsed layout, showing
        // the in-progress text and no respond button.
        appEvent.setState(-2);
        new ApplicationRequestApi(getActivity().getApplicationContext(), settings).updateApplicationRequest(
                appEvent, createSendCallback(appEvent));
        // The row is closed right away. The final state is set later by the callback from
        // createSendCallback.
        selectedPosition = -1;
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Same steps as denyRequest, but with state 2, which the success callback turns into 1
     * (accepted).
     */
    private void acceptRequest(final int position, final AppEvent appEvent, View view) {
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hideKeyboard();

        String responseTxt = responses.get(position);
        if (!responseTxt.contentEquals("")) {
            new EventMessage(responseTxt, false, new Date(), appEvent);
        }

        appEvent.setState(2);
        new ApplicationRequestApi(getActivity().getApplicationContext(), settings).updateApplicationRequest(
                appEvent, createSendCallback(appEvent));
        selectedPosition = -1;
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    // GETTERS & SETTERS ===========================================================================

    public static NotificationFragment newInstance(Account settings,
                                                   ChildMonitorFragment model) {
        AnalyticsTracker.logMessage("[Page] Child requests");
        NotificationFragment fragment = new NotificationFragment();
        fragment.setModel(model);
        fragment.setSettings(settings);
        return fragment;
    }

    /**
     * getItem and getItemId are unused here because rows read model.getStatusItems() directly by
     * position.
     */
    private BaseAdapter createAdapter(final LayoutInflater inflater) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return model.getStatusItems().size();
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
            public int getItemViewType(int position) {
                // A selected row whose state has left 0, for example after accept set it to 2, is
                // drawn collapsed even if selectedPosition still points at it.
                if (selectedPosition == position && model.getStatusItems().get(position).getState() == 0) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                // ListView recycles convertView per view type, so buildPendingItem only receives
                // collapsed layouts and buildOpenItem only open ones.
                return 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (getItemViewType(position) == 0) {
                    return buildPendingItem(position, convertView, parent, inflater);
                } else {
                    return buildOpenItem(position, convertView, parent, inflater);
                }
            }
        };
    }

    private ApplicationRequestApi.ApplicationRequestCallback createSendCallback(final AppEvent appEvent) {
        return new ApplicationRequestApi.ApplicationRequestCallback() {
            @Override
            public void onSuccess() {
                // Turns the sending state into its final one: 2 becomes 1 (accepted) and -2
                // becomes -1 (denied).
                if (appEvent.getState() == 2) {
                    appEvent.setState(1);
                } else if (appEvent.getState() == -2) {
                    appEvent.setState(-1);
                }

                // The child's pending-request count drops by one for each answer the server
                // confirms.
                appEvent.getProfile().decrementPendingRequests(1);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

            @Override
            public void onFailure() {
                // On failure the event goes back to waiting, so the respond button shows again.
                // Any reply message is dropped from the event before the JSON error is shown.
                appEvent.setState(0);
                if (appEvent.getResponse() != null) {
                    appEvent.getMessages().remove(appEvent.getResponse());
                }
                new ChildFragmentLauncher().showJsonError(getActivity());
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

            @Override
            public void onSyncError() {
                // Same rollback as onFailure, but with the server-error dialog.
                appEvent.setState(0);
                if (appEvent.getResponse() != null) {
                    appEvent.getMessages().remove(appEvent.getResponse());
                }

                new ChildFragmentLauncher().showServerError(getActivity());
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        };
    }

    private View buildPendingItem(int index, View view, ViewGroup parent, LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_notification, parent, false);
        }

        // Rows are read by index, so positions in responses and selectedPosition follow the
        // model's list order.
        AppEvent item = model.getStatusItems().get(index);

        // Application
        ((TextView) (view.findViewById(R.id.notification_item_title_textView)))
                .setText(item.getApp().getName());

        // Logo image
        ImageView appIcon = view.findViewById(R.id.notification_item_main_icon_imageView);
        item.getApp().loadIcon(appIcon);

        // Status (message)
        TextView statusTextView = view.findViewById(R.id.notification_item_status_textView);

        // 0 waiting, 1 accepted, -1 denied, 2 / -2 answer being sent
        switch (item.getState()) {
            case 0:
                statusTextView.setText(getString(R.string.notification_waiting));
                statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.remote_primary));
                break;
            case -1:
                statusTextView.setText(getString(R.string.notification_denied));
                statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.remote_secondary));
                break;
            case 1:
                statusTextView.setText(getString(R.string.notification_accepted));
                statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.remote_secondary));
                break;
            case 2:
            case -2:
                statusTextView.setText(getString(R.string.fragment_notification_send_in_progress));
                statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.remote_secondary));
                break;
        }

        // Requested time
        TextView timeRequestedTextView = view.findViewById(R.id.notification_item_time_requested_textView);
        // The requested time is shown inside a formatted string resource, while the open row shows
        // the bare text.
        timeRequestedTextView.setText(getString(R.string.fragment_notification_requested_time,
                item.getRequestedTimeText()));

        // DateTime
        TextView dateTimeTextView = view.findViewById(R.id.notification_item_datetime_textView);
        dateTimeTextView.setText(DateTimeUtils.formatRelativeTime(
                getActivity().getApplicationContext(), item.getDate()));

        // Child request
        TextView reasonTextView = view.findViewById(R.id.notification_item_child_request_textView);
        // The child's reason is shown only when the event has a child request; otherwise the view
        // is hidden, since recycled rows may still show an old text.
        if (item.getChildRequest() != null) {
            reasonTextView.setVisibility(View.VISIBLE);
            reasonTextView.setText(item.getChildRequest().getText());
        } else {
            reasonTextView.setVisibility(View.GONE);
        }

        // Parent response (might not exist)
        TextView responseTextView = view.findViewById(R.id.notification_item_parent_response_textView);
        // The parent's reply is shown only when it exists and is non-empty.
        if (item.getResponse() != null && !item.getResponse().getText().contentEquals("")) {
            responseTextView.setVisibility(View.VISIBLE);
            responseTextView.setText(item.getResponse().getText());
        } else {
            responseTextView.setVisibility(View.GONE);
        }

        // Respond Button
        View respondButton = view.findViewById(R.id.notification_item_respond_button);
        // Only waiting requests (state 0) can be answered. A tap selects this row, and the refresh
        // redraws it in the open layout.
        if (item.getState() != 0) {
            respondButton.setVisibility(View.GONE);
        } else {
            respondButton.setVisibility(View.VISIBLE);
            respondButton.setOnClickListener(v -> selectItem(index, v));
        }
        return view;
    }

    private View buildOpenItem(int index, View view, ViewGroup parent, LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_notification_open, parent, false);
        }

        AppEvent item = model.getStatusItems().get(index);

        // Padding by position: the first row gets the first-item top padding, the last row gets
        // the item top padding plus the last-item bottom padding, and others get only the item top
        // padding. With a single row, index 0 takes the first branch and has no bottom padding.
        if (index == 0) {
            view.setPadding(0, getResources().getDimensionPixelSize(R.dimen.notification_listView_first_item_paddingTop), 0, 0);
        } else if (index == model.getStatusItems().size() - 1) {
            view.setPadding(0,
                    getResources().getDimensionPixelSize(R.dimen.notification_listView_item_paddingTop),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.notification_listView_last_item_paddingBottom));
        } else {
            view.setPadding(0,
                    getResources().getDimensionPixelSize(R.dimen.notification_listView_item_paddingTop),
                    0, 0);
        }

        // Ensures the accept/deny handlers find a string for this position, even if the reply
        // field was never edited.
        if (responses.get(index) == null) {
            responses.put(index, "");
        }

        // Application
        TextView titleTextView = view.findViewById(R.id.notification_item_title_textView);
        // The title is set only if the open layout contains the title view.
        if (titleTextView != null) {
            titleTextView.setText(item.getApp().getName());
        }

        // Requested time
        requestedTimeView = view.findViewById(R.id.notification_open_item_time_requested_textView);
        requestedTimeView.setText(item.getRequestedTimeText());

        // Less / More buttons
        ImageButton lessTimeView = view.findViewById(R.id.notification_open_item_lesstime_imageButton);
        lessTimeView.setOnClickListener(createLessTimeListener(index));
        ImageButton moreTimeView = view.findViewById(R.id.notification_open_item_moretime_imageButton);
        moreTimeView.setOnClickListener(createMoreTimeListener(index, lessTimeView));

        // Response text
        EditText response = view.findViewById(R.id.notification_open_item_response_editText);
        // The watcher is added before setText, so restoring the saved text writes the same string
        // back into responses. A recycled row's watcher for its previous position (kept in the tag)
        // is removed first, so it no longer writes this row's text into that position's reply.
        response.removeTextChangedListener((TextWatcher) response.getTag());
        response.setTag(createResponseWatcher(index));
        response.addTextChangedListener((TextWatcher) response.getTag());
        response.setText(responses.get(index));

        // Logo image
        ImageView iconView = view.findViewById(R.id.notification_open_item_main_icon_imageView);
        item.getApp().loadIcon(iconView);

        // Status
        TextView statusTextView = view.findViewById(R.id.notification_open_item_status_textView);
        // Open rows exist only for state 0, so the status is always shown as waiting.
        statusTextView.setText(getString(R.string.notification_waiting));
        statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.remote_primary));

        // DateTime
        TextView dateTimeTextView = view.findViewById(R.id.notification_open_item_datetime_textView);
        dateTimeTextView.setText(DateTimeUtils.formatRelativeTime(getActivity(), item.getDate()));

        // Child request
        TextView reasonTextView = view.findViewById(R.id.notification_open_item_child_request_textView);
        // Here the child's reason is taken from the first entry of getMessages(), whereas the
        // collapsed row uses getChildRequest().
        if (item.getMessages().size() > 0) {
            reasonTextView.setVisibility(View.VISIBLE);
            reasonTextView.setText(item.getMessages().get(0).getText());
        } else {
            reasonTextView.setVisibility(View.GONE);
        }

        // Deny / Accept actions
        view.findViewById(R.id.notification_item_deny_button).setOnClickListener(v -> denyRequest(index, item, v));
        view.findViewById(R.id.notification_item_accept_button).setOnClickListener(v -> acceptRequest(index, item, v));
        return view;
    }

    private void setModel(final ChildMonitorFragment model) {
        this.model = model;
    }

    @Override
    public void onRequest(ChildRules rules) {
        // Compares by reference, so only updates for this exact child object refresh the screen.
        if (model.getChild() == rules) {
            updateContent(getView());
        }
    }

    // LIFECYCLE ===================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views already in the container are cleared before this fragment's view is inflated.
        if (container != null) {
            container.removeAllViews();
        }

        // Actionbar
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.notification_title));
            // Shows the child's icon in the action bar, only when an action bar exists.
            bindAppIcon(model.getChild());
        }

        // UI Components
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        // Shows the list, the empty placeholder or the sync indicator right away, depending on the
        // loading state.
        updateContent(rootView);

        // The active profile id is cleared once this screen is shown.
        if (settings.hasActiveProfile()) {
            settings.clearActiveProfileId();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed so no request update reaches the view while the fragment is not
        // in front.
        hideKeyboard();
        ((RemoteMainActivity) getActivity()).getSyncManager().removeRequestListener(this);
        // Hides the soft keyboard state when leaving, while onResume sets pan mode so the keyboard
        // pans the window to keep the reply field visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RemoteMainActivity) getActivity()).getSyncManager().addRequestListener(this);
        // Requests that finished loading before this screen listened are shown now.
        updateContent(getView());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public String getSubtitle() {
        // Returns the same fixed string on every call.
        return "dashboard";
    }
}
