/*
 * Runs a left-side navigation drawer for a fragment. setupDrawer binds each drawer row's
 * container, icon and title into three maps keyed by DrawerSection and attaches click handlers.
 * selectSection uses those maps to restyle the rows and tells the host activity whether to keep
 * the page on back. Most row clicks add a one-shot DrawerListener and then close the drawer. When
 * the close finishes, that listener pops the top back-stack entry if a non-MyFamily page was
 * showing, opens the new page, unregisters itself and selects the new section. selectedSection is
 * the shared state that decides both whether a click does anything and whether a pop is needed,
 * and drawerLayout must be assigned before setupDrawer runs.
 */
package app.drawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.actions.BaseLoginFragment;
import app.actions.WebPageFragment;
import app.licence.AboutFragment;
import app.licence.LicenceManagementFragment;
import app.licence.SettingsFragment;
import app.licence.UpsellFragment;

import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The settings object used throughout supplies the premium, trial, days-left, licence and
 * status-changed data that this class reads and writes.
 */
public class DrawerFragment extends BaseLoginFragment {

    /**
     * Must be assigned before setupDrawer, which builds the toggle on it and registers listeners
     * on it straight away.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Created in setupDrawer, so enableDrawerSwipe, disableDrawerSwipe and openLicences, which all
     * dereference it, must run after setupDrawer.
     */
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Only sections that setupDrawer registers in the maps can be passed to selectSection. Every
     * constant except Sponsorship is registered there.
     */
    public enum DrawerSection {
        MyFamily,
        Licences,
        Settings,
        Subscription,
        Logout,
        Sponsorship,
        OtherApps,
        Privacy,
        Assistance,
        Forum,
        About
    }

    /**
     * MyFamily is the starting page. Leaving any other section calls the activity's
     * getSupportFragmentManager().popBackStack() before navigating, and selectSection sets
     * keep-on-back for every section but this one.
     */
    protected DrawerSection selectedSection = DrawerSection.MyFamily;

    /**
     * Bound in setupDrawer, so onResume treats a null value as a sign that the drawer views do not
     * exist yet.
     */
    private TextView accountStatusText;
    private TextView trialRemainingText;
    /**
     * The same view as the licence row's title. updateLicenceText writes its text and
     * selectSection changes its colour.
     */
    private TextView licenceText;
    WidthBasedPercentRelativeLayout dashboardLayout;
    WidthBasedPercentRelativeLayout licenceLayout;

    /**
     * The three maps share DrawerSection keys. Containers get the selection background, icons a
     * colour filter and titles a text colour. selectSection resets every value in all three, then
     * highlights one key.
     */
    private Map<DrawerSection, View> sectionContainers = new HashMap<>();
    private Map<DrawerSection, ImageView> sectionIcons = new HashMap<>();
    private Map<DrawerSection, TextView> sectionTitles = new HashMap<>();

    /**
     * Binds the whole drawer from the inflated view v. The account-status and trial texts are
     * filled at once from settings. Each section's views are then registered so that later
     * selectSection calls can restyle them. It finishes by delegating the footer link rows to
     * setupDrawerSections.
     */
    protected void setupDrawer(View v) {
        // make toggle
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.abc_toolbar_collapse_description, R.string.abc_toolbar_collapse_description);
        // hook the burger listener
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the burger indicator with the drawer's current open or closed state, so it
        // matches if the drawer is already open.
        drawerToggle.syncState();

        // init status text views
        accountStatusText = (TextView) v.findViewById(R.id.drawer_account_status_textView);
        trialRemainingText = (TextView) v.findViewById(R.id.drawer_trial_remaining_textView);
        // Filled once here. Unlike the account status, onResume never refreshes this text.
        trialRemainingText.setText(settings.getTrialRemainingText());
        updateAccountStatus();

        // Dashboard
        dashboardLayout = v.findViewById(R.id.drawer_dashboard_percentRelativeLayout);
        dashboardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking Home from another section returns to MyFamily by popping the top
                // back-stack entry instead of opening a page. Clicking it while MyFamily is
                // already selected leaves the drawer open and only calls onDashboardClicked.
                if (selectedSection != DrawerSection.MyFamily) {
                    // One-shot listener. Navigation waits until the close animation finishes, and
                    // the listener removes itself so it runs once. Here, removal and selection
                    // happen only while the activity and its getSupportFragmentManager() are
                    // non-null. Otherwise the listener stays registered and runs again on the next
                    // close.
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                getActivity().getSupportFragmentManager().popBackStack();
                                drawerLayout.removeDrawerListener(this);
                                selectSection(DrawerSection.MyFamily);
                            }
                        }
                    });
                    // The listener is registered before the close starts, so the navigation runs
                    // when the close animation completes.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    onDashboardClicked();
                }
            }
        });
        final ImageView dashboardIcon = v.findViewById(R.id.drawer_dashboard_home_icon);
        final TextView dashboardText = v.findViewById(R.id.drawer_dashboard_home_text);
        sectionContainers.put(DrawerSection.MyFamily, dashboardLayout);
        sectionIcons.put(DrawerSection.MyFamily, dashboardIcon);
        sectionTitles.put(DrawerSection.MyFamily, dashboardText);

        // Licence
        licenceLayout = v.findViewById(R.id.drawer_licence_management_linearLayout);
        // Delegates to openLicences, which package code can also call directly to open the licence
        // page.
        licenceLayout.setOnClickListener(this::onLicenceClicked);
        final ImageView licencesIcon = v.findViewById(R.id.drawer_licence_management_icon);
        sectionContainers.put(DrawerSection.Licences, licenceLayout);
        sectionIcons.put(DrawerSection.Licences, licencesIcon);
        final TextView licenceTitle = v.findViewById(R.id.drawer_licence_management_textView);
        sectionTitles.put(DrawerSection.Licences, licenceTitle);
        licenceText = licenceTitle;
        updateLicenceText();

        // Upsell
        final WidthBasedPercentRelativeLayout subscribeLayout = v.findViewById(R.id.drawer_subscribe_linearLayout);
        // Premium accounts never see the upsell row and get no click handler. The row is still
        // registered in the maps below, so selectSection keeps resetting its style.
        if (settings.isPremium()) {
            subscribeLayout.setVisibility(View.GONE);
        } else {
            subscribeLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void onClick(View v) {
                    // Clicking the row of the section already selected adds no listener and only
                    // closes the drawer. Every other click row follows the same rule.
                    if (selectedSection != DrawerSection.Subscription) {
                        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                            @Override
                            public void onDrawerStateChanged(int newState) {
                            }

                            @Override
                            public void onDrawerSlide(View v, float slideOffset) {
                            }

                            @Override
                            public void onDrawerOpened(View v) {
                            }

                            @Override
                            public void onDrawerClosed(View v) {
                                // selectedSection still names the section being left, because
                                // selectSection runs only after navigateForward.
                                // getSupportFragmentManager().popBackStack() is called on the
                                // activity only when leaving a page other than MyFamily.
                                if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                                navigateForward(UpsellFragment.newInstance(settings));
                                drawerLayout.removeDrawerListener(this);
                                selectSection(DrawerSection.Subscription);
                            }
                        });
                    }
                    // Closes the drawer whether or not a listener was added, so the same-section
                    // click still hides the menu.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            });
        }
        sectionContainers.put(DrawerSection.Subscription, subscribeLayout);
        final ImageView subscribeIcon = v.findViewById(R.id.drawer_subscribe_icon);
        sectionIcons.put(DrawerSection.Subscription, subscribeIcon);
        final TextView subscribeTitle = v.findViewById(R.id.drawer_subscribe_title);
        sectionTitles.put(DrawerSection.Subscription, subscribeTitle);

        // Settings
        final View settingsLayout = v.findViewById(R.id.drawer_settings_linearLayout);
        // Same deferred pattern as the upsell row. The pop happens before navigateForward so that
        // the previous non-MyFamily page is removed from the top of the back stack first.
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSection != DrawerSection.Settings) {
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            navigateForward(SettingsFragment.newInstance(settings));
                            drawerLayout.removeDrawerListener(this);
                            selectSection(DrawerSection.Settings);
                        }
                    });
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionContainers.put(DrawerSection.Settings, settingsLayout);
        final ImageView settingsIcon = v.findViewById(R.id.drawer_settings_icon);
        sectionIcons.put(DrawerSection.Settings, settingsIcon);
        final TextView settingsTitle = v.findViewById(R.id.drawer_settings_title);
        sectionTitles.put(DrawerSection.Settings, settingsTitle);

        // Logout
        final View logoutLayout = v.findViewById(R.id.drawer_disconnect_linearLayout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void onClick(View v) {
                // Logout has no already-selected check, so every click adds a fresh one-shot
                // listener. After the close it pops a non-MyFamily page, calls
                // showPageSafely(false) and selects MyFamily, which switches keep-on-back off.
                drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerStateChanged(int newState) { }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) { }

                    @Override
                    public void onDrawerOpened(View drawerView) { }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        showPageSafely(false);
                        drawerLayout.removeDrawerListener(this);
                        selectSection(DrawerSection.MyFamily);
                    }
                });
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionContainers.put(DrawerSection.Logout, logoutLayout);
        final ImageView logoutIcon = v.findViewById(R.id.drawer_logout_icon);
        sectionIcons.put(DrawerSection.Logout, logoutIcon);
        final TextView logoutTitle = v.findViewById(R.id.drawer_logout_title);
        sectionTitles.put(DrawerSection.Logout, logoutTitle);

        // The footer link rows are registered last, so all ten sections are in the maps once
        // setupDrawer returns.
        setupDrawerSections(v);
    }

    /**
     * Registers the footer link rows. Here the map container is a separate wrapper view, while the
     * clickable link TextView doubles as the row's title. The click target and the view that gets
     * the highlighted background are therefore different views.
     */
    private void setupDrawerSections(View v) {
        // otherApps
        sectionContainers.put(DrawerSection.OtherApps, v.findViewById(R.id.drawer_other_apps_container));
        final TextView otherAppsLink = v.findViewById(R.id.drawer_other_apps_link);
        otherAppsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSection != DrawerSection.OtherApps) {
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            Context otherAppsContext = getContext();
                            // If the fragment has no context when the close finishes, no page is
                            // opened. The listener is still removed and OtherApps still becomes
                            // the selected section.
                            if (otherAppsContext != null) {
                                navigateForward(WebPageFragment.createOtherAppsPage(settings, otherAppsContext));
                            }
                            drawerLayout.removeDrawerListener(this);
                            selectSection(DrawerSection.OtherApps);
                        }
                    });
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionTitles.put(DrawerSection.OtherApps, otherAppsLink);
        final ImageView otherAppsIcon = v.findViewById(R.id.drawer_other_apps_icon);
        sectionIcons.put(DrawerSection.OtherApps, otherAppsIcon);

        // assistance
        sectionContainers.put(DrawerSection.Assistance, v.findViewById(R.id.drawer_assistance_container));
        final TextView assistanceLink = v.findViewById(R.id.drawer_assistance_link);
        assistanceLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSection != DrawerSection.Assistance) {
                    // Pop, navigate, remove, select: the same order as the other rows, with the
                    // help page built from settings and the current activity.
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            navigateForward(WebPageFragment.createHelpPage(settings, getActivity()));
                            drawerLayout.removeDrawerListener(this);
                            selectSection(DrawerSection.Assistance);
                        }
                    });
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionTitles.put(DrawerSection.Assistance, assistanceLink);
        final ImageView assistanceIcon = v.findViewById(R.id.drawer_assistance_icon);
        sectionIcons.put(DrawerSection.Assistance, assistanceIcon);

        // privacy
        sectionContainers.put(DrawerSection.Privacy, v.findViewById(R.id.drawer_privacy_container));
        final TextView privacyLink = v.findViewById(R.id.drawer_privacy_link);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSection != DrawerSection.Privacy) {
                    // Builds the privacy-policies web page. Until the close animation ends,
                    // selectedSection still names the section being left.
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            navigateForward(WebPageFragment.createPrivacyPoliciesPage(settings, getActivity()));
                            drawerLayout.removeDrawerListener(this);
                            selectSection(DrawerSection.Privacy);
                        }
                    });
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionTitles.put(DrawerSection.Privacy, privacyLink);
        final ImageView privacyIcon = v.findViewById(R.id.drawer_privacy_icon);
        sectionIcons.put(DrawerSection.Privacy, privacyIcon);

        // forum
        sectionContainers.put(DrawerSection.Forum, v.findViewById(R.id.drawer_forum_container));
        final TextView forumLink = v.findViewById(R.id.drawer_forum_link);
        forumLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSection != DrawerSection.Forum) {
                    // Opens the forum web page with the same one-shot listener pattern.
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            navigateForward(WebPageFragment.createForumPage(settings, getActivity()));
                            drawerLayout.removeDrawerListener(this);
                            selectSection(DrawerSection.Forum);
                        }
                    });
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionTitles.put(DrawerSection.Forum, forumLink);
        final ImageView forumIcon = v.findViewById(R.id.drawer_forum_icon);
        sectionIcons.put(DrawerSection.Forum, forumIcon);

        // about
        sectionContainers.put(DrawerSection.About, v.findViewById(R.id.drawer_about_container));
        final TextView aboutLink = v.findViewById(R.id.drawer_about_link);
        // About opens a fragment page rather than a web page, in the same pop, navigate, remove,
        // select order.
        aboutLink.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void onClick(View v) {
                if (selectedSection != DrawerSection.About) {
                    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerSlide(View v, float slideOffset) {
                        }

                        @Override
                        public void onDrawerOpened(View v) {
                        }

                        @Override
                        public void onDrawerClosed(View v) {
                            if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            navigateForward(AboutFragment.newInstance(settings));
                            drawerLayout.removeDrawerListener(this);
                            selectSection(DrawerSection.About);
                        }
                    });
                }
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        sectionTitles.put(DrawerSection.About, aboutLink);
        final ImageView aboutIcon = v.findViewById(R.id.drawer_about_icon);
        sectionIcons.put(DrawerSection.About, aboutIcon);
    }

    /**
     * Shows the burger indicator again and lets the user open the drawer by swiping.
     */
    protected void enableDrawerSwipe() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes, and turning the indicator
     * off hides the burger icon.
     */
    protected void disableDrawerSwipe() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh status if required
        if (settings.hasStatusChanged() && accountStatusText != null) {
            updateAccountStatus();
            settings.setStatusChanged(false);
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // just open / close menu
        if (drawerLayout == null && getActivity() != null) {
            // Without a drawer layout, the activity's getSupportFragmentManager().popBackStack() is
            // called instead of toggling.
            getActivity().getSupportFragmentManager().popBackStack();
            return false;
        }
        // Toggles the left drawer. Returning false leaves the menu item unconsumed for other
        // handlers.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
        return false;
    }

    /**
     * Uses the same deferred navigation as the click rows. This listener also forwards every
     * drawer event to drawerToggle, and it selects Licences before removing itself.
     */
    @SuppressLint("RtlHardcoded")
    void openLicences() {
        if (selectedSection != DrawerSection.Licences) {
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {
                    drawerToggle.onDrawerStateChanged(newState);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    drawerToggle.onDrawerSlide(drawerView, slideOffset);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerToggle.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerToggle.onDrawerClosed(drawerView);
                    if (getActivity() != null && selectedSection != DrawerSection.MyFamily) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    navigateForward(LicenceManagementFragment.newInstance(settings));
                    selectSection(DrawerSection.Licences);
                    drawerLayout.removeDrawerListener(this);
                }
            });
        }
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Builds the account-status line from settings. Premium shows the premium label, followed by
     * the days-left count in parentheses only when that count is non-zero and below 30. For
     * example, 12 gives the label plus " (" plus the plural text for 12 plus ")", while 0 or 45
     * gives the label alone.
     */
    void updateAccountStatus() {
        String stat;
        if (settings.isPremium()) {
            stat = getString(R.string.account_status_premium);
            int trialDaysRemaining = settings.getDaysLeft();
            if (trialDaysRemaining != 0 && trialDaysRemaining < 30) {
                stat += " (";
                // getQuantityString picks the plural form from the count, and the same count is
                // formatted into the text.
                stat += getResources().getQuantityString(R.plurals.count_of_trial_days_remaining, trialDaysRemaining, trialDaysRemaining);
                stat += ")";
            }
            accountStatusText.setText(stat);
        } else if (settings.isOnTrial()) {
            // Trial accounts show the days left of the running trial.
            stat = getString(R.string.account_status_trial) + " (";
            // getDaysLeft is read twice, once to pick the plural form and once as the formatted
            // number.
            stat += getResources().getQuantityString(R.plurals.count_of_trial_days_remaining, settings.getDaysLeft(), settings.getDaysLeft());
            stat += ")";
        } else {
            // Accounts that are neither premium nor on trial get the same trial-label format as
            // the trial branch, with whatever getDaysLeft returns, including zero.
            int remaining = settings.getDaysLeft();
            stat = getString(R.string.account_status_trial) + " (";
            stat += getResources().getQuantityString(R.plurals.count_of_trial_days_remaining, remaining, remaining);
            stat += ")";
        }
        accountStatusText.setText(stat);
    }

    /**
     * Redraws both status texts from settings. Both write to views bound in setupDrawer, so this
     * must run after it.
     */
    void refreshStatus() {
        updateLicenceText();
        updateAccountStatus();
    }

    /**
     * licenceText must be bound by setupDrawer first. A pending app shows the unlimited text.
     * Otherwise the launch target and app state are formatted into the licence string.
     */
    protected void updateLicenceText() {
        // licence text
        if (settings.isAppPending()) {
            licenceText.setText(getString(R.string.drawer_licence_text_unlimited));
        } else {
            licenceText.setText(getString(R.string.drawer_licence_text, settings.getLaunchTarget(), settings.getAppState()));
        }
    }

    private void onLicenceClicked(View view) {
        openLicences();
    }

    protected void selectSection(DrawerSection selectedSection) {
        // Every registered row is reset first, so only the chosen row ends up highlighted.
        for (View section : sectionContainers.values()) {
            section.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ripple_with_transparent_background));
        }
        for (ImageView icon : sectionIcons.values()) {
            icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.remote_secondary), PorterDuff.Mode.SRC_ATOP);
        }
        for (TextView text : sectionTitles.values()) {
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.remote_secondary));
        }
        // Containers and titles are fetched without a check, so the section must be registered.
        // Icons are checked with containsKey.
        sectionContainers.get(selectedSection).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.remote_drawer_background_selected));
        if (sectionIcons.containsKey(selectedSection)) {
            sectionIcons.get(selectedSection).setColorFilter(ContextCompat.getColor(getContext(), R.color.remote_drawer_selected), PorterDuff.Mode.SRC_ATOP);
        }
        sectionTitles.get(selectedSection).setTextColor(ContextCompat.getColor(getContext(), R.color.remote_drawer_selected));
        // Stored before the activity is told: keep-on-back is true for every section except
        // MyFamily, and the cast requires the host to be a RemoteMainActivity.
        this.selectedSection = selectedSection;
        ((RemoteMainActivity) getActivity()).setKeepOnBack(this.selectedSection != DrawerSection.MyFamily);
    }

    /**
     * Does nothing here. The Home row calls it only when MyFamily is already selected.
     */
    void onDashboardClicked() {
    }
}
