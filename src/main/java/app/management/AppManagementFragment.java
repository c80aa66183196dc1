/*
 * Shows one child's app rules as tabbed pages, passes search text from the host activity to every
 * page, and on destruction sends the child's pending app changes to the server. newInstance stores
 * the account and child, and adds an iOS page when the child has iOS categories. onCreateView then
 * builds the pager from that page list. The fragment is the activity's search listener only
 * between onStart and onStop. On destruction a locked child's profile is reset, after the pending
 * push succeeds if there was one.
 */
package app.management;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.actions.BaseLoginFragment;
import app.account.Account;
import app.api.ApplicationService;
import app.api.ProfileApi;
import app.apps.ChildRules;
import app.device.Platform;
import app.dialog.ChildFragmentLauncher;
import app.dialog.ChildNavigator;
import app.dialog2.PopupDialogFragment;
import app.styleable.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class AppManagementFragment extends BaseLoginFragment implements RemoteMainActivity.SearchListener {
    protected ChildRules child;
    private AppManagementPageFragment iosAppPage;
    /**
     * Tab order follows list order. The list must be filled before onCreateView, since the pager
     * adapter reads it by index.
     */
    protected List<AppManagementPageFragment> pages = new ArrayList();
    private ViewPager viewPager;

    /**
     * Count, titles and fragments are read from pages on every call, so the adapter mirrors the
     * list's current contents.
     */
    private FragmentPagerAdapter createPagerAdapter() {
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            public int getCount() {
                return AppManagementFragment.this.pages.size();
            }

            public CharSequence getPageTitle(int pos) {
                return AppManagementFragment.this.pages.get(pos).getSectionTitle();
            }

            public Fragment getItem(int pos) {
                return AppManagementFragment.this.pages.get(pos);
            }
        };
    }

    private void setupTabs(View view) {
        this.viewPager = view.findViewById(R.id.app_management_pager);
        this.viewPager.setAdapter(createPagerAdapter());
        TabLayout tabLayout = view.findViewById(R.id.app_management_tabLayout);
        tabLayout.setupWithViewPager(this.viewPager);
        // With zero or one page the tab strip is hidden, while the pager still shows a single
        // page.
        if (this.pages.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empties both the text field and the query and collapses the search view. It then sends an
     * empty query so every page drops its filter.
     */
    private void onSearchClearClicked(SearchView searchView, MenuItem searchMenuItem, View v) {
        ((EditText) searchView.findViewById(R.id.search_src_text)).setText("");
        searchView.setQuery("", false);
        searchView.onActionViewCollapsed();
        searchMenuItem.collapseActionView();
        onSearchQuery("");
    }

    /**
     * Child and settings are set on the instance directly, and the iOS page is added here, before
     * any view exists.
     */
    public static AppManagementFragment newInstance(Account account, Context context, ChildNavigator navigator, ChildRules childData) {
        AnalyticsTracker.logMessage("[Page] App Management");
        AppManagementFragment fragment = new AppManagementFragment();
        fragment.setSettings(account);
        fragment.child = childData;
        fragment.addIosAppPage(account, context, navigator, childData);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing the search action also clears the filter on all pages, the same as the
            // clear button.
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AppManagementFragment.this.onSearchQuery("");
                return true;
            }
        });
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppManagementFragment.this.onSearchClearClicked(searchView, searchMenuItem, v);
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any views left in the container are removed before this layout is inflated.
        if (container != null) {
            container.removeAllViews();
        }
        setHasOptionsMenu(true);
        // Title and child icon are set only when an action bar is available.
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.app_management_title));
            bindAppIcon(this.child);
        }
        View v = inflater.inflate(R.layout.fragment_app_management_by_categories, container, false);
        setupTabs(v);
        return v;
    }

    public void onDestroy() {
        super.onDestroy();
        // Nothing is pushed or reset unless both child and settings are present.
        if (this.child != null && this.settings != null) {
            // With pending apps, the reset waits for the push to succeed. The activity is captured
            // here for use in the success callback.
            if (!this.child.getPendingApps().isEmpty()) {
                final ApplicationService applicationService = new ApplicationService(getActivity(), this.settings);
                final Activity activity = getActivity();
                applicationService.pushPendingApplications(this.child, new ApplicationService.ApplicationCallback() {
                    public void onSuccess() {
                        // After a successful push, a locked child gets a profile reset and an
                        // unlocked one gets a confirmation toast.
                        if (AppManagementFragment.this.child.getLocked()) {
                            // The callback reads settings and child again when it runs, so
                            // both are checked again here.
                            if (!(AppManagementFragment.this.settings == null || AppManagementFragment.this.child == null)) {
                                new ProfileApi(activity, AppManagementFragment.this.settings).resetProfile(AppManagementFragment.this.child);
                            }
                        } else {
                            applicationService.showToast();
                        }
                    }

                    public void onUnauthorized() {
                        new ChildFragmentLauncher().showServerError(AppManagementFragment.this.getActivity());
                    }

                    public void onComplete() {
                        new ChildFragmentLauncher().showConnectionError(AppManagementFragment.this.getActivity());
                    }
                });
            } else if (this.child.getLocked() && this.settings != null && this.child != null) {
                new ProfileApi(getActivity(), this.settings).resetProfile(this.child);
            }
        }
    }

    protected void addIosAppPage(Account account, Context ctx, ChildNavigator navigator, ChildRules childData) {
        // Adds no page when the child's category map has no iOS key, which leaves pages empty if
        // no other page is added.
        if (childData.getCategoriesByPlatform().containsKey(Platform.iOS)) {
            this.iosAppPage = AppManagementPageFragment.newInstance(account, ctx, navigator, childData);
            this.pages.add(this.iosAppPage);
        }
    }

    @Override
    public void onSearchQuery(String query) {
        // Sends the query to each page in tab order. An empty query also arrives here when search
        // is cleared or collapsed.
        for (AppManagementPageFragment page : this.pages) {
            page.onSearchTextChanged(query);
        }
    }

    /**
     * Assumes the host is RemoteMainActivity. Registering here and clearing in onStop means search
     * text is delivered only while the fragment is started.
     */
    public void onStart() {
        super.onStart();
        ((RemoteMainActivity) getActivity()).setSearchListener(this);
    }

    public void onStop() {
        super.onStop();
        ((RemoteMainActivity) getActivity()).setSearchListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The iOS apps alert appears only when the iOS page is the sole page and the alert has not
        // been seen. It is marked viewed right after showing, so it appears once per settings.
        if (this.pages.size() == 1 && this.pages.contains(this.iosAppPage) && !this.settings.isIosAppsAlertViewed()) {
            PopupDialogFragment.newInstance(38, this.settings).show(getFragmentManager(), null);
            this.settings.markIosAppsAlertViewed();
        }
    }
}
