/*
 * Hosts the home screen: a toolbar whose title and child photo views are handed to fragments, a
 * drawer kept locked closed, and one container whose fragment is chosen from the session's launch
 * count and enrollment step. The push token is kept current from two sources, FirebaseMessaging at
 * start-up and a broadcast receiver registered for the activity's lifetime, and AccountService is
 * pinged when a logged-in session's stored token changes. Search intents arriving through
 * onNewIntent go to the single registered SearchListener. Up presses pop the back stack according
 * to keepOnBack and the session's child profiles.
 */
package com.garvivel.remote.parental;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.api.AccountService;
import app.enroll.tutorial.TutorialsFragment;
import app.fragment.AppSettingsFragment;
import app.styleable.BaseHomeActivity;
import app.account.EnrollStep;
import onboarding.ui.AccountCreatedFragment;
import onboarding.ui.AccountCreationFragment;
import onboarding.ui.CongratulationFragment;
import onboarding.ui.InstallChecklistFragment;
import onboarding.ui.LandingFragment;

import app.actions.LoginFragment;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Date;

public class RemoteMainActivity extends BaseHomeActivity {

    private Toolbar toolbar;
    private View childPhotoContainer;
    private ImageView childPhotoImage;
    private ImageView childKindImage;
    private TextView titleView;
    private RemoteMainActivity.SearchListener searchListener;
    /**
     * Read by onOptionsItemSelected to stop Up from popping when more than one entry is on the
     * back stack.
     */
    public boolean keepOnBack = false;
    /** Takes the new tokens that RemoteMessagingService relays, from onCreate to onDestroy. */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateToken(intent.getStringExtra("token_key"));
        }
    };

    /**
     * A failed task or a null result is ignored, leaving the stored token as it was.
     */
    private void onTokenTaskComplete(Task<String> task) {
        if (task.isSuccessful()) {
            final String token = task.getResult();

            if (token != null) {
                updateToken(token);
            }
        }
    }

    private void updateToken(final String token) {
        // A token equal to a non-empty stored one changes nothing; an empty stored token is always
        // replaced.
        if (!TextUtils.isEmpty(session.getPushToken()) && token.contentEquals(session.getPushToken())) {
            return;
        }

        session.setPushToken(token);

        // The token is saved either way, but it is sent to the backend only when the session has a
        // login.
        if (session.getLogin() != null) {
            new AccountService(this, session).ping();
        }
    }

    private void showFragment(AppSettingsFragment fragment) {
            // The check matches the exact fragment instance; otherwise the container's contents
            // are replaced without adding a back-stack entry.
            if(getSupportFragmentManager().getFragments().contains(fragment)){
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .commit();
    }

    private void registerPushToken() {
        // The token arrives asynchronously, on completion, through onTokenTaskComplete.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenTaskComplete);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; an identifier of 0 means not
        // found, and the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public View getChildPhotoContainer() {
        return childPhotoContainer;
    }

    public ImageView getChildPhotoImage() {
        return childPhotoImage;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setSearchListener(RemoteMainActivity.SearchListener listener) {
        this.searchListener = listener;
    }

    /**
     * Returns this so callers can chain it.
     */
    public RemoteMainActivity setKeepOnBack(boolean keepOnBack){
        this.keepOnBack = keepOnBack;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

// Remove previous fragments so we have a clean stack
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The immediate pop runs synchronously, so the count falls on each loop; a plain
            // popBackStack is queued, which would leave the count unchanged and the loop spinning.
            getSupportFragmentManager().popBackStackImmediate();
        }

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.application_toolbar);
        childPhotoContainer = findViewById(R.id.toolbar_child_photo_container);
        childPhotoImage = findViewById(R.id.toolbar_child_photo_imageView);
        childKindImage = findViewById(R.id.toolbar_child_kind_imageView);
        titleView = findViewById(R.id.toolbar_title_textView);
        // Pushes the toolbar's contents below the status bar, by nothing if the dimension was not
        // found.
        toolbar.setPadding(0, getStatusBarHeight(), 0, 0);

        setSupportActionBar(toolbar);
        // Each screen writes its title into titleView, so the bar's own title stays hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be opened by a swipe, only from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        IntentFilter tokenFilter = new IntentFilter("com.garvivel.remote.parental.intent.action.PUSH_TOKEN");
        tokenFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the flagged form is used, so the receiver takes only broadcasts from this
        // app; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(tokenReceiver, tokenFilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(tokenReceiver, tokenFilter);
        // Fetch the push token and send it to the backend if it changed
        registerPushToken();

        // Show the fragment matching the enrollment state
            if (session.getLaunchCount() == 1 || session.getEnrollStep() == EnrollStep.Landing){
                    // The first launch shows the landing screen whatever the enrollment step is.
                    showFragment(LandingFragment.newInstance(session));
            }
            else if (session.getEnrollStep() == EnrollStep.Tutorial){
                // Checks run in order, so a later step is reached only when the launch is not the
                // first and the step is not Landing.
                showFragment(TutorialsFragment.newInstance(session));
            }
            else if (session.getEnrollStep() == EnrollStep.AccountCreation){
                showFragment(AccountCreationFragment.newInstance(session));
            }
            else if (session.getEnrollStep() == EnrollStep.AccountCreated){
                showFragment(AccountCreatedFragment.newInstance(session));
            }
            else if (session.getEnrollStep() == EnrollStep.Checklist){
                showFragment(InstallChecklistFragment.newInstance(session, true));
            }
            else if(session.getEnrollStep() == EnrollStep.Congratulation){
                showFragment(CongratulationFragment.newInstance(session));
            }
            else {
                // Like showFragment, this replaces whatever is in the container, but it skips the
                // duplicate check.
                LoginFragment fragment = LoginFragment.newInstance(session);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, fragment)
                        .commit();
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(tokenReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String requestAction = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(requestAction)) {
            // The query may be null, and it is dropped when no listener is set.
            final String query = intent.getStringExtra(SearchManager.QUERY);

            if (searchListener != null) {
                searchListener.onSearchQuery(query);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A destroyed or finishing activity skips the back-stack handling and defers to the
        // superclass.
        if (isDestroyed() || isFinishing()){
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == android.R.id.home) {
            // With more than one entry, Up pops unless keepOnBack is set. With exactly one entry,
            // it pops only when the account has no child. Otherwise it returns false, and the
            // family screen's drawer takes it.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                if (keepOnBack){
                    return super.onOptionsItemSelected(item);
                }
                getSupportFragmentManager().popBackStack();
                return true;
            }
            else if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
                // With a single entry, Up pops only when the session lists no child profiles.
                if(session.getChildProfiles().isEmpty()){
                    getSupportFragmentManager().popBackStack();
                    return true;
                }
            }

            return false;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        freshLaunch = false;
        // A known token that the session marks as unregistered is sent again on each pause.
        if(!session.isPushRegistered() && session.getPushToken() != null)
            new AccountService(this, session).ping();
        // The closing date is set before preferences are saved so that the save includes it.
        session.setLastClosingDate(new Date());
        session.savePreferences(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public ImageView getChildKindImage() {
        return childKindImage;
    }

    /**
     * Only one listener is held at a time; setSearchListener replaces the previous one, and null
     * stops delivery.
     */
    public interface SearchListener {

        /**
         * A new query is coming
         * @param query the new query
         */
        void onSearchQuery(String query);
    }
}
