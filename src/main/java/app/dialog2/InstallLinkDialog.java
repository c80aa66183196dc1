/*
 * Shows a dialog that invites the user to share an install link. The layout's description text is
 * re-set with two resource strings and the bold typeface passed to TextHighlighter. One button
 * opens the system share chooser with the link and a subject as plain text. The other button
 * closes the dialog. Saving instance state dismisses the dialog, so it is closed rather than
 * restored. newInstance logs an analytics event and returns a new instance with no fields or
 * arguments set.
 */
package app.dialog2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.family.header.FontCache;
import app.styleable.AnalyticsTracker;
import app.text.TextHighlighter;

public class InstallLinkDialog extends DialogFragment {

	//---------------------------------------------------------------------------------------------
	// Fragment interface
	//---------------------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Dismissing before the state is saved keeps the system from bringing the dialog back
		// later. The state-loss variant is used because the fragment's state is being saved at
		// this point.
		this.dismissAllowingStateLoss();

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		// The view is inflated with no parent because the AlertDialog hosts it through setView
		// below.
		View rootView = layoutInflater.inflate(R.layout.dialog_send_install_link, null);

		setupViews(rootView);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView);
		return builder.create();
	}

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------

	private void setupViews(View rootView) {
		TextView description = rootView.findViewById(R.id.dialog_send_install_text1);
		// The text already set in the layout is reused as the base string, so the highlighted
		// phrases come from resources while the sentence itself comes from the layout.
		String descriptionText = description.getText().toString();
		String highlightText1 = getString(R.string.dialog_new_hardware_text2_tobold);
		String highlightText2 = getString(R.string.dialog_new_hardware_text2_tobold_2);
		Typeface boldTypeface = FontCache.loadTypeface(getContext(), "Bold");
		// TextHighlighter receives both resource strings as the matches and applies the bold
		// typeface to them.
		description.setText(TextHighlighter.highlightMatches(descriptionText, new String[]{highlightText1, highlightText2}, boldTypeface));


		Button sendLinkButton = rootView.findViewById(R.id.dialog_send_install_main_button);
		sendLinkButton.setOnClickListener(this::onSendInstallLinkClicked);

		Button closeButton = rootView.findViewById(R.id.dialog_send_install_close_button);
		closeButton.setOnClickListener(this::onCloseClicked);
	}

	private void onSendInstallLinkClicked(View view) {
		AnalyticsTracker.logMessage("[Action] Send Install Link");

		Activity activity = getActivity();
		String downloadLinkString = getString(R.string.install_checklist_step_protect_dl_link);
		String downloadLinkSubjectString = getString(R.string.install_checklist_step_protect_dl_link_subject);

		// startChooser lets the user pick any app that accepts an ACTION_SEND plain-text intent
		// carrying the link as text and the subject line.
		ShareCompat.IntentBuilder
		  .from(activity)
		  .setText(downloadLinkString)
		  .setSubject(downloadLinkSubjectString)
		  .setType("text/plain")
		  .startChooser();
	}

	private void onCloseClicked(View view) {
		// Closing does nothing beyond dismissing the dialog; no listener is notified.
		dismissAllowingStateLoss();
	}

	//---------------------------------------------------------------------------------------------
	// Creation
	//---------------------------------------------------------------------------------------------

	public static InstallLinkDialog newInstance(Account destinationAccount) {
		// The event is logged when the dialog object is created, even if it is never shown.
		AnalyticsTracker.logMessage("[Pop-up] Device creation");

		return new InstallLinkDialog();
	}
}
