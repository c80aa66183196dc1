/*
 * A pop-up that lets the user pick a number of minutes of free time or dinner time for a child and
 * sends it through ProfileApi. createDialogView chooses the layout from timeDialogType: 20 builds
 * the free-time view, 19 builds the dinner-time view, and any other value gives no view. Both
 * views wire their buttons to handlers that share the minutes field, which moves in steps of 10 up
 * to 180 and is shown through formatMinutes. Confirming shows the progress bar and sends minutes.
 * Every callback outcome dismisses the dialog first, then either calls the done listener or shows
 * an error screen through ChildFragmentLauncher.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.account.Account;
import app.api.ProfileApi;
import app.apps.ChildRules;
import app.dialog.ChildFragmentLauncher;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

import java.util.Date;

public class DinnerFreeTimeDialog extends PopupDialogFragment {
    /**
     * Read when the dinner view is built and by the dinner minus handler, to test whether its
     * dinner or free-time period ends after the current time.
     */
    private ChildRules child;
    private int timeDialogType;
    /**
     * Shared by both layouts' plus, minus and confirm handlers. It changes only in steps of 10, so
     * starting from 10 it stays a multiple of 10 between 0 and 180.
     */
    private int minutes = 10;

    /**
     * Splits the total into whole hours and leftover minutes. For example, 70 gives "1h10", 60
     * gives "1h", 40 gives "40 min", and 0 gives "0 min".
     */
    private String formatMinutes(int minutes) {
        int hours = minutes / 60;
        int mins = minutes % 60;

        if (hours != 0 && mins != 0)
            return hours + "h" + mins;
        else if (hours != 0)
            return hours + "h";
        else
            return mins + " min";
    }

    /**
     * Sets type 20, which createDialogView maps to the free-time layout. minutes starts at 10.
     */
    public static DinnerFreeTimeDialog newInstance (Account account,
                                                    ChildRules child) {
        DinnerFreeTimeDialog dialog = new DinnerFreeTimeDialog();
        dialog.account = account;
        dialog.child = child;
        dialog.timeDialogType = 20;
        return dialog;
    }

    /**
     * Called after a successful save, once dismiss() has run; error outcomes do not call it.
     */
    private OnDoneListener onDoneListener;
    /**
     * Reuses the OnDoneListener type, but is called only from onCancel.
     */
    private OnDoneListener onCancelListener;

    public static interface OnDoneListener {
        void onDone();
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onLessTimeClicked(TextView timeView, View v) {
        // While the child's dinner time is still running, the floor is 0, so the user can step
        // down to zero; otherwise the floor is 10. For example, with dinner time active, 10
        // becomes 0 and a further tap does nothing.
        if (this.child.getDinnertimeEnd() != null && this.child.getDinnertimeEnd().after(new Date())) {
            if (this.minutes == 0) {
                return;
            }
        } else if (this.minutes == 10) {
            return;
        }

        this.minutes = this.minutes - 10;
        timeView.setText(formatMinutes(this.minutes));
    }

    private void onMoreTimeClicked(TextView timeView, View v) {
        if (this.minutes == 180) {
            return;
        }

        this.minutes = this.minutes + 10;
        timeView.setText(formatMinutes(this.minutes));
    }

    private void onDinnerConfirmClicked(Button confirmButton,
                                        Button cancelButton, ProgressBar progressBar, View v) {
        this.submitDinnerTime(confirmButton, cancelButton, progressBar);
    }

    private void onDinnerCancelClicked(Button confirmButton,
                                       Button cancelButton, ProgressBar progressBar, View v) {
        // Sending 0 minutes is what the success callback in submitDinnerTime treats as
        // deactivation.
        this.minutes = 0;
        this.submitDinnerTime(confirmButton, cancelButton, progressBar);
    }

    private void onFreeLessClicked(ImageButton moreTimeButton, TextView timeView, View clickedView) {
        if (this.minutes == 10) {
            return;
        }

        // Lowering the value moves it off the 180 ceiling, so the plus button gets its enabled
        // image back. The minus button gets its disabled image only when the value lands on the 10
        // floor.
        moreTimeButton.setBackgroundResource(R.drawable.button_plus);
        this.minutes = this.minutes - 10;
        if (this.minutes == 10) {
            clickedView.setBackgroundResource(R.drawable.bt_moins_disabled);
        }

        timeView.setText(formatMinutes(this.minutes));
    }

    private void onFreeMoreClicked(ImageButton lessTimeButton, TextView timeView, View clickedView) {
        if (this.minutes == 180) {
            return;
        }

        // Raising the value moves it off the 10 floor, so minus is re-enabled; for example, 170
        // becomes 180 and the plus button shows as disabled.
        lessTimeButton.setBackgroundResource(R.drawable.button_moins);
        this.minutes = this.minutes + 10;
        if (this.minutes == 180) {
            clickedView.setBackgroundResource(R.drawable.bt_plus_disabled);
        }

        timeView.setText(formatMinutes(this.minutes));
    }

    /**
     * Confirm and progress visibility are not restored on any callback path. Every outcome calls
     * dismiss() first.
     */
    private void onFreeConfirmClicked(Button confirmButton, ProgressBar progressBar, View v) {
        // The confirm button is hidden so the request cannot be sent twice while it is running.
        confirmButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ProfileApi api = new ProfileApi(getActivity(), account);
        api.setFreetime(this.child, this.minutes, new ProfileApi.ProfileCallback() {

            @Override
            public void onSuccess() {
                dismiss();
                if (onDoneListener != null)
                    onDoneListener.onDone();
            }

            @Override
            public void onConnectionError() {
                dismiss();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showConnectionError(getActivity());
            }

            @Override
            public void onServerError() {
                dismiss();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showServerError(getActivity());
            }

            @Override
            public void onJsonError() {
                dismiss();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showJsonError(getActivity());
            }
        });
    }

    private void submitDinnerTime(Button confirmButton, Button cancelButton, ProgressBar progressBar) {
        // INVISIBLE keeps the confirm button's layout space while the progress bar shows; the
        // cancel button is removed outright with GONE.
        confirmButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);

        ProfileApi api = new ProfileApi(getActivity(), account);
        api.setDinnertime(this.child, this.minutes, new ProfileApi.ProfileCallback() {
            @Override
            public void onSuccess() {
                // The minutes field is read here, when the callback runs, to decide whether the
                // operation was a deactivation (0) or an activation.
                dismiss();
                // 0 minutes means the dinner time was cancelled
                if (minutes == 0) {
                    AnalyticsTracker.logMessage("[Pop-up] Dinner Time successfuly deactivated");
                    // Pop-up 27 follows deactivation and 22 follows activation. Each is shown only
                    // when getFragmentManager() returns non-null.
                    PopupDialogFragment dialog = PopupDialogFragment.newInstance(27,null);
                    if(getFragmentManager() != null && !getFragmentManager().getFragments().contains(dialog)) {
                        getFragmentManager().beginTransaction().add(dialog, null).commit();
                    }
                } else {
                    AnalyticsTracker.logMessage("[Pop-up] Dinner Time successfully activated");
                    PopupDialogFragment dialog = PopupDialogFragment.newInstance(22,null);
                    if(getFragmentManager() != null && !getFragmentManager().getFragments().contains(dialog)) {
                        getFragmentManager().beginTransaction().add(dialog, null).commit();
                    }
                }
                if (onDoneListener != null) {
                    onDoneListener.onDone();
                }
            }

            @Override
            public void onConnectionError() {
                dismiss();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showConnectionError(getActivity());
            }

            @Override
            public void onServerError() {
                dismiss();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showServerError(getActivity());
            }

            @Override
            public void onJsonError() {
                dismiss();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showJsonError(getActivity());
            }
        });
    }


    private View buildDinnerTimeView() {
        View view = getActivity().
                getLayoutInflater().inflate(R.layout.dialog_dinner_time, null);

        // The close control only dismisses the dialog and sends nothing.
        TextView closeView = view.findViewById(R.id.dialog_error_diner_time_close_x);
        closeView.setOnClickListener(v -> onCloseClicked(v));

        TextView time = view.findViewById(R.id.dialog_dinner_time_time_textView);
        ImageButton lessTime = view.findViewById(R.id.dialog_dinner_time_lesstime_imageButton);
        lessTime.setOnClickListener(v -> onLessTimeClicked(time, v));
        ImageButton moreTime = view.findViewById(R.id.dialog_dinner_time_moretime_imageButton);
        moreTime.setOnClickListener(v -> onMoreTimeClicked(time, v));

        // An extra text line is shown only while the child's free time has not yet ended.
        if (this.child.getFreetimeEnd() != null && this.child.getFreetimeEnd().after(new Date())) {
            TextView text4 = view.findViewById(R.id.dialog_dinner_time_text4);
            text4.setVisibility(View.VISIBLE);
        }

        ProgressBar progressBar = view.findViewById(R.id.dialog_dinner_time_progressBar);
        Button buttonConfirm = view.findViewById(R.id.dialog_dinner_time_button);
        Button buttonCancel = view.findViewById(R.id.dialog_dinner_time_cancel_button);

        buttonConfirm.setOnClickListener(v -> onDinnerConfirmClicked(buttonConfirm, buttonCancel, progressBar, v));

        // The cancel button is shown and wired only when a dinner time is currently running, so
        // deactivation can only start from this state.
        if (this.child.getDinnertimeEnd() != null && this.child.getDinnertimeEnd().after(new Date())) {
            buttonCancel.setVisibility(View.VISIBLE);
            buttonCancel.setOnClickListener(v -> onDinnerCancelClicked(buttonConfirm, buttonCancel, progressBar, v));
        }

        return view;
    }

    private View buildFreeTimeView() {
        View view = getActivity().
                getLayoutInflater().inflate(R.layout.dialog_free_time, null);

        TextView time = view.findViewById(R.id.dialog_free_time_time_textView);
        ImageButton lessTime = view.findViewById(R.id.dialog_free_time_lesstime_imageButton);
        ImageButton moreTime = view.findViewById(R.id.dialog_free_time_moretime_imageButton);

        lessTime.setOnClickListener(v -> onFreeLessClicked(moreTime, time, v));
        moreTime.setOnClickListener(v -> onFreeMoreClicked(lessTime, time, v));

        ProgressBar progressBar = view.findViewById(R.id.dialog_free_time_progressBar);
        Button buttonConfirm = view.findViewById(R.id.dialog_free_time_button);
        buttonConfirm.setOnClickListener(v -> onFreeConfirmClicked(buttonConfirm, progressBar, v));

        return view;
    }

    @Override
    protected View createDialogView () {
        // With type 20 the free-time layout is built and with 19 the dinner-time layout; each
        // choice is logged to analytics before the view is built.
        switch (this.timeDialogType) {
            case 20:
                AnalyticsTracker.logMessage("[Pop-up] Free time");
                return this.buildFreeTimeView();
            case 19:
                AnalyticsTracker.logMessage("[Pop-up] Dinner Time");
                return this.buildDinnerTimeView();
            default:
                // Any other type gives a null view.
                return null;
        }
    }

    public void setOnDoneListener(OnDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    /**
     * Backing out of the dialog sets no time, so the cancel listener is told.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The parent handling runs first, then the optional listener is notified.
        super.onCancel(dialog);
        if (onCancelListener != null)
            onCancelListener.onDone();
    }

    public void setOnCancelListener(OnDoneListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }


}
