package onboarding.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.account.Account;
import app.account.EnrollStep;
import app.actions.BaseLoginFragment;
import app.actions.LoginFragment;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

/**
 * Shown after a sign-up that created an inactive account. It names the address the activation
 * e-mail went to; once the account is activated from that e-mail, continue leads to the login
 * screen.
 */
public class AccountCreatedFragment extends BaseLoginFragment {
    private View.OnClickListener continueClickListener() {
        return this::onContinueClicked;
    }

    private void onContinueClicked(View view) {
        this.replaceScreen(LoginFragment.newInstance(this.settings));
    }

    public static AccountCreatedFragment newInstance(Account account) {
        AccountCreatedFragment fragment = new AccountCreatedFragment();
        fragment.setSettings(account);
        // Retained so the instance and its account survive configuration changes, since the view
        // reads the account's login.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clean any child views
        if (container != null) {
            container.removeAllViews();
        }

        // Inflate the layout
        final View view = inflater.inflate(R.layout.dialog_activation_email_resent, container, false);

        // Hide the ActionBar
        ActionBar actionBar = this.getActionBarCompat();

        if (actionBar != null) {
            actionBar.hide();
        }

        AnalyticsTracker.logMessage("[Page] Enroll Account Created");

        // Bind layout
        ((TextView) view.findViewById(R.id.dialog_activation_resent_mail_confirm_email)).setText(this.settings.getLogin());
        view.findViewById(R.id.dialog_button).setOnClickListener(continueClickListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.settings == null) {
            this.settings = new Account();
            this.settings.loadPreferences(getContext());
        }

        this.settings.setEnrollStep(EnrollStep.AccountCreated);
    }
}
