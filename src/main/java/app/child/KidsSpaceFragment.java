/*
 * Shows one button that either launches the installed kids app or opens its store page. buildView
 * chooses between the two when the view is created, based on settings.hasKidsApp. The launch path
 * sends the account password as an extra to an explicit component named from string resources. The
 * store path tries the market: scheme first and falls back to the Google Play web URL when no
 * activity handles it.
 */
package app.child;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.actions.BaseLoginFragment;
import app.styleable.AnalyticsTracker;

public class KidsSpaceFragment extends BaseLoginFragment {

    public static KidsSpaceFragment newInstance(Account account) {
        // The page event is logged when the fragment is constructed, which can happen before the
        // page is shown.
        AnalyticsTracker.logMessage("[Page] Kids Space");

        KidsSpaceFragment fragment = new KidsSpaceFragment();
        fragment.setSettings(account);
        return fragment;
    }

    private View buildView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_app_kids, container, false);
        Button openKidsButton = view.findViewById(R.id.dashboard_kids_button);
        // Without a context the button keeps its layout text and gets no click handler.
        if (getContext() == null) {
            return view;
        } else if (settings == null || !settings.hasKidsApp(getContext())) {
            openKidsButton.setText(getString(R.string.child_devices_kids_download));
            openKidsButton.setOnClickListener(this::openKidsStore);
        } else {
            openKidsButton.setText(getString(R.string.child_devices_kids_launch));
            openKidsButton.setOnClickListener(this::launchKidsApp);
        }
        return view;
    }

    private void launchKidsApp(View view) {
        Intent i = new Intent();
        i.putExtra("password", settings.getPassword());
        // The activity class name is two resource strings concatenated; the package comes from the
        // same package id the store links use.
        i.setComponent(new ComponentName(getString(R.string.kids_package_id), getString(R.string.kids_intent_id) + getString(R.string.kids_settings_activity)));
        startActivity(i);
    }

    private void openKidsStore(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getString(R.string.kids_package_id))));
        } catch (ActivityNotFoundException anfe) {
            // Reached only when nothing handles the market: link; the web URL opens in any
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.kids_package_id))));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return buildView(inflater, container);
    }
}
