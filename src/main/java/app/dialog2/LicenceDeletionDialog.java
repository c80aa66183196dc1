package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garvivel.remote.parental.R;

import app.device.Session;

/**
 * Confirmation before deleting a device licence. The name shown comes from the Session passed to
 * newInstance, and the action comes from setListener.
 */
public class LicenceDeletionDialog extends DialogFragment {

	//---------------------------------------------------------------------------------------------
	// Fragment interface
	//---------------------------------------------------------------------------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreated by the system, the dialog has lost its session (set only by newInstance) and its
		// listener, so it closes instead of being built.
		if (device == null) {
			dismissAllowingStateLoss();
			return super.onCreateDialog(savedInstanceState);
		}
		View rootView = createView();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView);
		return builder.create();
	}

	//---------------------------------------------------------------------------------------------
	// View
	//---------------------------------------------------------------------------------------------

	private View createView() {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View rootView = layoutInflater.inflate(R.layout.dialog_licence_deletion_confirmation, null);

		String deviceName;
		// A null device and an empty device name both fall back to device_with_no_name. The
		// Session itself must be non-null.
		if (device.getDevice() != null) {
			deviceName = device.getDevice().getLabel();
		} else {
			deviceName = getString(R.string.device_with_no_name);
		}

		// This also covers a null name, since TextUtils.isEmpty returns true for both null and
		// empty.
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = getString(R.string.device_with_no_name);
		}

		TextView textView = rootView.findViewById(R.id.dialog_licence_deletion_confirmation_text);
		textView.setText(getString(R.string.dialog_licence_deletion_confirmation_text, deviceName));

		Button yesButton = rootView.findViewById(R.id.dialog_licence_deletion_confirmation_button1);
		yesButton.setOnClickListener(this::onConfirmClicked);

		Button noButton = rootView.findViewById(R.id.dialog_licence_deletion_confirmation_button2);
		noButton.setOnClickListener(this::onCancelClicked);

		return rootView;
	}

	//---------------------------------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------------------------------

	private Session device;
	private PopupDialogFragment.OnConfirmListener listener;

	//---------------------------------------------------------------------------------------------
	// Creation
	//---------------------------------------------------------------------------------------------

	public static LicenceDeletionDialog newInstance(Session device) {
		LicenceDeletionDialog dialog = new LicenceDeletionDialog();
		dialog.device = device;
		return dialog;
	}

	//---------------------------------------------------------------------------------------------
	// Callbacks
	//---------------------------------------------------------------------------------------------

	private void onConfirmClicked(View view) {
		// dismiss() runs before the listener is told. The listener is optional; without one, confirming
		// does only what cancelling does.
		dismiss();

		if (listener != null) {
			listener.onConfirmed();
		}
	}

	private void onCancelClicked(View view) {
		dismiss();
	}

	//---------------------------------------------------------------------------------------------
	// Access
	//---------------------------------------------------------------------------------------------

	public void setListener(PopupDialogFragment.OnConfirmListener listener) {
		// The listener is not part of newInstance, so set it before the user can press yes.
		this.listener = listener;
	}
}
