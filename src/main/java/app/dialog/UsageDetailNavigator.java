/*
 * Opens the reporting screen for one child and a ReportDay. It builds ReportingFragment from the
 * stored account and child and pushes it through the inherited replaceFragment.
 */
package app.dialog;

import androidx.fragment.app.FragmentManager;

import app.usage.ReportDay;

import app.management.ReportingFragment;

import app.account.Account;

import app.apps.ChildRules;

public class UsageDetailNavigator extends FragmentNavigator {

    private final Account settings;
    private final ChildRules child;

    public UsageDetailNavigator(Account settings, ChildRules child) {
        this.settings = settings;
        this.child = child;
    }

    public void openUsageDetail(FragmentManager fragmentManager, ReportDay childProfile) {
        replaceFragment(fragmentManager, ReportingFragment.newInstance(settings, child, childProfile));
    }
}
