/*
 * Collects an email, a password typed twice and three consent checkboxes, then sends them as a
 * JSON sign-up request and moves to the next screen based on the result. Text watchers copy every
 * edit into the email, password and passwordConfirmation fields, so the click handler checks those
 * fields rather than reading the views. The first time the email field gains focus, the fragment
 * asks the hosting PhotoPickerActivity for a credential hint. That hint comes back through
 * onCredentialRetrieved and is kept as initialEmail. If the submitted email equals that hint, the
 * account is marked active and the user goes to the install checklist; any other email leads to
 * the account-created screen. onCreateView must run before any handler, since the handlers use the
 * view fields it assigns.
 */
package onboarding.ui;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.account.Account;
import app.account.EnrollStep;
import app.actions.BaseLoginFragment;
import app.actions.LoginFragment;
import app.actions.WebPageFragment;
import app.api.AccountService;
import app.campaign.CampaignParams;
import app.dialog.ChildFragmentLauncher;
import app.dialog2.PopupDialogFragment;
import app.enroll.tutorial.TutorialsFragment;
import app.styleable.AnalyticsTracker;
import app.styleable.PhotoPickerActivity;

import com.garvivel.remote.parental.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreationFragment extends BaseLoginFragment
        implements PhotoPickerActivity.CredentialListener {
    private EditText emailView;
    private TextView passwordHintView;
    private View passwordHintContainerView;
    private ImageView cguImageView;
    private ImageView vendorInfoImageView;
    private ImageView partnerImageView;
    private ProgressBar progressBar;
    private Button createAccountButton;
    private String email;
    private String password;
    private String passwordConfirmation;
    /**
     * Set through setBackPending by whoever shows this screen; it makes the "already have an
     * account" link pop the back stack instead of pushing a new login screen.
     */
    private boolean backPending = false;
    /**
     * Holds the last credential hint delivered to onCredentialRetrieved; submitAccount compares
     * the submitted email with it to choose the active or inactive state, so before a hint arrives
     * no non-empty email can match.
     */
    private String initialEmail = "";
    /**
     * Only this flag controls the create button; the vendor-info and partner flags are only sent
     * as booleans in the sign-up JSON.
     */
    private boolean cguAccepted = false;
    private boolean vendorInfoAccepted = false;
    private boolean partnerAccepted = false;
    /**
     * Guards onEmailFocusChanged so the hint is requested at most once per fragment instance, and
     * the retained instance keeps it across activity recreation.
     */
    private boolean emailRequested = false;

    private View.OnClickListener cguClickListener() {
        return this::toggleCguBox;
    }

    private View.OnClickListener vendorInfoClickListener() {
        return this::toggleVendorInfoBox;
    }

    private View.OnFocusChangeListener emailFocusListener() {
        return this::onEmailFocusChanged;
    }

    private View.OnClickListener alreadyAccountClickListener() {
        return this::onBackClicked;
    }

    private View.OnClickListener privacyClickListener() {
        return this::openPrivacyPage;
    }

    private View.OnClickListener termsClickListener() {
        return this::openTermsPage;
    }

    private View.OnClickListener legalClickListener() {
        return this::openLegalPage;
    }

    private View.OnClickListener createAccountClickListener() {
        return this::validateAndCreateAccount;
    }

    /**
     * The checks run in a fixed order and stop at the first failure: email format, then both
     * password fields non-empty, then equality. For example, password "abc1" with an empty
     * confirmation shows the missing-password pop-up, never the mismatch one. "abc1" against
     * "abc2" shows the mismatch pop-up, and only two equal, non-empty values reach submitAccount.
     */
    private void validateAndCreateAccount(View view) {
        // Check the email field
        if (!isValidEmail(this.email)) {
            PopupDialogFragment.newInstance(30, null)
                    .show(this.getFragmentManager(), null);
            AnalyticsTracker.logMessage("[Pop-up] Incorrect login");
            return;
        }

        // Check the password fields
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordConfirmation)) {
            // contentEquals compares character by character, so a difference in case or a trailing
            // space counts as a mismatch.
            if (this.password.contentEquals(this.passwordConfirmation)) {
                // Send the account
                AnalyticsTracker.logMessage("[Action] Click Create My Account Button ");
                submitAccount();
            } else {
                // Password mismatch
                PopupDialogFragment.newInstance(40, null)
                        .show(this.getFragmentManager(), null);
                AnalyticsTracker.logMessage("[Pop-up] Password don't match");
            }
            return;
        }

        // Missing passwords
        PopupDialogFragment.newInstance(31, null)
                .show(this.getFragmentManager(), null);
        AnalyticsTracker.logMessage("[Pop-up] Missing password");
    }

    private View.OnClickListener partnerInfoClickListener() {
        return this::togglePartnerBox;
    }

    /**
     * Only the flag and its icon change here; buildAccountJson reads partnerAccepted when the
     * request body is built.
     */
    private void togglePartnerBox(View view) {
        this.partnerAccepted = !this.partnerAccepted;
        int drawable = partnerAccepted ?
                R.drawable.ic_checkbox_checked :
                R.drawable.ic_checkbox_empty;
        this.partnerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
    }

    /**
     * Besides redrawing the box, each toggle enables the create button and sets its alpha to 1
     * when checked or to 0.5 when unchecked, so after any toggle the button's state matches
     * cguAccepted.
     */
    private void toggleCguBox(View view) {
        this.cguAccepted = !this.cguAccepted;
        int drawable = cguAccepted ?
                R.drawable.ic_checkbox_checked :
                R.drawable.ic_checkbox_empty;
        this.cguImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
        this.createAccountButton.setEnabled(this.cguAccepted);
        this.createAccountButton.setAlpha(this.cguAccepted ? 1.F : 0.5F);
    }

    private void toggleVendorInfoBox(View view) {
        this.vendorInfoAccepted = !this.vendorInfoAccepted;
        int drawable = vendorInfoAccepted ?
                R.drawable.ic_checkbox_checked :
                R.drawable.ic_checkbox_empty;
        this.vendorInfoImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
    }

    /**
     * The cast requires the host activity to be a PhotoPickerActivity, and the answer arrives
     * later through onCredentialRetrieved; once emailRequested is set, later focus gains and
     * losses do nothing.
     */
    private void onEmailFocusChanged(View view, boolean hasFocus) {
        //Triggers email grab only if hasFocus and not already called
        if( hasFocus && !emailRequested) {
            PhotoPickerActivity activity = (PhotoPickerActivity) this.getActivity();
            activity.requestCredentialHint(this);
            emailRequested = true;
        }
    }

    /**
     * If backPending is set, this pops the current back-stack entry; otherwise it pushes a new
     * LoginFragment that carries the current settings and is marked sign-up pending.
     */
    private void onBackClicked(View view) {
        if (backPending) {
            getFragmentManager().popBackStack();
        } else {
            LoginFragment fragment = LoginFragment.newInstance(this.settings);
            fragment.markSignUpPending();
            navigateForward(fragment);
        }
    }

    /**
     * Each link handler builds its web page from the current settings and context and navigates
     * forward to it; this one uses the notice-to-parents page.
     */
    private void openPrivacyPage(View view) {
        navigateForward(WebPageFragment.createNoticeToParentsPage(settings, getContext()));
    }

    private void openTermsPage(View view) {
        navigateForward(WebPageFragment.createPrivacyPoliciesPage(settings, getContext()));
    }

    private void openLegalPage(View view) {
        navigateForward(WebPageFragment.createCguPage(settings,getContext()));
    }

    /**
     * A retained instance keeps the typed fields and checkbox flags when the activity is
     * recreated; if the account given here is null, onResume loads settings from preferences.
     */
    public static AccountCreationFragment newInstance(Account account) {
        AccountCreationFragment fragment = new AccountCreationFragment();
        fragment.setSettings(account);
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * With an empty back stack there is nothing to pop, so the user is sent backward to a new
     * tutorials screen; otherwise the base class handles the press.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            navigateBackward(TutorialsFragment.newInstance(settings));
        } else {
            super.onBackPressed();
        }
    }

    public void setBackPending() {
        backPending = true;
    }

    /**
     * The progress bar takes the button's place while the request runs, and each callback below
     * swaps them back first, so the button comes back on every outcome.
     */
    private void submitAccount() {
        // Display the progress bar
        progressBar.setVisibility(View.VISIBLE);
        createAccountButton.setVisibility(View.INVISIBLE);

        // Send the request
        boolean activate = initialEmail.contentEquals(email);

        AccountService service = new AccountService(getActivity(), this.settings);
        // The same activate value sets the JSON "state" and, in onSuccess, picks the next screen:
        // InstallChecklistFragment with verified true when the email equals the hint,
        // AccountCreatedFragment otherwise.
        service.signUp(buildAccountJson(activate) , new AccountService.SignupCallback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                // The login and password are read from the fields when the callback runs and
                // stored with password prompting turned off before navigating, so the next screen
                // gets settings that already hold the new credentials.
                settings.setLogin(email);
                settings.setPassword(password);
                settings.setAskPassword(false);
                if( activate){
                    navigateForward(InstallChecklistFragment.newInstance(settings,true));
                }else {
                    navigateForward(AccountCreatedFragment.newInstance(settings));
                }
                AnalyticsTracker.trackStop(getContext());
            }

            @Override
            public void onConnectionError() {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showConnectionError(getActivity());
            }

            @Override
            public void onServerError() {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showServerError(getActivity());
            }

            // Incorrect-login and already-created outcomes show their own dialog and also log a
            // pop-up message; connection, server and JSON errors only show a dialog.
            @Override
            public void onIncorrectLogin() {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showIncorrectEmail(getActivity());
                AnalyticsTracker.logMessage("[Pop-up] Incorrect login");
            }

            @Override
            public void onJsonError() {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showJsonError(getActivity());
            }

            @Override
            public void onAccountAlreadyCreated() {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showAccountAlreadyCreated(getActivity());
                AnalyticsTracker.logMessage("[Pop-up] Account Already Created");
            }

            // Shows the server's message in the password-rules area, red text on a white
            // background; nothing here puts the rules text back, so the message stays until the
            // next error replaces it.
            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                passwordHintContainerView.setBackgroundColor(
                        ContextCompat.getColor(getContext(), android.R.color.white));
                passwordHintView.setTextColor(
                        ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
                passwordHintView.setText(message);
            }
        });
    }

    /**
     * Builds the sign-up body from the current fields. For example, a default locale with language
     * "fr" and country "BE" gives "locale":"fr_BE" and "country":"BE". The two consent flags go as
     * booleans, while product and os are fixed strings. Each campaign getter is called twice, once
     * to test and once to read. A JSONException makes the method return null instead of a partial
     * body.
     */
    private String buildAccountJson(boolean activate) {

        JSONObject accountJSON = new JSONObject();

        try {
            accountJSON.put("email", email);
            accountJSON.put("password", password);
            accountJSON.put("state", activate ? "active" : "inactive");
            accountJSON.put("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
            accountJSON.put("country", Locale.getDefault().getCountry());
            accountJSON.put("box_garvivel", vendorInfoAccepted);
            accountJSON.put("box_partner", partnerAccepted);
            accountJSON.put("product", "parent");
            accountJSON.put("os", "android");

            // Campaign parameters are only sent when they are set
            if (CampaignParams.getUtmSource(getContext()) != null)
                accountJSON.put("utm_source", CampaignParams.getUtmSource(getContext()));
            if (CampaignParams.getUtmMedium(getContext()) != null)
                accountJSON.put("utm_medium", CampaignParams.getUtmMedium(getContext()));
            if (CampaignParams.getUtmCampaign(getContext()) != null)
                accountJSON.put("utm_campaign", CampaignParams.getUtmCampaign(getContext()));
            if (CampaignParams.getUtmContent(getContext()) != null)
                accountJSON.put("utm_content", CampaignParams.getUtmContent(getContext()));
            if (CampaignParams.getUtmTerm(getContext()) != null)
                accountJSON.put("utm_term", CampaignParams.getUtmTerm(getContext()));
        } catch (JSONException e) {
            return null;
        }

        return accountJSON.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clean any child views
        if (container != null) {
            container.removeAllViews();
        }

        // Inflate the layout
        final View view = inflater.inflate(R.layout.fragment_account_creation, container, false);

        // Hide the ActionBar
        ActionBar actionBar = getActionBarCompat();

        if (actionBar != null) {
            actionBar.hide();
        }

        // Initialise Analytics
        AnalyticsTracker.initialize(this.getContext());
        AnalyticsTracker.logMessage("account:creationFormulaire");

        // Initialize the credential client, and request a hint when
        // the user clicks the email field
        PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        // The credential client is built on every view creation, before the email focus listener
        // can call requestCredentialHint.
        activity.buildCredentialClient();

        // Assign text watchers
        emailView = view.findViewById(R.id.email_editText);
        // The watcher keeps email current on every edit, including when onCredentialRetrieved
        // fills the field with setText, while the focus listener only triggers the one-time hint
        // request.
        emailView.addTextChangedListener(emailWatcher());
        emailView.setOnFocusChangeListener(emailFocusListener());

        ((EditText) view.findViewById(R.id.password1_editText)).addTextChangedListener(passwordWatcher());
        ((EditText) view.findViewById(R.id.password2_editText)).addTextChangedListener(confirmWatcher());

        // Store password hint view references to update them later
        this.passwordHintContainerView = view.findViewById(R.id
                .account_creation_password_rules_container);
        this.passwordHintView= view.findViewById(R.id
                .account_creation_password_rules_textView);

        // CGU checkbox
        this.cguImageView = view.findViewById(R.id.account_creation_cgu_imageView);
        // The checkbox image and the text next to it share the same handler, so a tap on either
        // one flips cguAccepted.
        this.cguImageView.setOnClickListener(cguClickListener());
        TextView cguInfoView = view.findViewById(R.id.account_creation_cgu_text1);
        cguInfoView.setOnClickListener(cguClickListener());
        TextView legalLinkView = view.findViewById(R.id.account_creation_cgu_text2);
        // OR-ing UNDERLINE_TEXT_FLAG keeps the view's existing paint flags and adds an underline,
        // marking the text as a link.
        legalLinkView.setPaintFlags(legalLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        legalLinkView.setOnClickListener(legalClickListener());
        TextView termsLinkView = view.findViewById(R.id.account_creation_cgu_text3);
        TextView cguText4View = view.findViewById(R.id.account_creation_cgu_text4);
        TextView privacyLinkView = view.findViewById(R.id.account_creation_cgu_text5);
        // When the layout's text for the terms link is empty, the terms link, the joining text and
        // the privacy link are all hidden, leaving only the legal link. Otherwise the two links
        // are underlined and given their click handlers.
        if(termsLinkView.getText().toString().isEmpty()){
            termsLinkView.setVisibility(View.GONE);
            cguText4View.setVisibility(View.GONE);
            privacyLinkView.setVisibility(View.GONE);
        }else{
            termsLinkView.setPaintFlags(legalLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            termsLinkView.setOnClickListener(termsClickListener());
            privacyLinkView.setPaintFlags(legalLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            privacyLinkView.setOnClickListener(privacyClickListener());
        }

        // Info boxes checkbox
        this.vendorInfoImageView = view.findViewById(R.id
                .account_creation_garvivel_info_imageView);
        // As with the CGU box, the image and its text both toggle the vendor-info flag.
        this.vendorInfoImageView.setOnClickListener(vendorInfoClickListener());

        TextView infoView = view.findViewById(R.id.account_creation_garvivel_info_textView);
        infoView.setOnClickListener(vendorInfoClickListener());

        // Partner boxes checkbox
        this.partnerImageView = view.findViewById(R.id
                .account_creation_partner_info_imageView);
        // The partner image and its text both toggle partnerAccepted.
        this.partnerImageView.setOnClickListener(partnerInfoClickListener());

        TextView partnerInfoView = view.findViewById(R.id
                .account_creation_partner_info_textView);
        partnerInfoView.setOnClickListener(partnerInfoClickListener());

        // Progress bar
        this.progressBar = view.findViewById(R.id
                .fragment_account_creation_progressBar);

        // Account creation button
        this.createAccountButton = view.findViewById(R.id
                .fragment_account_creation_button);
        // A click only starts validation; whether the button can be clicked is set in
        // toggleCguBox.
        this.createAccountButton.setOnClickListener(createAccountClickListener());

        // Back to login
        TextView backView = view.findViewById(R.id
                .account_creation_already_account2_textView);
        backView.setPaintFlags(legalLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        backView.setOnClickListener(alreadyAccountClickListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are loaded from preferences when the fragment was created without an account;
        // the AccountCreation enroll step is then recorded on every resume.
        if (this.settings == null) {
            this.settings = new Account();
            this.settings.loadPreferences(getContext());
        }

        this.settings.setEnrollStep(EnrollStep.AccountCreation);
    }

    /**
     * The hint is stored both as initialEmail and as email. setText also fires the email watcher,
     * which assigns the same value again. If the user later edits the field, email changes but
     * initialEmail does not, and the account is then created inactive.
     */
    @Override
    public void onCredentialRetrieved(String credential) {
        // Update the associated variable and login field
        this.initialEmail = credential;
        this.email = credential;
        this.emailView.setText(credential);
    }

    /**
     * onTextChanged receives the whole field text, so email holds the full current contents after
     * each change, not just the edited part; the password and confirmation watchers below work the
     * same way.
     */
    private TextWatcher emailWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                email = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private TextWatcher passwordWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private TextWatcher confirmWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordConfirmation = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
