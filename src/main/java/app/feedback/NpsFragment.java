/*
 * Runs a score feedback screen: picking a rating in NPSRatingView enables the submit button, and
 * typed text is kept as the comment. Submitting swaps the button for a progress bar and sends both
 * values through FeedbackApi with a callback that restores the button on every outcome. On
 * success, ratings below 8 pop the screen with a thanks toast, while higher ratings get a popup
 * offering the store listing. Opening the store sets storeOpened, so the next onResume shows
 * thanks instead of logging the page view.
 */
package app.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.NPSRatingView;

import app.account.Account;
import app.api.FeedbackApi;
import app.dialog.ChildFragmentLauncher;
import app.dialog2.PopupDialogFragment;
import app.fragment.AppSettingsFragment;
import app.styleable.AnalyticsTracker;

public class NpsFragment extends AppSettingsFragment {

    private ProgressBar progressBar;

    private Button submitButton;
    /**
     * Set only by openStoreListing. Checked in onResume to show thanks instead of logging the page.
     */
    private boolean storeOpened = false;
    /**
     * Written only by onRatingSelected and read on submit and after success to choose between
     * thanks and the store dialog.
     */
    private int rating;
    /**
     * Stays null until the first text change and is sent as it stands.
     */
    private String comment;

    /**
     * All three outcomes first swap the progress bar back for the button, so on server or
     * connection errors the user can submit again.
     */
    private FeedbackApi.FeedbackCallback createCallback() {
        return new FeedbackApi.FeedbackCallback() {

            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                // Higher ratings are invited to rate the app in the store
                if (rating < 8) {
                    showThanks();
                } else {
                    showRatingDialog();
                }
            }


            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                new ChildFragmentLauncher().showServerError(getActivity());
            }

            @Override
            public void onFailure() {
                progressBar.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                new ChildFragmentLauncher().showConnectionError(getActivity());
            }
        };
    }

    private void showThanks() {
        // Leaves this screen before the toast; the toast needs the activity, not this fragment's
        // view.
        getFragmentManager().popBackStack();
        Toast.makeText(getActivity(), getActivity().getString(R.string.nps_alert_thanks), Toast.LENGTH_LONG).show();
    }

    public static NpsFragment newInstance(Account account) {
        NpsFragment fragment = new NpsFragment();
        // The account becomes the settings later passed to FeedbackApi and PopupDialogFragment.
        fragment.setSettings(account);
        return fragment;
    }

    private void onRatingSelected(int selectedRating) {
        rating = selectedRating;
        // A rating choice is what enables submitting; the comment is optional.
        submitButton.setEnabled(true);
    }

    private void onSubmitClicked(View view) {
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Reads rating and comment as they are at click time.
        new FeedbackApi(getActivity().getApplicationContext(), settings).sendFeedback(rating, comment, createCallback());
    }

    private void openStoreListing() {
        // Set before launching so the next onResume call shows thanks rather than logging the page
        // again.
        storeOpened = true;
        String packageName = getActivity().getPackageName();
        try {
            // The market scheme targets the store app; if no activity handles it, the catch
            // retries with the web URL, which is not itself caught.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void onDialogDismissed(PopupDialogFragment dialog) {
        // Allowing state loss lets dismissal go through even after the activity has saved its
        // state.
        dialog.dismissAllowingStateLoss();
        showThanks();
    }

    private void showRatingDialog() {
        PopupDialogFragment dialog = PopupDialogFragment.newInstance(39, settings);
        // Confirming opens the store without dismissing the dialog; thanks then follows from
        // onResume when the user returns.
        dialog.setOnConfirmListener(this::openStoreListing);
        // The secondary action dismisses the dialog and shows thanks at once.
        dialog.setOnSecondaryListener(() -> onDialogDismissed(dialog));
        dialog.show(getFragmentManager(), null);
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_nps, viewGroup, false);
        // Title and child photo are only touched when an action bar exists.
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.app_name));
            hideChildPhoto();
        }

        ((NPSRatingView) view.findViewById(R.id.fragment_nps_ratingView)).setOnRatingClickListener(this::onRatingSelected);
        TextView commentText = view.findViewById(R.id.fragment_nps_optionalEditText);
        commentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }


            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every edit with the full text, so comment always matches the field.
                comment = charSequence.toString();
            }
        });
        // The font is loaded from assets each time the view is created.
        commentText.setTypeface(Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Regular.otf"));
        progressBar = view.findViewById(R.id.fragment_nps_progressBar);
        this.submitButton = view.findViewById(R.id.fragment_nps_button);
        this.submitButton.setOnClickListener(this::onSubmitClicked);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A first resume logs the page; a resume after the store trip pops this screen via
        // showThanks.
        if (storeOpened) {
            showThanks();
        } else {
            AnalyticsTracker.logMessage("[Page] NPS");
        }
    }
}
