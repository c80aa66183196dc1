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

import androidx.core.app.v0_2;
import androidx.fragment.app.d_2;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.family.header.FontCache;
import app.styleable.AnalyticsTracker;
import app.text.TextHighlighter;

public class InstallLinkDialog extends d_2 {

	//---------------------------------------------------------------------------------------------
	// Fragment interface
	//---------------------------------------------------------------------------------------------

	@Override
	public void u1(Bundle savedInstanceState) {
		this.B2();

		super.u1(savedInstanceState);
	}

	@Override
	public Dialog F2(Bundle savedInstanceState) {
		Activity activity = R();
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View rootView = layoutInflater.inflate(R.layout.dialog_send_install_link, null);

		setupViews(rootView);

		AlertDialog.Builder builder = new AlertDialog.Builder(R());
		builder.setView(rootView);
		return builder.create();
	}

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------

	private void setupViews(View rootView) {
		TextView description = rootView.findViewById(R.id.dialog_send_install_text1);
		// The highlight strings are searched for in the text already in the layout, so bold
		// appears only where that text contains them.
		String descriptionText = description.getText().toString();
		String highlightText1 = y0(R.string.dialog_new_hardware_text2_tobold);
		String highlightText2 = y0(R.string.dialog_new_hardware_text2_tobold_2);
		Typeface boldTypeface = FontCache.loadTypeface(Y(), "Bold");
		description.setText(TextHighlighter.highlightMatches(descriptionText, new String[]{highlightText1, highlightText2}, boldTypeface));


		Button sendLinkButton = rootView.findViewById(R.id.dialog_send_install_main_button);
		sendLinkButton.setOnClickListener(this::onSendInstallLinkClicked);

		Button closeButton = rootView.findViewById(R.id.dialog_send_install_close_button);
		closeButton.setOnClickListener(this::onCloseClicked);
	}

	private void onSendInstallLinkClicked(View view) {
		// Logged on every click, before the share is built.
		AnalyticsTracker.logMessage("[Action] Send Install Link");

		Activity activity = R();
		// The link and subject come from string resources and are sent as text/plain.
		String downloadLinkString = y0(R.string.install_checklist_step_protect_dl_link);
		String downloadLinkSubjectString = y0(R.string.install_checklist_step_protect_dl_link_subject);

		v0_2
		  .c(activity)
		  .f(downloadLinkString)
		  .e(downloadLinkSubjectString)
		  .g("text/plain")
		  .h();
	}

	private void onCloseClicked(View view) {
		B2();
	}

	//---------------------------------------------------------------------------------------------
	// Creation
	//---------------------------------------------------------------------------------------------

	public static InstallLinkDialog newInstance(Account destinationAccount) {
		// Logged each time an instance is created, whether or not it is shown.
		AnalyticsTracker.logMessage("[Pop-up] Device creation");

		InstallLinkDialog dialog = new InstallLinkDialog();
		return dialog;
	}
}
