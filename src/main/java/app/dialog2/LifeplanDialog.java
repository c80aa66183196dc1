/*
 * Shows one of three pop-ups selected by the Type given to newInstance. Each type inflates its own
 * layout and logs its own analytics event. Every layout is wired to the same pair of buttons. The
 * left button dismisses the dialog. The right button runs the listener supplied through
 * setRightButtonListener, which must be set before the view is built because bindButtons reads it
 * then. Type and listener live only in fields. onSaveInstanceState closes the dialog, so it is not
 * restored without them.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.garvivel.remote.parental.R;

import app.styleable.AnalyticsTracker;

public class LifeplanDialog extends DialogFragment {

	/**
	 * Each constant selects one layout and one analytics label in createContentView.
	 */
	public enum Type {
		AppKids,
		ChildPicture,
		InviteFriend,
	}

	//---------------------------------------------------------------------------------------------
	// Fragment interface
	//---------------------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The type and listener are not written to the bundle, so the dialog is dismissed instead
		// of being recreated without them.
		this.dismissAllowingStateLoss();
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = createContentView();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView);
		return builder.create();
	}

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------

	private View createContentView() {
		View rootView = null;
		// type must be set before this runs, because switching on a null type throws
		// NullPointerException. Every constant has a case, so rootView is non-null for any set
		// type.
		switch (type) {
			case AppKids: {
				// The event is logged each time the content view is built, which happens once per
				// onCreateDialog.
				AnalyticsTracker.logMessage("[Pop-up] Lifeplan App Kids");

				rootView = createAppKidsView();
				break;
			}
			case ChildPicture: {
				AnalyticsTracker.logMessage("[Pop-up] Lifeplan Child Picture");

				rootView = createChildPictureView();
				break;
			}
			case InviteFriend: {
				AnalyticsTracker.logMessage("[Pop-up] Lifeplan Invite Friend");

				rootView = createInviteFriendView();
				break;
			}
		}
		return rootView;
	}

	//---------------------------------------------------------------------------------------------
	// App Kids lifeplan
	//---------------------------------------------------------------------------------------------

	private View createAppKidsView() {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// The view is inflated without a parent; the AlertDialog builder attaches it through
		// setView.
		View rootView = layoutInflater.inflate(R.layout.dialog_app_lifeplan_appkids, null);

		// Configure buttons
		return bindButtons(rootView);
	}

	//---------------------------------------------------------------------------------------------
	// Child picture lifeplan
	//---------------------------------------------------------------------------------------------

	private View createChildPictureView() {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View rootView = layoutInflater.inflate(R.layout.dialog_app_lifeplan_childpicture, null);

		// Configure buttons
		return bindButtons(rootView);
	}

	//---------------------------------------------------------------------------------------------
	// Invite friends
	//---------------------------------------------------------------------------------------------

	private View createInviteFriendView() {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View rootView = layoutInflater.inflate(R.layout.dialog_app_lifeplan_sponsorship, null);

		// Configure buttons
		return bindButtons(rootView);
	}

	//---------------------------------------------------------------------------------------------
	// Buttons and clicks
	//---------------------------------------------------------------------------------------------

	private View bindButtons(View rootView) {
		// All three layouts must contain both dialog_left_button and dialog_right_button. If
		// either id is missing, findViewById returns null and setting the listener throws.
		View leftButton = rootView.findViewById(R.id.dialog_left_button);
		leftButton.setOnClickListener(this::onLeftButtonClicked);

		View rightButton = rootView.findViewById(R.id.dialog_right_button);
		// If setRightButtonListener was never called, a null listener is set and a click on the
		// right button does nothing. The dialog also stays open unless the caller's listener
		// closes it.
		rightButton.setOnClickListener(rightButtonListener);
		return rootView;
	}

	private void onLeftButtonClicked(View view) {
		// The left button only closes the dialog; nothing is reported to the caller.
		dismiss();
	}

	//---------------------------------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------------------------------

	private Type type;
	/**
	 * The listener is read once, when bindButtons runs. Setting it after the dialog is created has
	 * no effect on the buttons already wired.
	 */
	private View.OnClickListener rightButtonListener;

	//---------------------------------------------------------------------------------------------
	// Creation
	//---------------------------------------------------------------------------------------------

	public static LifeplanDialog newInstance(Type type) {
		LifeplanDialog dialog = new LifeplanDialog();
		// The type is kept only in this field, not in fragment arguments, so it exists only on
		// this instance.
		dialog.type = type;
		return dialog;
	}

	//---------------------------------------------------------------------------------------------
	// Access
	//---------------------------------------------------------------------------------------------

	public LifeplanDialog setRightButtonListener(View.OnClickListener listener) {
		rightButtonListener = listener;
		// Returning this allows chaining, as in
		// newInstance(type).setRightButtonListener(listener).
		return this;
	}
}
