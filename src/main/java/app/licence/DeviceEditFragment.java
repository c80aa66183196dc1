/*
 * Lets the user rename one session's device, or the profile the device belongs to when that
 * profile is shared. newInstance stores the account, session and rename callback. onCreateView
 * then picks the starting name and attaches a watcher that keeps editedName in step with the
 * field. When onDestroy runs, the keyboard is hidden, and a non-empty name that differs from the
 * starting one goes to ProfileApi or DeviceApi, depending on the same shared check. Only the API
 * call is given the callback.
 */
package app.licence;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.api.DeviceApi;
import app.api.ProfileApi;
import app.device.Session;
import app.fragment.AppSettingsFragment;

/**
 * Rename screen for one session's device. The new name is sent only when onDestroy runs.
 */
public class DeviceEditFragment extends AppSettingsFragment {
    /**
     * Handed unchanged to whichever rename call runs; the fragment never calls it itself.
     */
    private DeviceApi.DeviceRenameCallback listener;
    private Session session;

    private EditText nameEditText;
    /**
     * originalName is what the field first showed; editedName stays null until the text changes,
     * so an untouched field sends no rename.
     */
    private String originalName;
    private String editedName;

    /**
     * The keyboard is closed through the window token of the given view, so the view must still be
     * attached to a window.
     */
    private static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService
                (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fields are set directly, and nothing is stored in arguments.
     */
    public static DeviceEditFragment newInstance(Account account, Session session, DeviceApi.DeviceRenameCallback listener) {
        DeviceEditFragment fragment = new DeviceEditFragment();
        fragment.settings = account;
        fragment.session = session;
        fragment.listener = listener;
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////Lifecycle////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) container.removeAllViews();
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_device_edition, container, false);
        TextView nameLabel = rootView.findViewById(R.id.device_name_label_textView);

        nameEditText = rootView.findViewById(R.id.device_name_editText);

        // When isShared() is true, the name comes from the account's getName and the
        // rename goes through ProfileApi. Otherwise the name is the device label and DeviceApi is
        // used.
        if (session.getDevice().getProfile().isShared()) {
            originalName = session.getDevice().getProfile().getName();
        } else originalName = session.getDevice().getLabel();
        nameEditText.setText(originalName);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text gets the white error background, while any text restores the normal
                // white one. editedName is updated either way.
                if (s.length() == 0) {
                    nameLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_warning));
                    nameEditText.setBackgroundResource(R.drawable.edit_text_white_error);
                } else {
                    nameLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
                    nameEditText.setBackgroundResource(R.drawable.edit_text_white);
                }
                editedName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // nameEditText is null if onCreateView never ran, and then nothing is renamed.
        if (getActivity() != null && nameEditText != null) {
            hideKeyboard(getActivity(), nameEditText);
            // For example, with original "Tablet", typing "Tablet" again or clearing the field
            // sends nothing, while "Tablet 2" is sent.
            if (!TextUtils.isEmpty(editedName) && !editedName.contentEquals(originalName)) {
                // The same shared check as in onCreateView decides which API renames, so the name
                // is sent to the same kind of target it was read from.
                if (session.getDevice().getProfile().isShared()) {
                    ProfileApi api = new ProfileApi(getContext(), settings);
                    api.renameProfile(session.getDevice().getProfile(), editedName, listener);
                } else {
                    DeviceApi api = new DeviceApi(getActivity(), settings);
                    api.renameDevice(session.getDevice(), editedName, listener);
                }
            }
        }
    }
}
