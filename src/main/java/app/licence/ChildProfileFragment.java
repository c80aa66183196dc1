/*
 * Edits one child profile: name, gender, web filter mode, birthday and picture, with a button that
 * deletes the profile. newInstance copies the profile's values into working fields, and bindViews
 * fills the widgets before attaching the listeners. The listeners then update those fields and set
 * modified. Nothing is written while editing: each onPause copies the fields back into the profile
 * and calls ProfileApi.syncProfile, but only when something changed, the birthday is valid and the
 * name is not empty. Deletion goes through a confirmation popup and then ProfileApi.deleteProfile,
 * whose callbacks either update the account's lists and go back, or restore the button and show an
 * error.
 */
package app.licence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.apps.ChildRules;
import app.api.ProfileApi;
import app.device.Device;
import app.dialog.ChildFragmentLauncher;
import app.dialog2.PopupDialogFragment;
import app.fragment.AppSettingsFragment;
import app.styleable.AnalyticsTracker;
import app.styleable.PhotoPickerActivity;
import app.text.RoundedBitmapUtil;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;

public class ChildProfileFragment extends AppSettingsFragment {
    private ChildRules profile;
    private EditText nameEditText;
    private TextView nameLabel;

    /**
     * Spinner position of the chosen gender, stored in the profile as is.
     */
    private int genderIndex;
    /**
     * One-based mode, one more than the spinner position: position 0 is mode 1.
     */
    private int webfilterMode;
    private String name;
    private int birthYear;
    /**
     * Zero-based like Calendar.MONTH; the watcher subtracts one from the typed month.
     */
    private int birthMonth;
    private int birthDay;
    /**
     * Starts as the profile's date from newInstance and is only replaced when a fully typed date
     * passes the range check.
     */
    private Date birthday;
    private Button deleteButton;
    private ProgressBar progressBar;
    private TextView webfilterDescription;

    /**
     * Starts true so an untouched birthday does not block saving; the birthday watcher sets it
     * false on every edit and back to true only for a complete, in-range date.
     */
    private boolean dateValid = true;
    /**
     * Set by any listener that sees a real change. Initial values are put into the fields before
     * the watchers are attached, and the spinners compare against the current value, so the
     * initial values alone do not count as a change.
     */
    private boolean modified = false;

    /**
     * Builds a dd/MM/yyyy input mask: slashes are inserted while typing, and the text is checked
     * once it is ten characters long. Each setText inside onTextChanged re-enters this watcher
     * with a nonzero before count, so that nested call adds no further slash and only re-runs the
     * check.
     */
    private TextWatcher birthdayWatcher(final TextView label, final EditText text) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String birthdayText = s.toString();
                try {
                    // A character other than a slash typed at index 2 or 5 gets a slash inserted
                    // before it, e.g. "123" becomes "12/3".
                    if (before == 0 && start == 2 && !String.valueOf(s.charAt(start)).contentEquals("/")) {
                        birthdayText = birthdayText.substring(0, 2) + "/" + birthdayText.substring(2);
                        text.setText(birthdayText);
                        text.setSelection(birthdayText.length());
                    } else if (before == 0 && start == 5 && !String.valueOf(s.charAt(start)).contentEquals("/")) {
                        birthdayText = birthdayText.substring(0, 5) + "/" + birthdayText.substring(5);
                        text.setText(birthdayText);
                        text.setSelection(birthdayText.length());
                    }
                    // Reaching two or five characters by typing (before is 0) appends a slash, so
                    // "12" becomes "12/" and "12/05" becomes "12/05/"; deleting does not trigger
                    // this, so a slash can be erased.
                    if (birthdayText.length() == 2 && before == 0) {
                        birthdayText = birthdayText + "/";
                        text.setText(birthdayText);
                        text.setSelection(birthdayText.length());
                    } else if (birthdayText.length() == 5 && before == 0) {
                        birthdayText = birthdayText + "/";
                        text.setText(birthdayText);
                        text.setSelection(birthdayText.length());
                    }
                } catch (IndexOutOfBoundsException e) {

                }

                // The field is first marked invalid with warning colours, and only a full date
                // that passes the check below restores the normal look.
                dateValid = false;
                label.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_warning));
                text.setBackgroundResource(R.drawable.edit_text_grey_error);
                // Ten characters means dd/MM/yyyy, so the parts sit at 0-2, 3-5 and 6-10. For
                // "07/03/2015": day 7, month 3 stored as 2, year 2015.
                if (birthdayText.length() == 10) {
                    String dayStr = birthdayText.substring(0, 2);
                    String monthStr = birthdayText.substring(3, 5);
                    String yearStr = birthdayText.substring(6);
                    int year = Calendar.getInstance().get(Calendar.YEAR);

                    try {
                        // Accepts a day from 1 to 31 and a month from 1 to 12, independently of
                        // each other, and a year from 1990 up to the year before the current one.
                        if (Integer.parseInt(dayStr) >= 1 && Integer.parseInt(dayStr) <= 31
                                && Integer.parseInt(monthStr) >= 1 && Integer.parseInt(monthStr) <= 12
                                && Integer.parseInt(yearStr) >= 1990 && Integer.parseInt(yearStr) < year) {
                            if (!modified) modified = true;
                            birthDay = Integer.parseInt(dayStr);
                            birthMonth = Integer.parseInt(monthStr) - 1;
                            birthYear = Integer.parseInt(yearStr);
                            dateValid = true;
                            Calendar calendar = Calendar.getInstance();
                            // Hours, minutes and seconds are zeroed; milliseconds stay as
                            // Calendar.getInstance() set them.
                            calendar.set(birthYear, birthMonth, birthDay, 0, 0, 0);
                            birthday = calendar.getTime();
                            label.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
                            text.setBackgroundResource(R.drawable.edit_text_grey);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * An empty name shows the error style. name still becomes empty, and saveProfileLocal then
     * refuses to save.
     */
    private TextWatcher nameWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    nameLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_warning));
                    nameEditText.setBackgroundResource(R.drawable.form_error);
                } else {
                    nameLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
                    nameEditText.setBackgroundResource(R.drawable.edit_text_grey);
                }
                name = s.toString();
                if (!modified) modified = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Re-selecting the current position changes nothing, so the setSelection in bindViews, which
     * matches the value copied by newInstance, does not mark the profile modified.
     */
    private AdapterView.OnItemSelectedListener genderSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (genderIndex != position) {
                    genderIndex = position;
                    if (!modified) modified = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * The description is indexed by the zero-based position and refreshed on every selection, even
     * when the mode did not change.
     */
    private AdapterView.OnItemSelectedListener webfilterSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (webfilterMode != (position + 1)) {
                    webfilterMode = position + 1;
                    if (!modified) modified = true;
                }
                webfilterDescription.setText(getResources().getStringArray(R.array.profiles_webfilter_mode_description)[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private View.OnClickListener deleteClickListener() {
        return v -> onDeleteClicked(v);
    }

    /**
     * nameLabel is looked up before the name watcher can fire, because the watcher colours it.
     * Each text field gets its value before its watcher is added, so the initial text raises no
     * change.
     */
    private void bindViews(View view) {
        loadPicture(view);

        nameLabel = view.findViewById(R.id.profile_name_label_textView);

        Spinner genderSpinner = view.findViewById(R.id.profiles_gender_spinner);
        genderSpinner.setOnItemSelectedListener(genderSelectedListener());
        genderSpinner.setSelection(profile.getGender());

        nameEditText = view.findViewById(R.id.profiles_name_editText);
        nameEditText.setText(profile.getName());
        nameEditText.addTextChangedListener(nameWatcher());

        Spinner webfilterSpinner = view.findViewById(R.id.profile_webfilter_spinner);
        webfilterSpinner.setOnItemSelectedListener(webfilterSelectedListener());
        // Mode is one-based, so subtracting one gives the spinner position; a mode of 0 would give
        // an invalid index here and in the description lookup.
        webfilterSpinner.setSelection(profile.getWebfilterMode() - 1);
        webfilterDescription = view.findViewById(R.id.profile_webfilter_description_textView);
        webfilterDescription.setText(getResources().getStringArray(R.array.profiles_webfilter_mode_description)[profile.getWebfilterMode() - 1]);

        Calendar bday = Calendar.getInstance();
        bday.setTime(profile.getBirthDate());

        TextView birthdayLabel = view.findViewById(R.id.profile_birthday_label_textView);
        EditText birthdayEditText = view.findViewById(R.id.profile_birthday_editText);
        int bdayDay = bday.get(Calendar.DAY_OF_MONTH);
        int bdayMonth = bday.get(Calendar.MONTH);
        int bdayYear = bday.get(Calendar.YEAR);
        // Renders the stored date as dd/MM/yyyy with zero padding, adding one to the zero-based
        // month: 5 March 2014 becomes "05/03/2014", the same shape the watcher parses.
        birthdayEditText.setText((bdayDay < 10 ? "0" + bdayDay : String.valueOf(bdayDay)) + "/" +
                ((bdayMonth + 1) < 10 ? "0" + (bdayMonth + 1) : String.valueOf((bdayMonth + 1))) + "/" + bdayYear);
        birthdayEditText.addTextChangedListener(birthdayWatcher(birthdayLabel, birthdayEditText));

        deleteButton = view.findViewById(R.id.profile_button);
        deleteButton.setOnClickListener(deleteClickListener());
        progressBar = view.findViewById(R.id.profile_progressBar);
    }

    /**
     * The button is swapped for the progress bar while the request runs; each error callback swaps
     * them back.
     */
    private void deleteProfile() {
        deleteButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ProfileApi api = new ProfileApi(getActivity().getApplicationContext(), settings);
        api.deleteProfile(profile, new ProfileApi.ProfileCallback() {
            @Override
            public void onSuccess() {
                // A callback may arrive after the view is gone. Each one acts only when
                // getActivity() is non-null, isAdded() is true and isRemoving() is false.
                if ((getActivity() != null) && ChildProfileFragment.this.isAdded() && !isRemoving()) {
                    // The profile is dropped from both account lists. For each of its devices, the
                    // launch target goes down by one and the device is removed by its session key.
                    settings.getProfileList().remove(profile);
                    settings.getChildProfiles().remove(profile);
                    for (Device device : profile.getDeviceList()) {
                        settings.setLaunchTarget(settings.getLaunchTarget() - 1);
                        settings.getDevices().remove(device.getSession().getKey());
                    }
                    Toast.makeText(getActivity(), ChildProfileFragment.this.getString(R.string.toast_message), Toast.LENGTH_LONG).show();
                    // Leaving through the back action closes this screen once the profile is gone.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onConnectionError() {
                if ((getActivity() != null) && ChildProfileFragment.this.isAdded() && !isRemoving()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    new ChildFragmentLauncher().showConnectionError(getActivity());
                }
            }

            @Override
            public void onJsonError() {
                if ((getActivity() != null) && ChildProfileFragment.this.isAdded() && !isRemoving()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    new ChildFragmentLauncher().showServerError(getActivity());
                }
            }

            @Override
            public void onServerError() {
                if ((getActivity() != null) && ChildProfileFragment.this.isAdded() && !isRemoving()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    new ChildFragmentLauncher().showJsonError(getActivity());
                }
            }
        });
    }

    private void onDeleteClicked(View v) {
        // deleteProfile runs only when the user confirms in the popup.
        PopupDialogFragment.newInstance(17, settings)
                .setOnConfirmListener(() -> deleteProfile())
                .show(getFragmentManager(), null);
    }

    private void showPicture(ImageView imageView, View parentView, Uri uri) {
        // The picked file is decoded from the URI's path and shown rounded, and the add-picture
        // hint is hidden because a picture now exists.
        Bitmap picture = BitmapFactory.decodeFile(uri.getPath());
        imageView.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), picture));
        View addPictureHint = parentView.findViewById(R.id.child_page_icon_add_picture);
        addPictureHint.setVisibility(View.GONE);
    }

    /**
     * The host must be a PhotoPickerActivity. It receives the profile and calls back with the
     * picked file's URI.
     */
    private void pickPicture(ImageView imageView, View parentView, View v) {
        ((PhotoPickerActivity) getActivity())
                .showPhotoDialog(profile, uri -> showPicture(imageView, parentView, uri));
    }

    /**
     * All four working fields start from the profile, so a save writes back unchanged values for
     * the fields the user did not touch.
     */
    public static ChildProfileFragment newInstance(Account account, ChildRules profile) {
        ChildProfileFragment fragment = new ChildProfileFragment();
        fragment.setSettings(account);
        fragment.setProfile(profile);
        fragment.name = profile.getName();
        fragment.birthday = profile.getBirthDate();
        fragment.genderIndex = profile.getGender();
        fragment.webfilterMode = profile.getWebfilterMode();
        return fragment;
    }

    /**
     * All three conditions must hold; for example, clearing the name, or typing a year before
     * 1990, leaves the profile unchanged and sends nothing.
     */
    private void saveProfileLocal() {
        if (modified && dateValid && !TextUtils.isEmpty(name)) {
            profile.setName(name);
            profile.setGender(genderIndex);
            profile.setBirthDate(birthday);
            profile.setWebfilterMode(webfilterMode);

            ProfileApi api = new ProfileApi(getActivity(), settings);
            api.syncProfile(profile);
        }
    }

    private void setProfile(ChildRules profile) {
        this.profile = profile;
    }

    /**
     * If the profile has no stored picture (FileNotFoundException), a default add-photo drawable
     * is shown instead. Either way, tapping the container opens the picker.
     */
    private void loadPicture(View view) {
        ImageView image = view.findViewById(R.id.child_page_picture_imageView);
        try {
            Bitmap picture = profile.getPicture(getActivity());
            image.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), picture));
        } catch (FileNotFoundException ex) {
            Bitmap defaultPicture = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ajouter_photo);
            image.setImageDrawable(RoundedBitmapUtil.createRoundedDrawable(getContext(), defaultPicture));
        }
        view.findViewById(R.id.child_page_picture_container).setOnClickListener(v -> pickPicture(image, view, v));
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////Lifecycle////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) container.removeAllViews();
        setHasOptionsMenu(true);

        // fragment_profile is inflated unattached, then bindViews fills it before it is returned.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        bindViews(rootView);

        if (getActionBarCompat() != null) {
            setTitle(profile.getName());
            hideChildPhoto();
        }

        // A page view is logged on every view creation, including returns from the back stack.
        AnalyticsTracker.logMessage("[Page] Child editing");
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every call to onPause saves local edits, so leaving the screen keeps changes without
        // pressing a button.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        saveProfileLocal();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While visible, the window pans so the focused field stays above the keyboard; onPause
        // switches the keyboard back to hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
