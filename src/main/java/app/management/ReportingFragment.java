/*
 * Shows a child's usage reports as swipeable tabs, one app.reporting.ReportingFragment per
 * platform, each given the same child, settings and day filter. onCreateView builds the tabs once
 * into tabFragments, and only when the list is empty. setupPager then binds a
 * FragmentStatePagerAdapter over that list and links a TabLayout to the pager. Because
 * tabFragments lives in a field, a re-created view reuses the same tab fragments.
 */
package app.management;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.account.Account;
import app.apps.ChildRules;
import app.usage.ReportDay;
import app.device.AppCategory;
import app.device.Platform;
import app.fragment.AppSettingsFragment;
import app.styleable.AnalyticsTracker;

import com.google.android.material.tabs.TabLayout;
import com.garvivel.remote.parental.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shares its simple name with app.reporting.ReportingFragment, which is why the tab pages are
 * always written fully qualified.
 */
public class ReportingFragment extends AppSettingsFragment {

    private ViewPager pager;
    private ChildRules child;
    private ReportDay filter;

    /**
     * Filled once by loadPlatformTabs. The pager adapter reads titles, pages and count from this
     * list.
     */
    private List<app.reporting.ReportingFragment> tabFragments = new ArrayList<>();

    private void setupPager(View view) {
        pager = view.findViewById(R.id.reporting_pager);
        pager.setAdapter(createPagerAdapter());

        TabLayout tabLayout = view.findViewById(R.id.reporting_pager_tabLayout);
        tabLayout.setupWithViewPager(pager);

        // With zero or one tab there is nothing to switch between, so the tab strip is hidden.
        if (tabFragments.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    // GETTERS & SETTERS ===========================================================================

    public static ReportingFragment newInstance(
            Account settings, ChildRules child, ReportDay filter) {
        // Logs the page view, then keeps child and filter in plain fields for loadPlatformTabs and
        // the action bar.
        AnalyticsTracker.logMessage("[Page] Reporting");
        ReportingFragment fragment = new ReportingFragment();
        fragment.setSettings(settings);
        fragment.child = child;
        fragment.filter = filter;
        return fragment;
    }

    private FragmentStatePagerAdapter createPagerAdapter() {
        // The child fragment manager is used because the pages are nested inside this fragment.
        return new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                return tabFragments.get(position).getSectionTitle();
            }

            @Override
            public Fragment getItem(int position) {
                return tabFragments.get(position);
            }

            @Override
            public int getCount() {
                return tabFragments.size();
            }
        };
    }

    /**
     * Tab order is Android, iOS, Windows. The iOS tab depends on hasIosDevice, while the others
     * depend on whether the platform has time blocks.
     */
    private void loadPlatformTabs() {
        // The Android tab is added only when the child's category map has an Android key.
        HashMap<Platform, List<AppCategory>> platformTimeBlocks = child.getCategoriesByPlatform();

        if (platformTimeBlocks.containsKey(Platform.Android)) {
            app.reporting.ReportingFragment fragment = app.reporting.ReportingFragment.newInstance(
                    child, getContext(), Platform.Android, settings, filter);
            tabFragments.add(fragment);
        }

        if (child.hasIosDevice()) {
            app.reporting.ReportingFragment fragment =
                    app.reporting.ReportingFragment.newInstance(
                            child, getContext(), Platform.iOS, settings, filter);
            tabFragments.add(fragment);
        }

        // The map is fetched again before the Windows check; the Windows tab needs a Windows key.
        platformTimeBlocks = child.getCategoriesByPlatform();

        if (platformTimeBlocks.containsKey(Platform.Windows)) {
            app.reporting.ReportingFragment fragment = app.reporting.ReportingFragment.newInstance(
                    child, getContext(), Platform.Windows, settings, filter);
            tabFragments.add(fragment);
        }
    }

    // LIFECYCLE ===================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (container != null) {
            container.removeAllViews();
        }

        // Actionbar
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.reporting_fragment_title));
            bindAppIcon(child);
        }

        // The tabs are loaded only on the first view creation, so later calls don't add duplicate
        // tabs.
        if (tabFragments.isEmpty()) {
            loadPlatformTabs();
        }

        // UI Components
        View rootView = inflater.inflate(R.layout.fragment_reporting_pager, container, false);
        setupPager(rootView);
        return rootView;
    }
}
