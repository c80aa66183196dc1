/*
 * Builds and shows one of forty small popups, chosen by the integer type that newInstance stores
 * and that createDialogView maps to a builder method. Each builder inflates a layout, rewrites or
 * hides some of its texts, and wires its buttons to private handlers. The handlers close the popup
 * and, for some types, call the optional confirm or secondary listener set through the chained
 * setters; the order of those two steps varies by type. Type 13 is a child-creation form: its
 * watchers fill the name, birth-date and gender fields, and its submit button validates them and
 * sends a profile request for the account. Any state save closes the popup instead of restoring
 * it.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.account.Account;
import app.api.ProfileApi;
import app.apps.AccountType;
import app.apps.ChildRules;
import app.dialog.ChildFragmentLauncher;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A DialogFragment whose content is fixed at creation by dialogType. The AlertDialog it returns
 * has no title or buttons of its own, so every action comes from views inside the inflated layout.
 */
public class PopupDialogFragment extends DialogFragment {
    /**
     * Package-private and set only by newInstance. It is read by the activation-resent text, the
     * NPS negative handler, the install retry handler and child creation, so those types need a
     * non-null account.
     */
    Account account;
    /**
     * Selects the builder in createDialogView. The Java default of 0 and any unlisted value both
     * produce a null view.
     */
    private int dialogType;
    /**
     * Optional. Every handler null-checks it, so a popup without a listener still closes wherever
     * its handler calls dismiss().
     */
    private OnConfirmListener confirmListener;
    private OnSecondaryListener secondaryListener;

    /**
     * Written by the birth-date watcher and read by submitChildCreation. It starts false, so
     * submitting before a full, valid date is typed shows the error state.
     */
    private boolean birthDateValid = false;
    /**
     * Copied from the first-name field on every edit. It stays null until the user types, and
     * TextUtils.isEmpty treats that like an empty name.
     */
    private String childName;
    /**
     * Meaningful only while birthDateValid is true. The three birth fields keep their last valid
     * values after the text becomes invalid again; the flag alone decides whether they are used.
     */
    private int birthDay;
    /**
     * Holds the month 0-based, so a typed 05 is stored as 4, which matches what Calendar.set
     * expects.
     */
    private int birthMonth;
    private int birthYear;
    /**
     * Defaults to "male", the value for spinner position 0, so it agrees with the spinner before
     * any selection callback arrives.
     */
    private String gender = "male";

    /**
     * Returns this so the setters chain on the result of newInstance. The listener is read only
     * when a button is clicked, not when the view is built.
     */
    public PopupDialogFragment setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
        return this;
    }

    /**
     * Used only by the second-choice handlers of four popups: trial expired, subscription
     * canceled, store review and picture selection.
     */
    public PopupDialogFragment setOnSecondaryListener(OnSecondaryListener listener) {
        secondaryListener = listener;
        return this;
    }


    /**
     * Stores the type and account directly in fields, not in fragment arguments, so they exist
     * only in this instance.
     */
    public static PopupDialogFragment newInstance(int type, Account account) {
        PopupDialogFragment dialog = new PopupDialogFragment();
        dialog.dialogType = type;
        dialog.account = account;
        return dialog;
    }

    /**
     * Fills text1 with the app name formatted into its string and text2 with a literal formatted
     * into another string. The single button only dismisses.
     */
    private View createAboutView() {
        View aboutContainer = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
        aboutContainer.findViewById(R.id.dialog_button)
                .setOnClickListener(view -> onAboutDismissClick(view));
        TextView text1 = aboutContainer.findViewById(R.id.dialog_about_text1);
        text1.setText(getString(R.string.flat_dialog_about_text1, getText(R.string.app_name)));

        TextView text2 = aboutContainer.findViewById(R.id.dialog_about_text2);
        text2.setText(getString(R.string.flat_dialog_about_text2, "3.7.11"));

        return aboutContainer;
    }

    private View createConnectionErrorView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_connection, null);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(view -> onConnectionErrorDismissClick(view));
        return errorView;
    }

    /**
     * Shows the generic error layout with its own texts unchanged. Several builders below reuse
     * this layout and overwrite its title and first text.
     */
    private View createErrorView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(view -> onErrorDismissClick(view));
        return errorView;
    }

    /**
     * Reuses the generic error layout, replaces its title and first paragraph, and hides the
     * second paragraph with GONE so it takes no space. The account-locked, contact-info,
     * child-deletion-impossible, incorrect-email, incorrect-password, missing-password and
     * non-matching-password builders follow the same steps with their own strings.
     */
    private View createAccountExistsView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flata_dialog_account_already_created_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flata_dialog_account_already_created_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (View v) -> onAccountExistsDismissClick(v)
                );
        return errorView;
    }

    private View createAccountLockedView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_account_locked_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_account_locked_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (View v) -> onAccountLockedDismissClick(v)
                );
        return errorView;
    }

    private View createContactInfoErrorView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_contact_information_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_contact_information_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (View v) -> onContactInfoDismissClick(v)
                );
        return errorView;
    }

    private View createAccountUnknownView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_account_unknown, null);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (View v) -> onAccountUnknownDismissClick(v)
                );
        return errorView;
    }

    private View createWrongLoginPasswordView() {
        View wrongLoginPasswordView = getActivity().getLayoutInflater().inflate(R.layout.dialog_wrong_login_password, null);
        wrongLoginPasswordView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (View v) -> onWrongLoginDismissClick(v)
                );
        return wrongLoginPasswordView;
    }

    /**
     * The only button confirms. Its handler dismisses first and then calls the confirm listener.
     */
    private View createAddChildConfirmationView() {
        View addChildConfirmationView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_child_confirmation, null);
        addChildConfirmationView.findViewById(R.id.add_child_confirmation_button)
                .setOnClickListener(
                        (view) -> onAddChildConfirmClick(view)
                );
        return addChildConfirmationView;
    }

    /**
     * button1 confirms through the listener. button2 closes this popup and opens an
     * InstallLinkDialog for the same account instead of reporting to any listener.
     */
    private View createDeviceCreationConfirmView() {
        View addApkInstallConfirmationView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_send_install_confirmation, null);

        View button1 = addApkInstallConfirmationView.findViewById(R.id.dialog_send_install_confirm_button1);
        View button2 = addApkInstallConfirmationView.findViewById(R.id.dialog_send_install_confirm_button2);

        button1.setOnClickListener((view) -> onSendInstallConfirmClick(view));
        button2.setOnClickListener((view) -> onSendInstallRetryClick(view));

        return addApkInstallConfirmationView;
    }

    private View createFirstTimeIosAppsView() {
        View firstTimeIosAppsDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_first_time_ios_apps, null);
        firstTimeIosAppsDialog.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (view) -> onFirstTimeIosDismissClick(view)
                );
        return firstTimeIosAppsDialog;
    }

    /**
     * Only button1 reports confirmation. button2 only calls dismiss().
     */
    private View createConfirmChildDeletionView() {
        View addChildDeletionConfirmView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_confirm_child_deletion, null);

        View button1 = addChildDeletionConfirmView.findViewById(R.id.dialog_child_deletion_confirm_button1);
        View button2 = addChildDeletionConfirmView.findViewById(R.id.dialog_child_deletion_confirm_button2);

        button1.setOnClickListener((view) -> onChildDeletionConfirm1Click(view));
        button2.setOnClickListener((view) -> onChildDeletionConfirm2Click(view));

        return addChildDeletionConfirmView;
    }

    private View createChildDeletionImpossibleView() {
        View childDeletionImpossibleView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) childDeletionImpossibleView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_child_deletion_not_possible_title));
        ((TextView) childDeletionImpossibleView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_child_deletion_not_possible_text));
        childDeletionImpossibleView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        childDeletionImpossibleView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (View v) -> onChildDeletionImpossibleDismissClick(v)
                );
        return childDeletionImpossibleView;
    }

    /**
     * No listener is wired on this view, so nothing inside it calls dismiss(). The same holds for the
     * reload view below.
     */
    private View createDuplicateInProgressView() {
        return getActivity().getLayoutInflater().inflate(R.layout.dialog_duplicate_in_progress, null);
    }

    private View createReloadInProgressView() {
        return getActivity().getLayoutInflater().inflate(R.layout.dialog_reload_in_progress, null);
    }

    /**
     * Reuses the duplicate-in-progress layout with a different title. Like the two builders above,
     * it wires no button, so the popup closes only when other code dismisses it or the user
     * cancels it.
     */
    private View createRequestInProgressView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_duplicate_in_progress, null);
        TextView title = view.findViewById(R.id.dialog_duplicate_in_progress_title);
        title.setText(getString(R.string.flat_dialog_request_obtention_in_progress));
        return view;
    }

    /**
     * Uses the dinner layout as inflated. createDinnerCanceledView reuses the same layout,
     * replaces text1 and hides text2.
     */
    private View createDinnerConfirmView() {
        View dinnerConfirmView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dinner_time_confirmation, null);
        dinnerConfirmView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (view) -> onDinnerConfirmDismissClick(view)
                );

        return dinnerConfirmView;
    }

    private View createDinnerCanceledView() {
        View dinnerCanceledView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dinner_time_confirmation, null);
        dinnerCanceledView.findViewById(R.id.dialog_button)
                .setOnClickListener(
                        (view) -> onDinnerCanceledDismissClick(view)
                );
        TextView text1 = dinnerCanceledView.findViewById(R.id.dialog_dinner_confirmation_text1);
        text1.setText(getString(R.string.flat_dialog_dinner_time_canceled_text));

        TextView text2 = dinnerCanceledView.findViewById(R.id.dialog_dinner_confirmation_text2);
        text2.setVisibility(View.GONE);

        return dinnerCanceledView;
    }

    /**
     * Of the builders that use the child-information layout, only this one makes the third bullet
     * and its text visible and sets all three texts.
     */
    private View createChildInfoSomethingView() {
        View childInfoSomething = getActivity().getLayoutInflater().inflate(R.layout.dialog_child_information, null);
        childInfoSomething.findViewById(R.id.dialog_child_informations_button)
                .setOnClickListener(
                        (view) -> onChildInfoSomethingClick(view)
                );

        TextView text1 = childInfoSomething.findViewById(R.id.dialog_child_informations_text);
        text1.setText(getString(R.string.device_info_child_something_text1));

        TextView text2 = childInfoSomething.findViewById(R.id.dialog_child_informations_text2);
        text2.setText(getString(R.string.device_info_child_something_text2));


        childInfoSomething.findViewById(R.id.dialog_child_informations_circle3).setVisibility(View.VISIBLE);

        TextView text3 = childInfoSomething.findViewById(R.id.dialog_child_informations_text3);
        text3.setVisibility(View.VISIBLE);
        text3.setText(getString(R.string.device_info_child_something_text3));

        return childInfoSomething;
    }

    /**
     * Changes only the first text. Everything else in the layout stays as inflated.
     */
    private View createChildInfoNothingView() {
        View childInfoNothing = getActivity().getLayoutInflater().inflate(R.layout.dialog_child_information, null);
        childInfoNothing.findViewById(R.id.dialog_child_informations_button)
                .setOnClickListener(
                        (view) -> onChildInfoNothingClick(view)
                );

        TextView text1 = childInfoNothing.findViewById(R.id.dialog_child_informations_text);
        text1.setText(getString(R.string.device_info_child_nothing_text1));
        return childInfoNothing;
    }

    /**
     * Hides the second bullet and the second text, leaving one paragraph under the first bullet.
     */
    private View createSharedChildInfoView() {
        View sharedChildInfo = getActivity().getLayoutInflater().inflate(R.layout.dialog_child_information, null);
        sharedChildInfo.findViewById(R.id.dialog_child_informations_button)
                .setOnClickListener(
                        (view) -> onSharedChildInfoClick(view)
                );

        TextView text1 = sharedChildInfo.findViewById(R.id.dialog_child_informations_text);
        text1.setText(getString(R.string.flat_dialog_shared_child_with_device_info));

        sharedChildInfo.findViewById(R.id.dialog_child_informations_text2).setVisibility(View.GONE);
        sharedChildInfo.findViewById(R.id.dialog_child_informations_circle2).setVisibility(View.GONE);

        return sharedChildInfo;
    }

    private View createSharedNothingInfoView() {
        View sharedNothingInfo = getActivity().getLayoutInflater().inflate(R.layout.dialog_child_information, null);
        sharedNothingInfo.findViewById(R.id.dialog_child_informations_button)
                .setOnClickListener(
                        (view) -> onSharedNothingInfoClick(view)
                );

        TextView text1 = sharedNothingInfo.findViewById(R.id.dialog_child_informations_text);
        text1.setText(getString(R.string.device_info_shared_nothing_text1));

        return sharedNothingInfo;
    }

    /**
     * Sets a custom title and hides both bullets and the second text, so the layout shows a titled
     * single paragraph with no bullet marks.
     */
    private View createCoachingPilotView() {
        View coachingPilotView = getActivity().getLayoutInflater().inflate(R.layout.dialog_child_information, null);
        coachingPilotView.findViewById(R.id.dialog_child_informations_button)
                .setOnClickListener(
                        (view) -> onCoachingPilotDismissClick(view)
                );
        TextView text = coachingPilotView.findViewById(R.id.dialog_child_informations_text);
        text.setText(getString(R.string.child_coaching_pilot_popup_text));

        TextView title = coachingPilotView.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.child_coaching_pilot_popup_title));

        coachingPilotView.findViewById(R.id.dialog_child_informations_circle).setVisibility(View.GONE);
        coachingPilotView.findViewById(R.id.dialog_child_informations_circle2).setVisibility(View.GONE);
        coachingPilotView.findViewById(R.id.dialog_child_informations_text2).setVisibility(View.GONE);

        return coachingPilotView;
    }

    /**
     * button1 calls the confirm listener and leaves the popup open. button2 records the dismissal
     * on the account and closes it.
     */
    private View createNpsQueryView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_nps_query, null);

        Button button1 = view.findViewById(R.id.dialog_nps_query_button1);
        button1.setOnClickListener((v) -> onNpsPositiveClick(v));

        Button button2 = view.findViewById(R.id.dialog_nps_query_button2);
        button2.setOnClickListener((v) -> onNpsNegativeClick(v));

        return view;
    }

    /**
     * Both buttons close the popup first, then call the confirm or the secondary listener
     * respectively.
     */
    private View createStoreReviewView() {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_store_review_request, null);

        Button button1 = view.findViewById(R.id.dialog_store_review_request_button1);
        button1.setOnClickListener((v) -> onStoreReviewPositiveClick(v));

        Button button2 = view.findViewById(R.id.dialog_store_review_request_button2);
        button2.setOnClickListener((v) -> onStoreReviewNegativeClick(v));

        return view;
    }

    /**
     * Hands the button and progress bar to the click handler so it can swap them. The trial
     * variant below uses the same pattern.
     */
    private View createPremiumNotActivatedView() {
        View premiumNotActivatedView = getActivity().getLayoutInflater().inflate(R.layout.dialog_premium_not_activated, null);
        ProgressBar progressBar = premiumNotActivatedView.findViewById(R.id.dialog_premium_not_activated_progressBar);
        Button button = premiumNotActivatedView.findViewById(R.id.dialog_premium_not_activated_button);
        button.setOnClickListener((view) -> onPremiumNotActivatedClick(button, progressBar, view));
        return premiumNotActivatedView;
    }

    private View createTrialNotActivatedView() {
        View trialNotActivatedView = getActivity().getLayoutInflater().inflate(R.layout.dialog_trial_not_activated, null);
        ProgressBar progressBar = trialNotActivatedView.findViewById(R.id.dialog_trial_not_activated_progressBar);
        Button button = trialNotActivatedView.findViewById(R.id.dialog_trial_not_activated_button);
        button.setOnClickListener(view -> onTrialNotActivatedClick(button, progressBar, view));
        return trialNotActivatedView;
    }

    /**
     * Shows the account login in the confirmation text, so this type needs a non-null account when
     * the view is built.
     */
    private View createActivationResentView() {
        View activationResentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_activation_email_resent, null);
        TextView confirmEmail = activationResentView.findViewById(R.id.dialog_activation_resent_mail_confirm_email);
        confirmEmail.setText(account.getLogin());

        activationResentView.findViewById(R.id.dialog_button)
                .setOnClickListener((view) -> onActivationResentDismissClick(view));

        return activationResentView;
    }

    /**
     * button1 is looked up as a TextView and button2 as a Button. Both handlers call their
     * listener before dismiss().
     */
    private View createSubscriptionCanceledView() {
        View canceledSubscriptionView = getActivity().getLayoutInflater().inflate(R.layout.dialog_subscription_canceled, null);

        TextView button1 = canceledSubscriptionView.findViewById(R.id.dialog_premium_expired_button1);
        button1.setOnClickListener((view) -> onSubscriptionCanceledButton1Click(view));

        Button button2 = canceledSubscriptionView.findViewById(R.id.dialog_premium_expired_button2);
        button2.setOnClickListener((view) -> onSubscriptionCanceledButton2Click(view));

        return canceledSubscriptionView;
    }

    /**
     * The single button calls the confirm listener and then dismisses.
     */
    private View createSubscriptionIgnoredView() {
        View expiredAccountIgnored = getActivity().getLayoutInflater().inflate(R.layout.dialog_subscription_canceled_ignored, null);
        expiredAccountIgnored.findViewById(R.id.dialog_subscription_canceled_ignored_button)
                .setOnClickListener((view) -> onSubscriptionIgnoredClick(view));
        return expiredAccountIgnored;
    }

    /**
     * button1 goes to the confirm listener, button2 to the secondary one. Each listener runs
     * before dismiss().
     */
    private View createTrialExpiredView() {
        View expiredAccountView = getActivity().getLayoutInflater().inflate(R.layout.dialog_trial_expired_expanded, null);

        Button button1 = expiredAccountView.findViewById(R.id.dialog_trial_expired_button1);
        button1.setOnClickListener(view -> onTrialExpiredButton1Click(view));

        TextView button2 = expiredAccountView.findViewById(R.id.dialog_trial_expired_button2);
        button2.setOnClickListener(view -> onTrialExpiredButton2Click(view));

        return expiredAccountView;
    }

    private View createTrialIgnoredView() {
        View expiredAccountIgnored = getActivity().getLayoutInflater().inflate(R.layout.dialog_trial_over_ignored, null);
        expiredAccountIgnored.findViewById(R.id.dialog_trial_over_ignored_button)
                .setOnClickListener(view -> onTrialIgnoredClick(view));
        return expiredAccountIgnored;
    }

    private View createIncorrectEmailView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_incorrect_email_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_incorrect_email_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button).setOnClickListener(this::onIncorrectEmailDismissClick);
        return errorView;
    }

    private View createIncorrectPasswordView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_incorrect_password_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_incorrect_password_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button).setOnClickListener(this::onIncorrectPasswordDismissClick);
        return errorView;
    }

    private View createMissingPasswordView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_missing_password_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_missing_password_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button).setOnClickListener(this::onMissingPasswordDismissClick);
        return errorView;
    }

    /**
     * button1 maps to the confirm listener and button2 to the secondary one. Both run after
     * dismiss().
     */
    private View createPictureSelectionView() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_picture_selection, null);
        dialogView.findViewById(R.id.dialog_image_selection_button1).setOnClickListener(this::onPictureSelectionButton1Click);
        dialogView.findViewById(R.id.dialog_image_selection_button2).setOnClickListener(this::onPictureSelectionButton2Click);

        return dialogView;
    }

    /**
     * When edited is true (type 37), the explanation is replaced with the alternate string; when
     * false (type 36), the layout's own text stays. Cancel only dismisses and reports nothing to
     * any listener.
     */
    private View createRulesInheritedView(boolean edited) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rules_inherited, null);
        TextView dialogTextView = dialogView.findViewById(R.id.dialog_rules_inherited_text);

        if (edited) {
            dialogTextView.setText(getString(R.string.alert_rules_inherited_text1_alt));
        }

        Button buttonOk = dialogView.findViewById(R.id.dialog_rules_inherited_confirm_button);
        buttonOk.setOnClickListener(this::onRulesInheritedConfirmClick);

        Button buttonCancel = dialogView.findViewById(R.id.dialog_rules_inherited_cancel_button);
        buttonCancel.setOnClickListener(this::onRulesInheritedCancelClick);

        return dialogView;
    }

    private View createNonMatchingPasswordView() {
        View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_generic, null);
        ((TextView) errorView.findViewById(R.id.dialog_title)).setText(getString(R.string.flat_dialog_non_matching_password_title));
        ((TextView) errorView.findViewById(R.id.dialog_error_generic_text1)).setText(getString(R.string.flat_dialog_non_matching_password_text));
        errorView.findViewById(R.id.dialog_error_generic_text2).setVisibility(View.GONE);
        errorView.findViewById(R.id.dialog_button)
                .setOnClickListener(this::onNonMatchingPasswordDismissClick);
        return errorView;
    }


    /*
    -------------------------------------------------------------------------------------------
    Callbacks events
    -------------------------------------------------------------------------------------------
     */

    private void onAboutDismissClick(View view) {
        // This handler, like the other one-line dismiss handlers, reports nothing to a listener.
        dismiss();
    }

    private void onConnectionErrorDismissClick(View view) {
        dismiss();
    }

    private void onErrorDismissClick(View view) {
        dismiss();
    }

    private void onContactInfoDismissClick(View view) {
        this.dismiss();
    }

    private void onAccountLockedDismissClick(View view) {
        this.dismiss();
    }

    private void onAccountExistsDismissClick(View view) {
        this.dismiss();
    }

    private void onAccountUnknownDismissClick(View view) {
        dismiss();
    }

    private void onWrongLoginDismissClick(View view) {
        dismiss();
    }

    /**
     * Only the first deletion button reports confirmation. dismiss() runs before the listener.
     */
    private void onChildDeletionConfirm1Click(View view) {
        dismiss();

        if (confirmListener != null) {
            confirmListener.onConfirmed();
        }
    }

    private void onChildDeletionConfirm2Click(View view) {
        dismiss();
    }

    /**
     * Closes first, then confirms. A listener that shows another popup therefore runs after
     * dismiss() has been called on this one.
     */
    private void onAddChildConfirmClick(View view) {
        dismiss();

        if (confirmListener != null) {
            confirmListener.onConfirmed();
        }
    }

    /**
     * Same order as the add-child handler: dismiss(), then the confirm listener.
     */
    private void onSendInstallConfirmClick(View view) {
        dismiss();

        if (confirmListener != null) {
            confirmListener.onConfirmed();
        }
    }

    /**
     * dismiss() runs first, then a new InstallLinkDialog is shown for the same account.
     */
    private void onSendInstallRetryClick(View view) {
        dismiss();

        // getFragmentManager() is read after dismiss(). The new dialog gets the same account and
        // is shown with no tag.
        InstallLinkDialog.newInstance(account).show(getFragmentManager(), null);
    }

    private void onFirstTimeIosDismissClick(View view) {
        dismiss();
    }

    private void onChildDeletionImpossibleDismissClick(View view) {
        dismiss();
    }

    private void onDinnerConfirmDismissClick(View view) {
        dismiss();
    }

    private void onDinnerCanceledDismissClick(View view) {
        dismiss();
    }

    private void onChildInfoSomethingClick(View view) {
        dismiss();
    }

    private void onChildInfoNothingClick(View view) {
        dismiss();
    }

    /**
     * The click listener for the button. Calls OnConfirmListener if defined,
     * then dismisses the dialog.
     *
     * @param view The Button view that trigger the event
     */
    private void onTrialIgnoredClick(View view) {
        if (confirmListener != null)
            confirmListener.onConfirmed();
        dismiss();
    }

    /**
     * Unlike most handlers, this one never calls dismiss(). The button is set INVISIBLE rather than
     * GONE, so the layout keeps its size while the progress bar shows. The popup stays in that
     * state after the listener returns.
     */
    private void onTrialNotActivatedClick(Button button, ProgressBar progressBar, View view) {
        button.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (confirmListener != null)
            confirmListener.onConfirmed();
    }

    /**
     * Listener first, then dismiss(). The subscription handlers below use the same order.
     */
    private void onTrialExpiredButton1Click(View view) {
        if (confirmListener != null)
            confirmListener.onConfirmed();
        dismiss();
    }

    private void onTrialExpiredButton2Click(View view) {
        if (secondaryListener != null)
            secondaryListener.onSecondaryAction();
        dismiss();
    }

    private void onSubscriptionIgnoredClick(View view) {
        if (confirmListener != null)
            confirmListener.onConfirmed();
        dismiss();
    }

    private void onSubscriptionCanceledButton1Click(View view) {
        if (confirmListener != null)
            confirmListener.onConfirmed();
        dismiss();
    }

    private void onSubscriptionCanceledButton2Click(View view) {
        if (secondaryListener != null)
            secondaryListener.onSecondaryAction();
        dismiss();
    }

    /**
     * Same as the trial variant: no dismiss() call, the button hidden with INVISIBLE, and the progress
     * bar left showing.
     */
    private void onPremiumNotActivatedClick(Button button, ProgressBar progressBar, View view) {
        button.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (confirmListener != null)
            confirmListener.onConfirmed();
    }

    /**
     * Here dismiss() runs before the listener, the opposite order from the trial and subscription
     * handlers.
     */
    private void onStoreReviewPositiveClick(View view) {
        dismiss();
        if (confirmListener != null)
            confirmListener.onConfirmed();
    }

    private void onStoreReviewNegativeClick(View view) {
        dismiss();
        if (secondaryListener != null)
            secondaryListener.onSecondaryAction();
    }

    /**
     * Does not call dismiss(). The popup stays open after the listener returns.
     */
    private void onNpsPositiveClick(View view) {
        if (confirmListener != null) {
            confirmListener.onConfirmed();
        }
    }

    private void onCoachingPilotDismissClick(View view) {
        dismiss();
    }

    /**
     * Records the dismissal on the account before dismiss(), so this type needs a non-null account.
     */
    private void onNpsNegativeClick(View view) {
        account.markDismissedPrompt();
        dismiss();
    }

    private void onIncorrectEmailDismissClick(View view) {
        dismiss();
    }

    private void onIncorrectPasswordDismissClick(View view) {
        dismiss();
    }


    private void onMissingPasswordDismissClick(View view) {
        dismiss();
    }

    private void onPictureSelectionButton1Click(View view) {
        dismiss();

        if (confirmListener != null) confirmListener.onConfirmed();
    }

    private void onPictureSelectionButton2Click(View view) {
        dismiss();

        if (secondaryListener != null) secondaryListener.onSecondaryAction();
    }

    /**
     * Closes first, then confirms. The cancel button of the same popup makes no listener call.
     */
    private void onRulesInheritedConfirmClick(View view) {
        dismiss();
        if (confirmListener != null) confirmListener.onConfirmed();
    }

    private void onRulesInheritedCancelClick(View view) {
        dismiss();
    }

    private void onNonMatchingPasswordDismissClick(View view) {
        dismiss();
    }

    private void onActivationResentDismissClick(View view) {
        this.dismiss();
    }

    /**
     * Builds the callback for one createProfile request. It captures the child, the submit button
     * and the progress bar, so each outcome updates exactly the views that submitChildCreation
     * changed.
     */
    private ProfileApi.ProfileCallback createRegistrationCallback(final ChildRules child, Button button, ProgressBar progressBar) {
        return new ProfileApi.ProfileCallback() {
            @Override
            public void onSuccess() {
                // The child is added to both lists before dismiss() and the listener, so a listener
                // reading the account already sees it.
                account.getProfileList().add(child);
                account.getChildProfiles().add(child);

                PopupDialogFragment.this.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirmed();
                }
            }

            @Override
            public void onConnectionError() {
                // Restores the button that submitChildCreation hid with GONE, then shows the
                // connection error.
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // A fresh launcher is created for each error and given the activity. The popup
                // itself stays open, so the form can be submitted again.
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showConnectionError(getActivity());
            }

            // Same recovery as the connection error: the submit button comes back, the progress
            // bar is hidden, and the typed values stay in place. Only the error shown differs.
            @Override
            public void onServerError() {
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showServerError(getActivity());
            }

            // A JSON error takes the same path and shows the JSON error message.
            @Override
            public void onJsonError() {
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showJsonError(getActivity());
            }
        };
    }

    // This function will keep the cursor at the correct position.
    private void setTextKeepCursor(EditText birthdayEditText, String strBirthday) {
        try {
            // setText re-enters the date watcher below. That nested call sees a non-zero
            // lengthBefore, because the old text is replaced as a whole, so it inserts no further
            // slash.
            birthdayEditText.setText(strBirthday);
            // Places the cursor after the last character, so the next typed digit lands at the
            // end. If setSelection throws IndexOutOfBoundsException, the new text stays and only
            // the cursor move is skipped.
            birthdayEditText.setSelection(strBirthday.length());
        } catch (IndexOutOfBoundsException e) {
        }
    }

    /**
     * Formats the birth-date field as DD/MM/YYYY while the user types and validates it once ten
     * characters are present. Only onTextChanged does work; the other two callbacks are empty.
     */
    private TextWatcher createDateTextWatcher(TextView birthdayLabel, EditText birthdayEditText) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {

                // Works on the text after the edit. lengthBefore is 0 only for pure insertions, so
                // a deletion never adds a slash.
                String strBirthday = s.toString();

                // Inserts a slash at index 2 when a character was typed at index 2 and the final
                // character is not already a slash. Example: after deleting the slash from "12/",
                // typing 3 gives "123" with start 2, which becomes "12/3".
                if (lengthBefore == 0 && start == 2 && !String.valueOf(s.charAt(s.length() - 1)).contentEquals("/")) {
                    strBirthday = strBirthday.substring(0, 2) + "/" + strBirthday.substring(2);

                    // replace text and move the cursor to the end
                    setTextKeepCursor(birthdayEditText, strBirthday);

                } else if (lengthBefore == 0 && start == 5 && !String.valueOf(s.charAt(s.length() - 1)).contentEquals("/")) {
                    // Same rule for the month separator at index 5. Example: after deleting the
                    // slash from "12/05/", typing 5 gives "12/055" with start 5, which becomes
                    // "12/05/5".
                    strBirthday = strBirthday.substring(0, 5) + "/" + strBirthday.substring(5);

                    // replace text and move the cursor to the end
                    setTextKeepCursor(birthdayEditText, strBirthday);
                }

                // Appends a slash as soon as the day or the month is complete: typing the second
                // digit of "12" yields "12/", and reaching "12/05" yields "12/05/". The
                // lengthBefore check lets a backspace from "12/" down to "12" stand without the
                // slash coming straight back.
                if (strBirthday.length() == 2 && lengthBefore == 0) {
                    strBirthday += "/";
                    // replace text and move the cursor to the end
                    setTextKeepCursor(birthdayEditText, strBirthday);
                } else if (strBirthday.length() == 5 && lengthBefore == 0)  {
                    strBirthday += "/";

                    // replace text and move the cursor to the end
                    setTextKeepCursor(birthdayEditText, strBirthday);
                }

                // Every edit first marks the date invalid and shows the warning colours. Only the
                // full successful check below clears them, so any early return leaves the field
                // flagged.
                birthDateValid = false;

                // update error colors
                birthdayLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_warning));
                birthdayEditText.setBackgroundResource(R.drawable.edit_text_grey_error);

                // Validation starts only at exactly ten characters, the length of DD/MM/YYYY.
                // Shorter or longer text stays invalid.
                if (strBirthday.length() == 10) {

                    // Uses fixed slices: characters 0–1 are the day, 3–4 the month, and 6 onward
                    // the year. Indexes 2 and 5 are skipped and not checked.
                    String strBirthDay = strBirthday.substring(0,2);
                    String strBirthmonth = strBirthday.substring(3, 5);
                    String strBirthYear = strBirthday.substring(6);

                    // The current year from the default calendar sets the upper bound for the
                    // accepted birth year.
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);

                    try {
                        // The day is checked against 1–31, then against the length of the month. The
                        // year must be from 1990 up to, but not including, the current calendar year.
                        if (Integer.parseInt(strBirthDay) < 1 || Integer.parseInt(strBirthDay) > 31) {
                            return;
                        } else if (Integer.parseInt(strBirthmonth) < 1 || Integer.parseInt(strBirthmonth) > 12) {
                            return;
                        } else if (Integer.parseInt(strBirthYear) < 1990 || Integer.parseInt(strBirthYear) >= year) {
                            return;
                        } else if (Integer.parseInt(strBirthDay) > new GregorianCalendar(Integer.parseInt(strBirthYear),
                                Integer.parseInt(strBirthmonth) - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)) {
                            // Reached when the day exceeds the real length of the month.
                            // GregorianCalendar takes the 0-based month, so a typed 02 becomes 1;
                            // in a leap year that month's maximum is 29, so day 29 passes and 30
                            // or 31 is rejected.
                            return;

                        } else {
                            // All checks passed. The parsed values are stored for
                            // submitChildCreation, and the normal colours replace the warning
                            // ones.
                            birthDateValid = true;
                            birthDay = Integer.parseInt(strBirthDay);
                            birthMonth = Integer.parseInt(strBirthmonth) - 1;
                            birthYear = Integer.parseInt(strBirthYear);

                            // update error colors
                            birthdayLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
                            birthdayEditText.setBackgroundResource(R.drawable.edit_text_grey);

                        }

                    } catch (NumberFormatException e) {
                        // Any non-digit in a slice, such as a space or a letter, makes parseInt
                        // fail and leaves the date invalid with the warning colours showing.
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Closes the soft keyboard for the window that holds the given view. The view supplies only
     * the window token.
     */
    private void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(),
                0
        );
    }

    /**
     * Checks the form state gathered by the watchers and, if it is valid, builds the child and
     * starts the profile request. On invalid input it shows the error message, colours each label
     * by its own state, and returns without sending any request.
     */
    private void submitChildCreation(TextView errorMessageView, TextView birthdayLabel,
                                     TextView firstNameLabel, EditText firstNameEditText,
                                     Button button, ProgressBar progressBar, View view) {


        if (!birthDateValid || TextUtils.isEmpty(childName)) {

            errorMessageView.setVisibility(View.VISIBLE);

            // The birthday field's background is left to the date watcher; only the label colour
            // is set here.
            if (!birthDateValid) {
                // change color
                birthdayLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_warning));

            } else {
                birthdayLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
            }


            // The name is checked on its own, so both errors can show at once. A name that was
            // typed and then erased is "" and counts as empty.
            if (TextUtils.isEmpty(childName)) {
                // change color
                firstNameLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_warning));
                firstNameEditText.setBackgroundResource(R.drawable.edit_text_grey_error);

            } else {
                firstNameLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
                firstNameEditText.setBackgroundResource(R.drawable.edit_text_grey);

            }


            return;


        } else {

            Calendar cal = Calendar.getInstance();
            // Rebuilds the birth date at midnight from the fields the watcher stored. birthMonth
            // is already 0-based.
            cal.set(birthYear, birthMonth, birthDay, 0, 0, 0);
            Date birthday = cal.getTime();

            hideKeyboard(getActivity().getApplicationContext(), getDialog().getCurrentFocus());

            // The same child instance goes to both createProfile and the callback, so the success
            // path adds exactly the object that was sent to the account lists.
            ChildRules child = new ChildRules(childName, birthday, gender, 3);
            child.markObserverMode();
            child.setAccountType(AccountType.Normal);

            // Hides the submit button with GONE so it cannot be clicked again while the request
            // runs. Every error path in the callback makes it visible again.
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The result arrives in createRegistrationCallback. The popup stays open until
            // onSuccess dismisses it.
            new ProfileApi(getActivity(), account).createProfile(child, createRegistrationCallback(child, button, progressBar));
        }
    }

    /**
     * Type 13: inflates the form and wires its watchers and submit button.
     */
    private View createAddChildView() {
        View childCreationView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_child, null);
        setupChildCreationView(childCreationView);
        return childCreationView;
    }

    /**
     * Connects each input to the shared fields. The name watcher writes childName, the date
     * watcher writes the birth fields and birthDateValid, the spinner writes gender, and the
     * submit button reads them all.
     */
    private void setupChildCreationView(View childCreationView) {

        // error message
        TextView errorMessageView = childCreationView.findViewById(R.id.child_creation_error_message);

        // first name
        TextView firstNameLabel = childCreationView.findViewById(R.id.child_creation_first_name_label);
        EditText firstNameEditText = childCreationView.findViewById(R.id.child_creation_first_name_editText);
        firstNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the whole current text on every change, including deletions, so childName
                // mirrors the field at all times.
                childName = s.toString();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // birthday
        TextView birthdayLabel = childCreationView.findViewById(R.id.child_creation_birthday_label);
        EditText birthdayEditText = childCreationView.findViewById(R.id.child_creation_birthday_editText);
        birthdayEditText.addTextChangedListener(createDateTextWatcher(birthdayLabel, birthdayEditText));

        // gender
        Spinner spinner = childCreationView.findViewById(R.id.child_creation_gender_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 maps to "male" and every other position to "female". The adapter
                // below has exactly two rows.
                gender = (position == 0 ? "male" : "female");

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Two fixed rows whose labels come from R.array.gender_array by position, so that array
        // needs at least two entries. The selection listener works from position alone and never
        // uses getItem or getItemId.
        spinner.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    // With no view to reuse, BaseAdapter's default drop-down view is the one
                    // getView builds. That view is then restyled for the list.
                    view = super.getDropDownView(position, null, parent);
                }

                String item = getResources().getStringArray(R.array.gender_array)[position];
                ((TextView) view).setText(item);
                ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
                ((TextView) view).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Regular.otf"));
                ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.remote_editText));
                view.setPadding(getResources().getDimensionPixelSize(R.dimen.flat_alert_container_paddingLeft), 0, 0, 0);
                view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.child_creation_spinner_dropdown_height));
                return view;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Builds a new TextView on every call and ignores the recycled view. The typeface
                // is also loaded from assets on every call.
                TextView text = new TextView(getActivity());
                String item = getResources().getStringArray(R.array.gender_array)[position];
                text.setText(item);
                text.setTypeface(Typeface .createFromAsset(getActivity().getAssets(), "fonts/Regular.otf"));
                text.setPadding(getResources().getDimensionPixelSize(R.dimen.flat_alert_container_paddingLeft), 0, 0, 0);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_editText));

                return text;
            }
        });

        // submit button
        ProgressBar progressBar = childCreationView.findViewById(R.id.child_creation_progressBar);
        Button submitButton = childCreationView.findViewById(R.id.child_creation_button);
        // The lambda captures the views found above, so submitChildCreation can flag the labels
        // and swap the button for the progress bar.
        submitButton.setOnClickListener(view -> submitChildCreation(errorMessageView, birthdayLabel, firstNameLabel, firstNameEditText, submitButton, progressBar, view));
    }

    private void onSharedChildInfoClick(View view) {
        dismiss();
    }

    private void onSharedNothingInfoClick(View view) {
        dismiss();
    }


    /*
    -------------------------------------------------------------------------------------------
    Overrides
    -------------------------------------------------------------------------------------------
     */

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        // The content is built before the AlertDialog exists, so the builders cannot rely on
        // getDialog(). The builder adds no title or buttons.
        View dialogView = createDialogView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Closes the popup whenever the host saves state and allows that removal to be lost. The
        // type and account live only in fields and are not written to the Bundle.
        dismissAllowingStateLoss();
        super.onSaveInstanceState(savedInstanceState);
    }


    // Builds the content view matching the dialog type given to newInstance.
    View createDialogView() {
        // Types 5 to 9, 12 to 14 and 16 to 18 log an analytics message before building; the other
        // types build without logging.
        switch (dialogType) {
            case 2:
                return createPremiumNotActivatedView();
            case 3:
                return createTrialNotActivatedView();
            case 4:
                return createAccountUnknownView();
            case 5:
                AnalyticsTracker.logMessage("[Pop-up] Expired trial account");
                return createTrialExpiredView();
            case 6:
                AnalyticsTracker.logMessage("[Pop-up] Expired trial account - Ignored");
                return createTrialIgnoredView();
            case 7:
                AnalyticsTracker.logMessage("[Pop-up] Expired premium account");
                return createSubscriptionCanceledView();
            case 8:
                AnalyticsTracker.logMessage("[Pop-up] Expired premium account - Ignored");
                return createSubscriptionIgnoredView();
            case 9:
                AnalyticsTracker.logMessage("[Pop-up] Activation mail resent");
                return createActivationResentView();
            case 10:
                return createConnectionErrorView();
            case 11:
                return createErrorView();
            case 12:
                AnalyticsTracker.logMessage("[Pop-up] NPS Prompt");
                return createNpsQueryView();
            case 13:
                AnalyticsTracker.logMessage("[Pop-up] Child creation");
                return createAddChildView();
            case 14:
                AnalyticsTracker.logMessage("[Pop-up] Child creation confirmation");
                return createAddChildConfirmationView();
            case 16:
                AnalyticsTracker.logMessage("[Pop-up] Device creation confirmation");
                return createDeviceCreationConfirmView();
            case 17:
                AnalyticsTracker.logMessage("[Pop-up] Child Deletion confirmation");
                return createConfirmChildDeletionView();
            case 18:
                AnalyticsTracker.logMessage("[Pop-up] Child Deletion impossible");
                return createChildDeletionImpossibleView();
            case 19:
                return createDuplicateInProgressView();
            case 20:
                return createRequestInProgressView();
            case 21:
                return createWrongLoginPasswordView();
            case 22:
                return createDinnerConfirmView();
            case 23:
                return createChildInfoNothingView();
            case 24:
                return createChildInfoSomethingView();
            case 25:
                return createSharedNothingInfoView();
            case 26:
                return createSharedChildInfoView();
            case 27:
                return createDinnerCanceledView();
            case 28:
                return createReloadInProgressView();
            case 29:
                return createAboutView();
            case 30:
                return createIncorrectEmailView();
            case 31:
                return createMissingPasswordView();
            case 32:
                return createIncorrectPasswordView();
            case 33:
                return createContactInfoErrorView();
            case 34:
                return createCoachingPilotView();
            case 35:
                return createPictureSelectionView();
            case 36:
                return createRulesInheritedView(false);
            case 37:
                return createRulesInheritedView(true);
            case 38:
                return createFirstTimeIosAppsView();
            case 39:
                return createStoreReviewView();
            case 40:
                return createNonMatchingPasswordView();
            case 41:
                return createAccountExistsView();
            case 42:
                return createAccountLockedView();
            // Any other value, including 0, 1 and 15, gives a null view. onCreateDialog passes it
            // to setView, producing a dialog with no content from this class.
            default:
                return null;
        }
    }

    /**
     * Called for the primary action of a popup. Which buttons use it, and whether dismiss() runs
     * before or after it, depends on the type.
     */
    public interface OnConfirmListener {
        void onConfirmed();
    }

    /**
     * Called for the second choice of the two-button popups. The handlers set the order relative
     * to dismiss().
     */
    public interface OnSecondaryListener {
        void onSecondaryAction();
    }

}
