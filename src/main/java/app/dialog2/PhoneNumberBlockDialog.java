/*
 * Asks for a phone number to block for a child, checks it with libphonenumber, and sends it
 * through PhoneNumberApi. On success it marks the matching contact as blocked, or adds a new
 * blocked entry to the child's sorted contacts, and then notifies the NumberListener. The two
 * failure callbacks close the dialog and open an error screen. Account, listener and child are set
 * only by newInstance and held in fields. The dialog dismisses itself when state is saved, so it
 * is never rebuilt without them.
 */
package app.dialog2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garvivel.remote.parental.R;

import java.util.Locale;
import java.util.TreeSet;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.account.Account;
import app.api.PhoneNumberApi;
import app.apps.ChildRules;
import app.device.ChildProfile;
import app.dialog.ChildFragmentLauncher;

public class PhoneNumberBlockDialog extends DialogFragment {

  //---------------------------------------------------------------------------------------------

  public interface NumberListener {

    /**
     * The number passed here is in E164 form and is delivered only after the block request
     * succeeded.
     */
    void onNumberChosen(String number);

  }

  //---------------------------------------------------------------------------------------------
  // Fragment
  //---------------------------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The account, listener and child are not saved in the bundle, so the dialog closes instead of
    // being restored without them.
    dismissAllowingStateLoss();

    super.onSaveInstanceState(savedInstanceState);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    Activity activity = getActivity();

    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View rootView = layoutInflater.inflate(R.layout.dialog_block_phonenumber, null);
    setupViews(rootView);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(rootView);
    return builder.create();
  }

  //---------------------------------------------------------------------------------------------
  // View
  //---------------------------------------------------------------------------------------------

  private void setupViews(View rootView) {
    EditText phoneEditText = rootView.findViewById(R.id.dialog_block_number_editText);
    // Only the "Ex: " prefix is hard-coded; the sample number comes from resources.
    phoneEditText.setHint("Ex: " + getString(R.string.phone_hint));

    View warningContainer = rootView.findViewById(R.id.dialog_block_warning_container);
    // The warning is shown only for profiles where hasIosDevice() is true. Otherwise it keeps the
    // visibility set in the layout.
    if (child.hasIosDevice()) {
      warningContainer.setVisibility(View.VISIBLE);
    }

    Button okButton = rootView.findViewById(R.id.dialog_block_number_ok_button);
    // The lambda captures the EditText so the handler reads the field's current text at click
    // time.
    okButton.setOnClickListener(v -> onOkClicked(phoneEditText, v));

    Button cancelButton = rootView.findViewById(R.id.dialog_block_number_cancel_button);
    cancelButton.setOnClickListener(this::onCancelClicked);
  }

  private void onOkClicked(EditText field, View view) {
    String number = field.getText().toString();
    // Only hyphens and spaces are removed; other punctuation, such as parentheses, is left for the
    // parser to handle.
    number = number.replace("-","").replace(" ","");

    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    // A parse failure (NumberParseException) or a number failing either check only marks the field with the error
    // background. Nothing is saved and the dialog stays open.
    try {
      // The device locale's country is the default region. A number without a leading + is read as
      // a national number of that country, while one starting with + carries its own country code.
      Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, Locale.getDefault().getCountry());

      if (phoneUtil.isPossibleNumber(numberProto) && phoneUtil.isValidNumber(numberProto)) {
        // Only a number that passes both checks is formatted as E164 and saved.
        String parsedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        // The number is sent only in E164 form, so the same number typed with different spacing is
        // saved identically.
        saveBlockedNumber(parsedNumber);
      } else {
        field.setBackgroundResource(R.drawable.form2_error);
      }
    } catch (NumberParseException e) {
      field.setBackgroundResource(R.drawable.form2_error);
    }
  }

  private void onCancelClicked(View view) {
    dismiss();
  }
  
  //---------------------------------------------------------------------------------------------

  private void saveBlockedNumber(String number) {
    // A new API object is built for each save, using the hosting activity and the account from
    // newInstance.
    PhoneNumberApi api = new PhoneNumberApi(getActivity(), account);
    api.blockPhoneNumber(child, number, new PhoneNumberApi.PhoneNumbersCallback() {
      @Override
      public void onSuccess() {
        // The dialog closes before the local contact list is updated and before the listener runs.
        dismissAllowingStateLoss();
        if (child.findContact(number) != null) {
          child.findContact(number).setBlocked(true);
        } else {
          // All existing contacts are copied into a TreeSet so the new entry is placed by
          // ChildProfile's natural ordering. The result then replaces the child's sorted contacts.
          TreeSet<ChildProfile> profiles = new TreeSet<>();
          profiles.addAll(child.getContacts().values());

          // This branch handles a number with no existing contact; the E164 string fills both of
          // the first two constructor arguments.
          ChildProfile phoneNumberProfile = new ChildProfile(number, number, "", child);
          phoneNumberProfile.setBlocked(true);
          profiles.add(phoneNumberProfile);
          child.setSortedContacts(profiles);
        }

        // The listener is optional; a null one only skips the notification.
        if (callback != null) {
          callback.onNumberChosen(number);
        }
      }

      @Override
      public void onComplete() {
        // The other outcomes call dismissAllowingStateLoss() and open the required screen instead of saving.
        dismissAllowingStateLoss();
        // A new launcher is created for each error, and the hosting activity is passed to it.
        ChildFragmentLauncher launcher = new ChildFragmentLauncher();
        launcher.showConnectionError(getActivity());
      }

      @Override
      public void onNetworkError() {
        dismissAllowingStateLoss();
        ChildFragmentLauncher launcher = new ChildFragmentLauncher();
        launcher.showJsonError(getActivity());
      }
    });
  }

  //---------------------------------------------------------------------------------------------
  // Properties
  //---------------------------------------------------------------------------------------------

  private Account account;
  private NumberListener callback;
  /**
   * setupViews reads child before any click, so newInstance must receive a non-null child.
   */
  private ChildRules child;

  //---------------------------------------------------------------------------------------------
  // Creation
  //---------------------------------------------------------------------------------------------

  public static PhoneNumberBlockDialog newInstance(Account account, NumberListener callback, ChildRules child) {
    PhoneNumberBlockDialog dialog = new PhoneNumberBlockDialog();
    dialog.account = account;
    dialog.callback = callback;
    dialog.child = child;
    return dialog;
  }
}
