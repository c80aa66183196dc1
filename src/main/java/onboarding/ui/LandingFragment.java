/*
 * Entry screen of enrolment, with two paths. The parent button replaces this screen with the
 * tutorials, and the child-device button opens a URL taken from a string resource in whichever app
 * handles ACTION_VIEW. Analytics is initialised when the view is created. Each resume records the
 * Landing enroll step, loading settings from preferences when no account was passed in.
 */
package onboarding.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.account.Account;
import app.account.EnrollStep;
import app.actions.BaseLoginFragment;
import app.enroll.tutorial.TutorialsFragment;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

public class LandingFragment extends BaseLoginFragment {
    private View.OnClickListener childDeviceClickListener() {
        return this::openChildDeviceLink;
    }

    private View.OnClickListener parentClickListener() {
        return this::showDashboard;
    }

    /**
     * The link is read from the string resource each time the button is tapped and handed to the
     * system as a view intent.
     */
    private void openChildDeviceLink(View view) {
        AnalyticsTracker.logMessage("[Action] Click Child Device On Landing");
        String webviewUrl = this.getString(R.string.webview_other_apps_url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webviewUrl)));
    }

    private void showDashboard(View view) {
        this.replaceScreen(TutorialsFragment.newInstance(this.settings));
    }

    /**
     * The instance is retained across activity recreation, so the account set here survives the
     * recreation.
     */
    public static LandingFragment newInstance(Account account) {
        LandingFragment fragment = new LandingFragment();
        fragment.setSettings(account);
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
        final View view = inflater.inflate(R.layout.fragment_landing, container, false);

        // Hide the ActionBar
        ActionBar actionBar = this.getActionBarCompat();

        if (actionBar != null) {
            actionBar.hide();
        }

        AnalyticsTracker.initialize(this.getContext());
        AnalyticsTracker.logMessage("[Page] Landing");

        // Bind layout
        ((TextView) view.findViewById(R.id.fragment_landing_app_name_textView)).setText(
                this.getString(R.string.app_name));
        view.findViewById(R.id.fragment_landing_parent_button).setOnClickListener
                (parentClickListener());
        view.findViewById(R.id.fragment_landing_child_button).setOnClickListener
                (childDeviceClickListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the fragment was created without an account, settings are loaded from preferences
        // before the enroll step is recorded.
        if (this.settings == null) {
            this.settings = new Account();
            this.settings.loadPreferences(getContext());
        }

        this.settings.setEnrollStep(EnrollStep.Landing);
    }
}
