/*
 * Login screen. Text watchers copy the email and password fields into fields, attemptLogin checks
 * them, and AccountService submits them. One callback from createAccountListener handles every
 * result. On success it starts licence sync on the activity's SyncManager, with which this
 * fragment is registered as ProgressView. show() then opens the install checklist when the account
 * has no child profiles, or the family screen otherwise. onResume refills saved credentials and
 * submits them unless markSkipAutoLogin was called. The paused and stateSaved flags follow the
 * lifecycle, so late callbacks change what show() and one popup do.
 */
package app.actions;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.account.Account;
import app.account.EnrollStep;
import app.api.AccountService;
import app.api.SyncManager;
import app.dialog.ChildFragmentLauncher;
import app.dialog2.PopupDialogFragment;
import app.styleable.AnalyticsTracker;
import onboarding.ui.AccountCreationFragment;
import onboarding.ui.InstallChecklistFragment;

/**
 * Connection controller screen.
 */
public class LoginFragment extends BaseLoginFragment implements SyncManager.ProgressView {
    /**
     * Bound in bindViews. onResume writes saved credentials into these fields, and that fires
     * their watchers.
     */
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * Copied from the email field by its watcher. It stays null until the first text change, and
     * isValidEmail rejects null.
     */
    private String email;

    /**
     * Set by the password watcher or from getRawPassword in onResume. attemptLogin needs it to be
     * non-empty.
     */
    private String password;

    private ImageView askPasswordIcon;

    /**
     * Keeps "First launch" logged at most once per instance, even if onCreateView runs again.
     */
    private boolean firstLaunchShown = false;

    /**
     * Taken from RemoteMainActivity in onCreateView. onSuccess starts licence sync through it.
     */
    private SyncManager syncManager;

    private TextView registerTextView;

    private TextView forgotLoginTextView;

    private TextView forgotPasswordTextView;

    /**
     * Built once in onCreateView and reused for every attempt, including the retry in
     * onSessionExpired.
     */
    private AccountService loginTask;

    /**
     * This is set in onSaveInstanceState and cleared in onResume. The trial verification popup is
     * not shown while it is set.
     */
    private boolean stateSaved;

    /**
     * This is set in onPause and cleared in onResume. While it is set, show() resets the form
     * instead of navigating.
     */
    private boolean paused;

    /**
     * When set, register pops the back stack instead of pushing another account-creation screen.
     */
    private boolean signUpPending = false;

    /**
     * When set, onResume still fills in saved credentials but does not submit them.
     */
    private boolean skipAutoLogin = false;

    private void onForgotLoginClick(final View view) {
        navigateForward(WebPageFragment.createForgotLoginPage(settings, getActivity()));
    }

    private void onForgotPasswordClick(final View view) {
        navigateForward(WebPageFragment.createForgotPasswordPage(settings, getActivity()));
    }

    private void onLoginClick(final View view) {
        hideKeyboard();
        attemptLogin();
    }

    private void onRegisterClick(final View view) {
        // The hasSignUpWebview resource flag is checked first, so when it is true signUpPending
        // has no effect.
        if (getResources().getBoolean(R.bool.hasSignUpWebview)) {
            navigateForward(WebPageFragment.createAccountCreationPage(settings, getActivity()));
        } else if (signUpPending) {
            getFragmentManager().popBackStack();
        } else {
            final AccountCreationFragment accountCreationFragment = AccountCreationFragment.newInstance(settings);
            accountCreationFragment.setBackPending();
            navigateForward(accountCreationFragment);
        }
    }

    /**
     * Empty icon means the password will be asked; checked means it is stored. bindViews and
     * onResume use the same mapping.
     */
    private void onTogglePasswordClick(View view) {
        // Flips the flag, then reads it back to pick the icon. The stored password itself is not
        // cleared by the toggle.
        settings.setAskPassword(!settings.isAskPassword());
        if (settings.isAskPassword()) {
            askPasswordIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_empty));
            return;
        }
        askPasswordIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_checked));
    }

    private void attemptLogin() {
        // Order matters. An invalid email shows popup 30 and stops before the password is checked,
        // so the two popups never appear together.
        if (!isValidEmail(email)) {
            PopupDialogFragment.newInstance(30, null).show(getFragmentManager(), null);
            AnalyticsTracker.logMessage("[Pop-up] Incorrect login");
        } else if (TextUtils.isEmpty(password)) {
            PopupDialogFragment.newInstance(31, null).show(getFragmentManager(), null);
            AnalyticsTracker.logMessage("[Pop-up] Missing password");
        } else {
            // Disabled links ignore taps while the request runs. Every callback handler except
            // onSuccess and the session retry enables them again.
            disableLinks();
            // Credentials go into settings, the Account shared with loginTask, before login() is
            // called with only a callback.
            settings.setLogin(email);
            settings.setPassword(password);
            loginButton.setEnabled(false);
            // The button is also disabled, so a second tap cannot start another login while one is
            // running.
            loginButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loginTask.login(createAccountListener());
        }
    }

    public static LoginFragment newInstance(final Account account) {
        LoginFragment loginFragment = new LoginFragment();
        // Settings are set on the instance, not in arguments, so onCreateView reads "AppSettings"
        // only when settings is still null.
        loginFragment.setSettings(account);
        return loginFragment;
    }

    /**
     * Every handler except onSuccess and a retried onSessionExpired re-enables the links and
     * button. After onSuccess, the form is restored by hide() or show().
     */
    private AccountService.LicenseErrorCallback createAccountListener() {
        return new AccountService.LicenseErrorCallback() {
            // Runs when the user confirms the premium dialog. On success, that dialog is dismissed
            // even if state was saved, and popup 9 is added by a transaction.
            private void handlePremiumNotActivated(final PopupDialogFragment popupDialogFragment) {
                new AccountService(getActivity(), settings).resendVerification(new AccountService.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        popupDialogFragment.dismissAllowingStateLoss();
                        PopupDialogFragment fragment = PopupDialogFragment.newInstance(9, settings);
                        // Returns without adding when the fragment manager is already gone.
                        if (getFragmentManager() == null || getFragmentManager().getFragments().contains(fragment)) {
                            return;
                        }
                        getFragmentManager().beginTransaction().add(fragment, null).commit();
                    }

                    @Override
                    public void onConnectionError() {
                        popupDialogFragment.dismiss();
                        new ChildFragmentLauncher().showConnectionError(getActivity());
                        AnalyticsTracker.logMessage("[Pop-up] Connection error (onPremiumNotActivated)");
                    }

                    @Override
                    public void onServerError() {
                        popupDialogFragment.dismiss();
                        new ChildFragmentLauncher().showServerError(getActivity());
                        AnalyticsTracker.logMessage("[Pop-up] Server error (onPremiumNotActivated)");
                    }
                });
            }

            // Runs when the user confirms the trial dialog. Unlike the premium path, the follow-up
            // popup goes through show() with the guards below.
            private void handleTrialNotActivated(final PopupDialogFragment popupDialogFragment) {
                new AccountService(getActivity(), settings).resendVerification(new AccountService.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        popupDialogFragment.dismiss();
                        DialogFragment resentPopup = PopupDialogFragment.newInstance(9, settings);
                        // The popup is skipped when the activity is gone or state has been saved
                        // (stateSaved set by onSaveInstanceState).
                        if (resentPopup != null && !new ChildFragmentLauncher().isActivityUnavailable(getActivity()) && !stateSaved) {
                            resentPopup.show(getFragmentManager(), null);
                        }
                    }

                    @Override
                    public void onConnectionError() {
                        popupDialogFragment.dismiss();
                        new ChildFragmentLauncher().showConnectionError(getActivity());
                        AnalyticsTracker.logMessage("[Pop-up] Connection error (onTrialNotActivated)");
                    }

                    @Override
                    public void onServerError() {
                        popupDialogFragment.dismiss();
                        new ChildFragmentLauncher().showServerError(getActivity());
                        AnalyticsTracker.logMessage("[Pop-up] Server error (onTrialNotActivated)");
                    }
                });
            }

            @Override
            public void onSuccess() {
                // Only licence sync starts here. The button stays hidden until hide() or show()
                // runs.
                AnalyticsTracker.trackStart(getContext());
                syncManager.syncLicences();
            }

            @Override
            public void onConnectionError() {
                // showConnectionError already restores the button. The lines below also enable the
                // links and leave the progress bar INVISIBLE.
                showConnectionError();
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onAccountSignedIn)");
                enableLinks();
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                // The progress bar ends INVISIBLE here, whereas resetLoginState uses GONE.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onServerError() {
                showServerError();
                AnalyticsTracker.logMessage("[Pop-up] Server error (onAccountSignedIn)");
                enableLinks();
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTrialNotActivated() {
                // This dialog gets the settings object, while the premium one gets null. Every
                // view is null-checked, so a missing view is skipped instead of throwing.
                final PopupDialogFragment instance = PopupDialogFragment.newInstance(3, LoginFragment.this.settings);
                instance.setOnConfirmListener(() -> handleTrialNotActivated(instance));
                if (getFragmentManager() != null && !getFragmentManager().getFragments().contains(instance)) {
                    getFragmentManager().beginTransaction().add(instance, null).commit();
                }
                AnalyticsTracker.logMessage("[Pop-up] Trial account not activated");
                if (loginButton != null) {
                    loginButton.setEnabled(true);
                    loginButton.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                enableLinks();
            }

            @Override
            public void onUnknownLogin() {
                LoginFragment.this.onUnknownLogin();
                AnalyticsTracker.logMessage("[Pop-up] Unknown login");
                enableLinks();
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPremiumActivated() {
                LoginFragment.this.onPremiumActivated();
                enableLinks();
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPremiumNotActivated() {
                final PopupDialogFragment instance = PopupDialogFragment.newInstance(2, null);
                instance.setOnConfirmListener(() -> handlePremiumNotActivated(instance));
                if (getFragmentManager() != null && !getFragmentManager().getFragments().contains(instance)) {
                    getFragmentManager().beginTransaction().add(instance, null).commit();
                }
                AnalyticsTracker.logMessage("[Pop-up] Premium account not activated");
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enableLinks();
            }

            @Override
            public void onJsonError() {
                showJsonError();
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onAccountSignedIn)");
                enableLinks();
                loginButton.setEnabled(true);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPasswordIncorrect() {
                LoginFragment.this.onPasswordIncorrect();
                AnalyticsTracker.logMessage("[Pop-up] Incorrect password");
                LoginFragment.this.enableLinks();
                LoginFragment.this.loginButton.setEnabled(true);
                LoginFragment.this.loginButton.setVisibility(View.VISIBLE);
                LoginFragment.this.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSessionExpired() {
                // A stored software token is dropped and login is retried with a fresh listener.
                // The token is now null, so a second expiry falls through to onServerError. With
                // no token, expiry is reported as a server error at once.
                if (LoginFragment.this.settings.getSoftwareToken() != null) {
                    LoginFragment.this.settings.setSoftwareToken(null);
                    LoginFragment.this.loginTask.login(LoginFragment.this.createAccountListener());
                    return;
                }
                onServerError();
            }
        };
    }

    private void enableLinks() {
        // Only the enabled state changes; the white text colour from disableLinks stays.
        registerTextView.setEnabled(true);
        forgotLoginTextView.setEnabled(true);
        forgotPasswordTextView.setEnabled(true);
    }

    private void disableLinks() {
        registerTextView.setEnabled(false);
        registerTextView.setTextColor(Color.WHITE);
        forgotLoginTextView.setEnabled(false);
        forgotLoginTextView.setTextColor(Color.WHITE);
        forgotPasswordTextView.setEnabled(false);
        forgotPasswordTextView.setTextColor(Color.WHITE);
    }

    private TextWatcher createEmailWatcher() {
        return new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Any change to the email clears a stored token, so one saved for earlier text is
                // not kept. setText in onResume fires this too, so refilling the saved login also
                // clears the token.
                if (!TextUtils.isEmpty(settings.getSoftwareToken())) {
                    settings.setSoftwareToken(null);
                }
                email = s.toString();
            }
        };
    }

    private TextWatcher createPasswordWatcher() {
        return new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Also fired by setText in onResume and show(), so password follows those changes.
                // After show() empties the field, it is "".
                password = s.toString();
            }
        };
    }

    private View.OnClickListener createForgotLoginListener() {
        return this::onForgotLoginClick;
    }

    private View.OnClickListener createForgotPasswordListener() {
        return this::onForgotPasswordClick;
    }

    private View.OnClickListener createLoginClickListener() {
        return this::onLoginClick;
    }

    private View.OnClickListener createRegisterListener() {
        return this::onRegisterClick;
    }

    /**
     * Every handler that touches these views depends on this having run. onCreateView skips it when
     * settings is null.
     */
    private void bindViews(final View view) {
        (emailEditText = view.findViewById(R.id.email_editText)).addTextChangedListener(createEmailWatcher());
        (passwordEditText = view.findViewById(R.id.password_editText)).addTextChangedListener(createPasswordWatcher());
        askPasswordIcon = view.findViewById(R.id.login_ask_password_imageView);
        if (!settings.isAskPassword()) {
            askPasswordIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_checked));
        } else {
            askPasswordIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_empty));
        }
        view.findViewById(R.id.login_ask_password_container).setOnClickListener(this::onTogglePasswordClick);
        (loginButton = view.findViewById(R.id.login_button)).setOnClickListener(createLoginClickListener());
        progressBar = view.findViewById(R.id.login_progressBar);
        (registerTextView = view.findViewById(R.id.login_register_textView)).setOnClickListener(createRegisterListener());
        (forgotLoginTextView = view.findViewById(R.id.login_forgot_login_textView)).setOnClickListener(createForgotLoginListener());
        (forgotPasswordTextView = view.findViewById(R.id.login_forgot_password_textView)).setOnClickListener(createForgotPasswordListener());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, finishAffinity closes this activity and those below it
        // in the task with the same affinity.
        getActivity().finishAffinity();
    }

    public void markSignUpPending() {
        signUpPending = true;
    }

    public void markSkipAutoLogin() {
        skipAutoLogin = true;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle arguments) {
        if (viewGroup != null) {
            // Views left in the container are removed so the inflated layout is not stacked on
            // them.
            viewGroup.removeAllViews();
        }
        final ActionBar actionBar = getActionBarCompat();
        final View view = layoutInflater.inflate(R.layout.fragment_login, viewGroup, false);
        if (actionBar != null) {
            actionBar.hide();
        }
        // Settings from newInstance take priority. When neither source gives an Account, the
        // layout comes back unbound, and the view fields stay null.
        if (settings == null && arguments.containsKey("AppSettings")) {
            settings = (Account) arguments.getSerializable("AppSettings");
            if (settings == null) {
                return view;
            }
        }
        else if (settings == null) {
            return view;
        }
        loginTask = new AccountService(getActivity().getApplicationContext(), settings);
        bindViews(view);
        // Needs the host to be RemoteMainActivity, or the cast throws. Registering this fragment
        // as ProgressView links the manager to show() and hide().
        syncManager = ((RemoteMainActivity) getActivity()).getSyncManager();
        syncManager.setProgress(this);
        // Logged only when the Account's launch count is exactly 1.
        if (!firstLaunchShown && settings.getLaunchCount() == 1) {
            AnalyticsTracker.logMessage("First launch");
            firstLaunchShown = true;
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume switches to SOFT_INPUT_ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        paused = true;
    }

    @Override
    public void hide() {
        // Restores the button and uses INVISIBLE like the callbacks. The links are left as they
        // are.
        loginButton.setEnabled(true);
        loginButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags are cleared before anything else, so callbacks from here on act as on a live
        // screen.
        paused = false;
        stateSaved = false;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        AnalyticsTracker.logMessage("[Page] Connection");
        if (settings == null) {
            return;
        }
        // Coming back to this screen resets the enrolment step to None.
        settings.setEnrollStep(EnrollStep.None);
        if (settings.getLogin() != null) {
            emailEditText.setText(settings.getLogin());
        }
        // Auto-fill needs a stored password and the ask flag off. The email setText above already
        // fired its watcher, so email is set before attemptLogin reads it. skipAutoLogin is never
        // cleared in this class, so a marked instance fills in the form on every resume but never
        // submits.
        if (!settings.isAskPassword() && settings.getPassword() != null) {
            askPasswordIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_checked));
            password = settings.getRawPassword();
            passwordEditText.setText(password);
            if (skipAutoLogin) return;
            attemptLogin();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Set before the superclass saves state. handleTrialNotActivated reads it to skip its
        // popup.
        stateSaved = true;
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void show() {
        // Example: while paused, the form resets and the password field empties even if child
        // profiles exist. Otherwise an empty profile list pushes the install checklist, and a
        // non-empty list reaches MyFamily through showMainPage, which clears the back stack.
        if (paused) {
            resetLoginState();
            passwordEditText.setText("");
        } else if (settings.getChildProfiles().isEmpty()) {
            navigateForward(InstallChecklistFragment.newInstance(settings, false));
        } else {
            showMainPage();
        }
    }
}
