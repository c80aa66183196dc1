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

/**
 * Concrete family screen. Pager, header tabs, FAB and menu are all built from a copy of the
 * account's child list.
 */
public class MyFamilyFragment extends FamilyBaseFragment
        implements BaseHomeActivity.HomeListener, SyncManager.AppListener, ChildDashboardFragment.RefreshListener,
        ChildListFragment.ChildListListener {

    private FloatingActionButton actionButton;

    private ArrayList<ChildRules> children;

    private MenuItem dinnerTimeMenuItem;

    private PopupDialogFragment pendingDialog;

    private FamilyHeaderView tabController;

    private void onFabClick(View view) {
        showInfoDialog();
    }

    private void onOverlayButtonClick(View view) {
        removeOverlay();
        account.markChildIosOnlyAlertViewed();
    }

    private void setPage(int i) {
        viewPager.setCurrentItem(i);
    }

    public static MyFamilyFragment newInstance(Account account) {
        MyFamilyFragment fragment = new MyFamilyFragment();
        fragment.setAccount(account);
        return fragment;
    }

    private void setupPager(View view) {
        viewPager = view.findViewById(R.id.my_family_pager);

        final ChildPagerAdapter pagerAdapter = new ChildPagerAdapter(X(), account, children, this, this);
        viewPager.setAdapter(pagerAdapter);

        viewPager.c(new ViewPager.j_2() {
            @Override
            public void k(int state) {
                if (state == 0) {
                    final int position = viewPager.getCurrentItem();
                    // Page 0 is the family overview, children start at page 1
                    if (position > 0 && position <= children.size()) {
                        // Shown each time an iOS-only child's page settles, until the account
                        // records that the overlay was viewed.
                        if (children.get(position - 1).isIosOnly() && !account.isChildIosOnlyAlertViewed()) {
                            showIosChildOverlay();
                        }
                    }
                }
            }

            @Override
            public void p(int position) {
                tabController.showPage(position);
                // The drawer is swipeable only on the overview page, so horizontal swipes on child
                // pages go to the pager.
                if (position == 0) {
                    actionButton.t();
                    enableDrawerSwipe();
                } else {
                    actionButton.l();
                    disableDrawerSwipe();
                }
            }

            @Override
            public void h(int i, float v, int positionOffsetPixels) {
            }
        });
    }

    private void setupFab(View view) {
        actionButton = view.findViewById(R.id.multiple_actions);
        actionButton.setBackgroundTintList(ContextCompat.getColorStateList(Y(), R.color.floating_action_button));
        actionButton.setOnClickListener(this::onFabClick);
    }

    private void showIosChildOverlay() {
        final ViewGroup rootView = R().getWindow().findViewById(android.R.id.content);
        overlayView = LayoutInflater.from(Y()).inflate(R.layout.overlay_ios_only_child_informations, null);
        overlayView.findViewById(R.id.overlay_ios_only_button).setOnClickListener(this::onOverlayButtonClick);

        rootView.addView(overlayView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        overlayView.startAnimation(alphaAnimation);
    }

    private void setupViews(View view) {
        drawerLayout = R().findViewById(R.id.drawer_layout);
        tabController = new FamilyHeaderView(children).bindViews(view);
        tabController.showPage(0);
        // Selecting a header tab moves the pager, and page changes update the header, keeping both
        // in step.
        tabController.setOnPageSelectedListener(this::setPage);

        setupPager(view);
        setupFab(view);
        actionButton.t();

        if (dinnerTimeMenuItem != null) {
            dinnerTimeMenuItem.setVisible(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back closes an open overlay first. From the overview it finishes the whole task, and
        // otherwise it returns to the overview.
        if (overlayView != null) {
            removeOverlay();
        } else if (viewPager.getCurrentItem() == 0) {
            R().finishAffinity();
        } else  {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onApp(ChildRules app) {
        if (pendingDialog != null) {
            pendingDialog.B2();
            pendingDialog = null;
        }
        showChildActions();
    }

    public void reloadChildren() {
        // A copy, so later changes to the account's list do not affect the adapter until the next
        // reload.
        children = new ArrayList<>(account.getChildApps());
        // Views are rebuilt only when C0() returns a view.
        if (C0() != null) {
            setupViews(C0());
            refreshStatus();
            enableDrawerSwipe();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflated only while the menu shows nothing, so repeat calls do not add a second
        // dinner-time item.
        if (!menu.hasVisibleItems()) {
            if (account.hasUpcomingDeadline()) {
                inflater.inflate(R.menu.menu_dinner_time_on, menu);
            } else if (account.hasVisibleApps()) {
                inflater.inflate(R.menu.menu_dinner_time, menu);
            }

            // With no children the first item stays hidden. setupViews makes it visible again
            // after children load.
            if (menu.size() > 0 && account.getChildApps().isEmpty()) {
                dinnerTimeMenuItem = menu.getItem(0);
                dinnerTimeMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onItemSelected(int i) {
       // List index i is pager page i + 1, because page 0 is the overview.
       viewPager.setCurrentItem(i + 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }

        i2(true);
        ((RemoteMainActivity) R()).setActiveFragment(this);
        View view = inflater.inflate(R.layout.fragment_my_family_global, container, false);
        R().getWindow().setBackgroundDrawableResource(R.drawable.bg_global);

        androidx.appcompat.app.a_2 supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            setTitle(y0(R.string.my_family));
            updateActionBar();
            supportActionBar.B();
            supportActionBar.t(true);
            // On re-creation the account is read back from the "AppSettings" entry. Without one,
            // the bare view is returned and no pager or dialogs are set up.
            boolean recoveringActivity = account == null && savedInstanceState.containsKey("AppSettings");
            if (recoveringActivity) {
                account = (Account) savedInstanceState.getSerializable("AppSettings");
                if (account == null) {
                    return view;
                }
            } else if (account == null) {
                return view;
            }
        }

        // Everything below needs a non-null account.
        children = new ArrayList<>(account.getChildApps());
        setupViews(view);
        setupDrawer(drawerLayout);
        showStartupDialogs();
        return view;
    }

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
            showFragment(DinnerTimeFragment.newInstance(account));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        onHomeShown();
    }

    @Override
    public void onInstallLinkRequested() {
        showInfoDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropped because the menu is rebuilt after resuming.
        dinnerTimeMenuItem = null;
        disableDrawerSwipe();
        ((RemoteMainActivity) R()).getSyncManager().removeAppListener(this);
        // Pausing while the blocking dialog is up abandons the pending work and replaces this
        // screen with the login fragment.
        if (pendingDialog != null) {
            pendingDialog.B2();
            pendingDialog = null;

            account.cancelTasks();
            final LoginFragment fragment = LoginFragment.newInstance(account);
            g0().n().q(R.id.fragmentContainer, fragment).j();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(viewPager.getCurrentItem() == 0) {
            enableDrawerSwipe();
        } else {
            disableDrawerSwipe();
        }
        ((RemoteMainActivity) R()).getSyncManager().addAppListener(this);
        selectSection(DrawerSection.MyFamily);

        // A pending pairing code keeps a non-cancelable dialog up until onApp dismisses it and
        // runs showChildActions.
        if (account.getPairingCode() != null) {
            pendingDialog = PopupDialogFragment.newInstance(28, null);
            if (pendingDialog != null && g0() != null) {
                pendingDialog.K2(false);
                pendingDialog.N2(g0(), null);
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onDashboardClicked() {
        drawerLayout.d(Gravity.LEFT);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onHomeShown() {
        if (account == null) {
            closeFragment(true);
            return;
        }
        // An existing dialog is reused and shown only if H0() is false, so it is not added twice.
        if (pendingDialog == null) {
            pendingDialog = PopupDialogFragment.newInstance(28, null);
        }
        if (pendingDialog != null && g0() != null) {
            pendingDialog.K2(false);
            if (!pendingDialog.H0()) {
                pendingDialog.N2(g0(), null);
            }
            // Lists are cleared before the sync. show() reloads children and the menu, while
            // hide() closes this fragment. Both null the dialog so only one of them acts.
            account.clearLists();
            ((RemoteMainActivity) R()).getSyncManager().
                    setProgress(new SyncManager.ProgressView() {
                @Override
                public void hide() {
                    if (H0() && R() != null && pendingDialog != null && !R().isFinishing()) {
                        pendingDialog.A2();
                        closeFragment(true);
                        pendingDialog = null;
                    }
                }

                @Override
                public void show() {
                    if (H0() && R() != null && pendingDialog != null && !R().isFinishing()) {
                        reloadChildren();
                        pendingDialog.A2();
                        R().invalidateOptionsMenu();
                        pendingDialog = null;
                    }
                }
            }).syncLicences();
        }
    }
}
