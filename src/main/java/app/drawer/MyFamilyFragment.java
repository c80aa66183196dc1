/*
 * Builds the family screen: a header tab row and a ViewPager of per-child pages kept in step, plus
 * a floating button that starts the add-child flow. onCreateView restores the account if needed,
 * copies the child profiles, builds views and runs the startup prompts; reloadChildren rebuilds
 * the same views after the list changes. While resumed it listens to the sync manager and the
 * activity's home callback, and blocks with a popup while a pairing code or licence sync is
 * pending. Page 0 shows the button and allows drawer swipes; child pages hide it and block them.
 */
package app.drawer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.account.Account;
import app.actions.LoginFragment;
import app.api.SyncManager;
import app.apps.ChildRules;
import app.child.ChildDashboardFragment;
import app.child.ChildListFragment;
import app.child.ChildPagerAdapter;
import app.dialog2.PopupDialogFragment;
import app.family.header.FamilyHeaderView;
import app.styleable.BaseHomeActivity;
import dinnertime.DinnerTimeFragment;

import java.util.ArrayList;

public class MyFamilyFragment extends FamilyBaseFragment
        implements BaseHomeActivity.HomeListener, SyncManager.AppListener, ChildDashboardFragment.RefreshListener,
        ChildListFragment.ChildListListener {

    private FloatingActionButton actionButton;

    /**
     * Copy of settings.getChildProfiles() made at creation and on each reload; pager page N above
     * 0 maps to children.get(N - 1).
     */
    private ArrayList<ChildRules> children;

    /**
     * Kept only when the menu was inflated with no child profiles, hidden until setupViews shows
     * it; cleared on pause.
     */
    private MenuItem dinnerTimeMenuItem;

    /**
     * Non-cancelable popup shown while a pairing code waits or a licence sync runs; onApp, the
     * sync callbacks and onPause dismiss and clear it.
     */
    private PopupDialogFragment pendingDialog;

    private FamilyHeaderView tabController;

    private void onFabClick(View view) {
        // Add a child (popup 13); once the profile is created, popup 14 leads on to the install link.
        PopupDialogFragment.newInstance(13, settings).setOnConfirmListener(this::onChildAdded).show(getFragmentManager(), null);
    }

    /**
     * Reloading first puts the new profile in the pager before the next popup offers the install
     * link.
     */
    private void onChildAdded() {
        reloadChildren();
        PopupDialogFragment.newInstance(14, settings).setOnConfirmListener(this::onInstallLinkRequested).show(getFragmentManager(), null);
    }

    private void onOverlayButtonClick(View view) {
        removeOverlay();
        settings.markChildIosOnlyAlertViewed();
    }

    /**
     * Header tab taps move the pager; onPageSelected then updates the header back.
     */
    private void setPage(int page) {
        viewPager.setCurrentItem(page);
    }

    public static MyFamilyFragment newInstance(Account account) {
        MyFamilyFragment fragment = new MyFamilyFragment();
        fragment.setSettings(account);
        return fragment;
    }

    /**
     * Each call builds a fresh adapter over the current children list, which is why reloadChildren
     * can call it again.
     */
    private void setupPager(View view) {
        viewPager = view.findViewById(R.id.my_family_pager);

        final ChildPagerAdapter pagerAdapter = new ChildPagerAdapter(getChildFragmentManager(), settings, children, this, this);
        viewPager.setAdapter(pagerAdapter);

        // A reload sets the pager up again, so the listener of the previous setup goes first.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Checks only once scrolling settles, so pages passed mid-swipe don't trigger the
                // overlay.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    final int position = viewPager.getCurrentItem();
                    // Page 0 is the family overview, children start at page 1
                    if (position > 0 && position <= children.size()) {
                        // The overlay shows for each iOS-only child page until the viewed flag is
                        // set by its button.
                        if (children.get(position - 1).isIosOnly() && !settings.isChildIosOnlyAlertViewed()) {
                            showIosChildOverlay();
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the add button and allows drawer swipes; any child page hides the
                // button and blocks swipes.
                tabController.showPage(position);
                if (position == 0) {
                    actionButton.show();
                    enableDrawerSwipe();
                } else {
                    actionButton.hide();
                    disableDrawerSwipe();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    private void setupFab(View view) {
        actionButton = view.findViewById(R.id.multiple_actions);
        actionButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.floating_action_button));
        actionButton.setOnClickListener(this::onFabClick);
    }

    /**
     * Uses the base overlayView field, so removeOverlay and onBackPressed close it like the
     * sponsorship overlay.
     */
    private void showIosChildOverlay() {
        final ViewGroup rootView = getActivity().getWindow().findViewById(android.R.id.content);
        overlayView = LayoutInflater.from(getContext()).inflate(R.layout.overlay_ios_only_child_informations, null);
        overlayView.findViewById(R.id.overlay_ios_only_button).setOnClickListener(this::onOverlayButtonClick);

        rootView.addView(overlayView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        overlayView.startAnimation(alphaAnimation);
    }

    private void setupViews(View view) {
        // drawerLayout is assigned here, before onCreateView passes it to setupDrawer.
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        tabController = new FamilyHeaderView(children).bindViews(view);
        tabController.showPage(0);
        tabController.setOnPageSelectedListener(this::setPage);

        setupPager(view);
        setupFab(view);
        actionButton.show();

        if (dinnerTimeMenuItem != null) {
            dinnerTimeMenuItem.setVisible(true);
        }
    }

    /**
     * Back closes an overlay first, then leaves the app from the overview page, and otherwise
     * returns to the overview.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (overlayView != null) {
            removeOverlay();
        } else if (viewPager.getCurrentItem() == 0) {
            getActivity().finishAffinity();
        } else  {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Arriving app data ends the pairing wait, so the popup goes and the pending child action is
     * retried.
     */
    @Override
    public void onApp(ChildRules app) {
        if (pendingDialog != null) {
            pendingDialog.dismissAllowingStateLoss();
            pendingDialog = null;
        }
        showChildActions();
    }

    /**
     * The list is refreshed even without a view; views are rebuilt, status refreshed and drawer
     * swipes enabled only when one exists.
     */
    public void reloadChildren() {
        children = new ArrayList<>(settings.getChildProfiles());
        // Views are rebuilt only when getView() returns a view.
        if (getView() != null) {
            setupViews(getView());
            refreshStatus();
            enableDrawerSwipe();
        }
    }

    /**
     * Inflates only into an empty menu, so repeated calls add nothing twice. An upcoming deadline
     * picks the "on" variant, else visible profiles pick the plain one, else nothing. With items
     * but no child profiles, the first is hidden and kept for setupViews to reveal.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!menu.hasVisibleItems()) {
            if (settings.hasUpcomingDeadline()) {
                inflater.inflate(R.menu.menu_dinner_time_on, menu);
            } else if (settings.hasVisibleProfiles()) {
                inflater.inflate(R.menu.menu_dinner_time, menu);
            }

            if (menu.size() > 0 && settings.getChildProfiles().isEmpty()) {
                dinnerTimeMenuItem = menu.getItem(0);
                dinnerTimeMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Child list index i maps one page on, past the overview: item 0 opens page 1.
     */
    @Override
    public void onItemSelected(int i) {
       viewPager.setCurrentItem(i + 1);
    }

    /**
     * Old views in the container are removed before this layout is inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }

        setHasOptionsMenu(true);
        ((RemoteMainActivity) getActivity()).setCurrentFragment(this);
        View view = inflater.inflate(R.layout.fragment_my_family_global, container, false);
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_global);

        ActionBar supportActionBar = getActionBarCompat();
        if (supportActionBar != null) {
            setTitle(getString(R.string.my_family));
            hideChildPhoto();
            supportActionBar.show();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // With no account set, the one saved under "AppSettings" is restored; if none is
            // found, the bare view returns with nothing wired.
            boolean recoveringActivity = settings == null && savedInstanceState.containsKey("AppSettings");
            if (recoveringActivity) {
                settings = (Account) savedInstanceState.getSerializable("AppSettings");
                if (settings == null) {
                    return view;
                }
            } else if (settings == null) {
                return view;
            }
        }

        // Runs only with an account present, so setupViews and the startup prompts always see
        // settings.
        children = new ArrayList<>(settings.getChildProfiles());
        setupViews(view);
        setupDrawer(drawerLayout);
        showStartupDialogs();
        return view;
    }

    /**
     * Home/up from a child page returns to the overview; on the overview it goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.action_dinner_time) {
            navigateForward(DinnerTimeFragment.newInstance(settings));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A dashboard refresh runs the same full licence resync as returning home.
     */
    @Override
    public void onRefresh() {
        onHomeShown();
    }

    public void onInstallLinkRequested() {
        showInstallLinkDialog();
    }

    /**
     * Undoes the listeners added in onResume. A pending dialog still set means pairing or sync did
     * not finish, so tasks are cancelled and the login screen replaces this one.
     */
    @Override
    public void onPause() {
        super.onPause();
        dinnerTimeMenuItem = null;
        disableDrawerSwipe();
        ((RemoteMainActivity) getActivity()).getSyncManager().removeAppListener(this);
        ((RemoteMainActivity) getActivity()).setHomeListener(null);
        if (pendingDialog != null) {
            pendingDialog.dismissAllowingStateLoss();
            pendingDialog = null;

            settings.cancelTasks();
            final LoginFragment fragment = LoginFragment.newInstance(settings);
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }

    /**
     * The drawer swipe state is restored from the current page, matching onPageSelected.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(viewPager.getCurrentItem() == 0) {
            enableDrawerSwipe();
        } else {
            disableDrawerSwipe();
        }
        ((RemoteMainActivity) getActivity()).getSyncManager().addAppListener(this);
        // Told by the activity when it comes back home after a long absence, to sync again.
        ((RemoteMainActivity) getActivity()).setHomeListener(this);
        selectSection(DrawerSection.MyFamily);
        // Applications that loaded before this screen listened: a pending pairing code is acted on now.
        showChildActions();

        // A pairing code still set after showChildActions gets the non-cancelable wait popup,
        // which onApp dismisses when apps arrive.
        if (settings.getPairingCode() != null) {
            pendingDialog = PopupDialogFragment.newInstance(28, null);
            if (pendingDialog != null && getFragmentManager() != null) {
                pendingDialog.setCancelable(false);
                pendingDialog.show(getFragmentManager(), null);
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onDashboardClicked() {
        drawerLayout.closeDrawer(Gravity.LEFT);
        viewPager.setCurrentItem(0);
    }

    /**
     * Without an account, it only shows the page. Otherwise the wait popup is shown, lists are
     * cleared and licences resynced.
     */
    @Override
    public void onHomeShown() {
        if (settings == null) {
            showPageSafely(true);
            return;
        }
        // An existing dialog is reused and shown only if isAdded() is false, so it is not added
        // twice.
        if (pendingDialog == null) {
            pendingDialog = PopupDialogFragment.newInstance(28, null);
        }
        if (pendingDialog != null && getFragmentManager() != null) {
            pendingDialog.setCancelable(false);
            if (!pendingDialog.isAdded()) {
                pendingDialog.show(getFragmentManager(), null);
            }
            settings.clearLists();
            ((RemoteMainActivity) getActivity()).getSyncManager().
                    setProgress(new SyncManager.ProgressView() {
                // Both callbacks need an attached fragment, a live activity and a pending dialog,
                // and both clear it, so only the first to run acts.
                @Override
                public void hide() {
                    if (isAdded() && getActivity() != null && pendingDialog != null && !getActivity().isFinishing()) {
                        pendingDialog.dismiss();
                        showPageSafely(true);
                        pendingDialog = null;
                    }
                }

                @Override
                public void show() {
                    if (isAdded() && getActivity() != null && pendingDialog != null && !getActivity().isFinishing()) {
                        reloadChildren();
                        pendingDialog.dismiss();
                        getActivity().invalidateOptionsMenu();
                        pendingDialog = null;
                    }
                }
            }).syncLicences();
        }
    }
}
