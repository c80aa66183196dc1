/*
 * Base home screen that owns the signed-in Account and routes launch intents, deep links and
 * notification intents to screens. onCreate loads the session from preferences, hands it to
 * AnalyticsTracker, creates a SyncManager that reports back to this activity, and then reads the
 * launch intent. onNewIntent repeats the intent routing for later intents, opening child screens
 * or a request popup. onResumeFragments uses the session state to choose between reloading
 * preferences, showing the login page and returning home. choosingPicture, inherited from
 * PhotoPickerActivity, lets a return from the photo flow skip that choice. Back presses go first
 * to a registered ContentFragment.
 */
package app.styleable;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.actions.LoginFragment;
import app.api.ApplicationRequestApi;
import app.api.SyncManager;
import app.apps.ChildRules;
import app.context.ContextWrappers;
import app.device.App;
import app.device.Platform;
import app.dialog.ChildFragmentLauncher;
import app.dialog.ChildMonitorFragment;
import app.dialog.ChildNavigator;
import app.dialog2.PopupDialogFragment;
import app.drawer.ContentFragment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHomeActivity extends PhotoPickerActivity implements SyncManager.LicenceListener {

    /**
     * Set through setHomeListener; it is told when navigateToHome pops back to the MyFamily entry.
     */
    public interface HomeListener {
        void onHomeShown();
    }

    /**
     * onCreate replaces it with an account loaded from application preferences, and
     * onResumeFragments creates an empty one if it is still null.
     */
    protected Account session;
    private SyncManager syncManager;

    private ContentFragment currentFragment;

    /**
     * Set true at every resume, and nothing in this class sets it false; onNewIntent reads it to
     * decide whether an unmatched installed_app intent goes home.
     */
    protected boolean freshLaunch = true;

    /**
     * Increments the launch counts on every call, clears the back stack, then shows the login
     * page. newAccount is passed straight to LoginFragment.showPage.
     */
    private void showHome(boolean newAccount) {
        session.incrementLaunchCounts();
        // Popping the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes that entry and every
        // entry above it, so the stack is empty before the login page is added.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            final FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(0);
            getSupportFragmentManager().popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setSettings(session);
        loginFragment.showPage(getSupportFragmentManager(), newAccount);
    }

    /**
     * Does nothing without a session. When the session needs a refresh or has no token, the
     * profile is only stored as the active profile. An unknown profile id falls back to the home
     * screen.
     */
    private void handleRequest(String id, String profileId) {
        if (session == null) {
            return;
        }

        if (session.needsRefresh() || session.getAuthToken() == null) {
            session.setActiveProfileId(profileId);
        } else {
            ChildRules childRules = session.findProfileById(profileId);

            if (childRules != null) {
                // The popup cannot be cancelled, so it blocks the screen until one of the four
                // callbacks below dismisses it.
                final PopupDialogFragment dialog = PopupDialogFragment.newInstance(20, null);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), null);
                // Each callback dismisses the popup first. Only onSuccess opens the child's detail
                // screen; the other three show an error page through ChildFragmentLauncher.
                new ApplicationRequestApi(this, session).loadApplicationRequest(childRules, id, new ApplicationRequestApi.RequestsCallback() {
                    @Override
                    public void onUnauthorized() {
                        dialog.dismiss();
                        ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                        launcher.showServerError(BaseHomeActivity.this);
                    }

                    @Override
                    public void onNetworkError() {
                        dialog.dismiss();
                        ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                        launcher.showJsonError(BaseHomeActivity.this);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                        ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                        launcher.showConnectionError(BaseHomeActivity.this);
                    }

                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                        ChildMonitorFragment monitor = new ChildMonitorFragment(BaseHomeActivity.this, childRules, session);
                        monitor.openDetails(getSupportFragmentManager());
                    }
                });
            } else {
                navigateToHome();
            }
        }
    }

    /**
     * Returns true only for the hosts notifications, child, device, dinnertime and setup under
     * either of the two scheme resources, and those hosts only change session flags. An unknown
     * host is logged as generic and still returns false, as do other schemes and intents without
     * data. Example: a child link with query id=7 stores 7 as the pending profile id and returns
     * true.
     */
    private boolean handleDeepLink(Intent intent) {
        if (intent.getData() != null) {
            if (intent.getData().getScheme().contentEquals(getResources().getString(R.string.opening_uri_scheme)) ||
                    intent.getData().getScheme().contentEquals(getResources().getString(R.string.opening_uri_scheme_external))) {
                final String action = intent.getData().getHost();
                if (action.contentEquals("notifications")) {
                    String profileId = intent.getData().getQueryParameter("id");
                    session.setActiveProfileId(profileId);
                    AnalyticsTracker.logEvent("DeepLink", "Notifications", "DeepLink Notifications");
                    return true;
                } else if (action.contentEquals("child")) {
                    // Unlike the notifications host, child stores the id as pending rather than
                    // active.
                    String profileId = intent.getData().getQueryParameter("id");
                    session.setPendingProfileId(profileId);
                    AnalyticsTracker.logEvent("DeepLink", "Child", "DeepLink Child");
                    return true;
                } else if (action.contentEquals("device")) {
                    session.setCloudSync(true);
                    AnalyticsTracker.logEvent("DeepLink", "Device", "DeepLink New Device");
                    return true;
                } else if (action.contentEquals("dinnertime")) {
                    session.setKidsAccount(true);
                    AnalyticsTracker.logEvent("DeepLink", "DinnerTime", "DeepLink A Table");
                    return true;
                } else if (action.contentEquals("setup")) {
                    AnalyticsTracker.logEvent("DeepLink", "Child", "DeepLink Setup");
                    return true;
                } else {
                    AnalyticsTracker.logEvent("DeepLink", "Generic", "DeepLink Generic");
                }
            }
        }
        return false;
    }

    /**
     * Empty; onCreate calls it once, after the SyncManager is set up.
     */
    private void initialize() {
    }

    /**
     * Runs at every resume, and the first matching branch wins. The order is: no login reloads
     * preferences; a return from the photo flow only clears choosingPicture; needsRefresh shows
     * the login page with newAccount false; an expired trial or active premium shows it with true;
     * otherwise a gap of more than 300000 ms since the last close goes home. When no branch
     * matches, only freshLaunch changes.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        freshLaunch = true;

        if (session == null) {
            // Keeps the calls below from dereferencing null if no session exists yet.
            session = new Account();
        }

        if (session.getLogin() == null) {
            AnalyticsTracker.logMessage("New Launch");
            session.loadPreferences(this);
        } else if (choosingPicture) {
            // Clearing the flag here means only the resume right after the photo flow is skipped;
            // the next resume is handled normally.
            choosingPicture = false;
        } else if (session.needsRefresh()) {
            AnalyticsTracker.logMessage("New Launch");
            session.incrementLaunchCounts();
            showHome(false);
        } else if (session.isTrialExpired()) {
            showHome(true);
        } else if (session.isPremiumActive()) {
            showHome(true);
        } else if (session.getLastClosingDate().getTime() + 300000L < new Date().getTime()) {
            // Closed for more than five minutes
            AnalyticsTracker.logMessage("New Launch");
            // Example: closed 360000 ms ago gives closing + 300000 < now, so this branch runs;
            // closed 240000 ms ago, nothing happens.
            navigateToHome();
            session.incrementLaunchCounts();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's base context is the wrapped one returned by ContextWrappers.wrap, not
        // newBase itself.
        super.attachBaseContext(ContextWrappers.wrap(newBase));
    }

    /**
     * A registered currentFragment takes every back press while it is resumed, ahead of the
     * back-stack checks; once a screen covers it, the back-stack checks apply.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null && ((Fragment) currentFragment).isResumed()) {
            currentFragment.onBackPressed();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 1 || (getSupportFragmentManager().getBackStackEntryCount() == 1 && session.getActiveProfile() == null)) {
            // Pop off the back stack
            super.onBackPressed();
        }
        else {
            // Reached with an empty stack, or with one entry and an active profile. The fragment
            // in fragmentContainer then handles the press; if there is none, the default handling
            // runs, which may finish the activity.
            ContentFragment fragment = (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (fragment != null) {
                fragment.onBackPressed();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Always a new Account, replacing any earlier one. The same object is then shared with
        // AnalyticsTracker and SyncManager.
        session = new Account();
        session.loadPreferences(getApplicationContext());
        AnalyticsTracker.setSession(session);
        AnalyticsTracker.initialize(this);

        // SyncManager reports licence refreshes through onLicencesRefreshed, which is empty here.
        syncManager = new SyncManager(this, session);
        syncManager.setListener(this);

        initialize();

        final Intent intent = getIntent();
        // The upsell type is checked only when the intent is not a recognised deep link.
        if (!handleDeepLink(intent)) {
            if (intent.hasExtra("type") && intent.getStringExtra("type").contentEquals("upsell")) {
                session.setChildLinked(true);
            }
        }

        // Runs whether or not a deep link was handled. A request intent here only marks the
        // profile as active; the request itself is processed only in onNewIntent. An installed_app
        // intent stores profile_id as the parent code and app_id as the pairing code.
        if (intent.hasExtra("profile_id") && intent.hasExtra("request")) {
            String profileId = intent.getStringExtra("profile_id");
            session.setActiveProfileId(profileId);
        } else if (intent.hasExtra("type") && intent.getStringExtra("type").contentEquals("installed_app")) {
            String profileId = intent.getStringExtra("profile_id");
            String appId = intent.getStringExtra("app_id");
            session.setParentCode(profileId);
            session.setPairingCode(appId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only non-deep-link intents reach these checks, tested in the order upsell,
        // installed_app, request. An intent whose type is upsell or installed_app therefore never
        // reaches the request branch.
        if (!handleDeepLink(intent)) {
            if (intent.hasExtra("type") && intent.getStringExtra("type").contentEquals("upsell")) {
                session.setChildLinked(true);
            } else if ((intent.hasExtra("type") && intent.getStringExtra("type").contentEquals("installed_app"))) {
                String profileId = intent.getStringExtra("profile_id");
                String appId = intent.getStringExtra("app_id");
                ChildRules app = session.findProfileById(profileId);
                // The child screen opens only when both the profile and the app inside it are
                // found. Any entry named dashboard is popped first, together with everything above
                // it.
                if (app != null && app.findApp(appId) != null) {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack("dashboard", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    final App childApp = app.findApp(appId);
                    ChildNavigator childNavigator = new ChildNavigator(BaseHomeActivity.this, app, session);
                    // iOS apps get the profile's dashboard; apps on any other platform open the
                    // usage statistics for that app.
                    if (childApp.getPlatform() == Platform.iOS) {
                        childNavigator.openDashboard(getSupportFragmentManager());
                    }
                    else {
                        childNavigator.openUsageStats(getSupportFragmentManager(), childApp);
                    }
                } else {
                    session.setParentCode(profileId);
                    session.setPairingCode(appId);
                    // Goes home only on a fresh launch or when the app closed within the last
                    // 300000 ms, the opposite of the five-minute check in onResumeFragments().
                    if (freshLaunch || (session.getLastClosingDate().getTime() >= new Date().getTime() - 300000L)){
                        navigateToHome();
                    }
                }

                // Remove notifications
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, not only the one that
                // delivered the intent.
                manager.cancelAll();

            } else if (intent.hasExtra("profile_id") && intent.hasExtra("request")) {
                String profileId = intent.getStringExtra("profile_id");
                String request = intent.getStringExtra("request");
                try {
                    // A request that is not valid JSON or has no id is skipped without any
                    // message; notifications are still cleared afterwards.
                    JSONObject objectRequest = new JSONObject(request);
                    String id = objectRequest.getString("id");
                    handleRequest(id, profileId);
                } catch (JSONException ignored) {}

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancelAll();
            }
        }
    }

    /**
     * Null until onCreate has run.
     */
    public SyncManager getSyncManager() {
        return syncManager;
    }

    @Override
    public void onLicencesRefreshed() {

    }

    private HomeListener homeListener;

    /**
     * The home listener, when set, is told on every call, whether it comes from
     * onResumeFragments(), handleRequest or a notification intent.
     */
    protected void navigateToHome() {
        // Flag 0 pops the entries above MyFamily and keeps the MyFamily entry itself on the stack.
        getSupportFragmentManager().popBackStack("MyFamily", 0);
        if (homeListener != null) {
            homeListener.onHomeShown();
        }
    }

    /**
     * The fragment takes back presses while it is resumed; passing null returns back handling to
     * the back-stack checks.
     */
    public void setCurrentFragment(ContentFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    public void setHomeListener(HomeListener listener) {
        this.homeListener = listener;
    }
}
