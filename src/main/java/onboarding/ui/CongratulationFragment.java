/*
 * Final enrolment screen. Its button clears the whole back stack, shows a LoginFragment as the
 * base screen, then calls openMyFamily. On each resume it records the Congratulation enroll step
 * and marks first login on the settings, loading them from preferences if no account was passed
 * in.
 */
package onboarding.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.account.Account;
import app.account.EnrollStep;
import app.actions.BaseLoginFragment;
import app.actions.LoginFragment;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

public class CongratulationFragment extends BaseLoginFragment {
    /**
     * Does nothing without a fragment manager or back-stack entry, as when the start-up routing
     * restores this screen.
     */
    private void popToHome() {
        if (this.getFragmentManager() == null || this.getFragmentManager().getBackStackEntryCount() == 0) {
            return;
        }

        // Pop back to the first entry, inclusive
        FragmentManager.BackStackEntry firstEntry = this.getFragmentManager().getBackStackEntryAt(0);
        // Popping by the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes that entry and every
        // entry above it, so with three entries all three are removed.
        this.getFragmentManager().popBackStack(firstEntry.getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private View.OnClickListener continueClickListener() {
        return this::onContinueClicked;
    }

    /**
     * The order matters: the stack is emptied first, and the replace in showHomeFragment is not
     * added to the back stack, so the LoginFragment becomes the base screen before openMyFamily
     * runs.
     */
    private void onContinueClicked(View view) {
        this.popToHome();
        this.showHomeFragment();
        this.openMyFamily();
    }

    public static CongratulationFragment newInstance(Account account) {
        CongratulationFragment fragment = new CongratulationFragment();
        fragment.setSettings(account);
        return fragment;
    }

    private void showHomeFragment() {
        LoginFragment fragment = LoginFragment.newInstance(this.settings);
        this.getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clean any child views
        if (container != null) {
            container.removeAllViews();
        }

        // Inflate the layout
        final View view = inflater.inflate(R.layout.fragment_congratulation, container, false);

        // Hide the ActionBar
        ActionBar actionBar = this.getActionBarCompat();

        if (actionBar != null) {
            actionBar.hide();
        }

        AnalyticsTracker.logMessage("[Page] Enroll Done");

        // Bind layout
        view.findViewById(R.id.fragment_congratulation_button).setOnClickListener(continueClickListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.settings == null) {
            this.settings = new Account();
            this.settings.loadPreferences(getContext());
        }

        // markFirstLogin is called on every resume of this screen, not only the first one.
        this.settings.setEnrollStep(EnrollStep.Congratulation);
        this.settings.markFirstLogin();
    }
}
