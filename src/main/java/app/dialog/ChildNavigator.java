/*
 * Opens the child-related screens. Each method builds a fragment from the stored account, child
 * rules and, for the dashboard, the context and this navigator, then hands it to the inherited
 * replaceFragment. That call swaps the fragment into the main container and pushes the change on
 * the back stack.
 */
package app.dialog;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import app.device.App;

import app.usage.ReportDay;

import app.management.AppManagementFragment;

import app.coach.RulesFragment;
import app.coach.TimeManagementFragment;

import app.reporting.ReportingDetailFragment;
import app.reporting.ReportingPhoneFragment;

import app.account.Account;

import app.apps.ChildRules;

public class ChildNavigator extends FragmentNavigator {

    private final Context context;
    private final Account settings;
    private final ChildRules child;

    public ChildNavigator(Context context, ChildRules child, Account settings) {
        this.context = context;
        this.child = child;
        this.settings = settings;
    }


    public void openDashboard(FragmentManager fragmentManager) {
        replaceFragment(fragmentManager, AppManagementFragment.newInstance(settings, context, this, child));
    }

    /**
     * The ReportDay passed in goes straight to the reporting fragment together with the stored
     * child and account.
     */
    public void openAppUsage(FragmentManager fragmentManager, ReportDay childProfile) {
        replaceFragment(fragmentManager, ReportingPhoneFragment.create(child, childProfile, settings));
    }

    public void openWebUsage(FragmentManager fragmentManager, ReportDay childProfile) {
        replaceFragment(fragmentManager, ReportingDetailFragment.create(child, childProfile, settings));
    }

    /**
     * Trackable apps open the time-management screen. Any other app opens the rules screen.
     */
    public void openUsageStats(FragmentManager fragmentManager, App app) {
        if (app.isTrackable()) {
            replaceFragment(fragmentManager, TimeManagementFragment.create(settings, app));
        } else {
            replaceFragment(fragmentManager, RulesFragment.newInstance(settings, app));
        }
    }
}
