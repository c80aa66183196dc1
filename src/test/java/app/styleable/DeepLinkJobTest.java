/*
 * Deep link and push tests: each test signs in with a valid plan, then opens or delivers an intent
 * and asserts which fragment or dialog is shown. Links are browsable intents that must resolve
 * through the manifest. Pushes carry their target in extras. Intents opened through open() pass
 * through the login page first.
 */
package app.styleable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import androidx.viewpager.widget.ViewPager;
import app.actions.LoginFragment;
import app.coach.TimeManagementFragment;
import app.dialog2.InstallLinkDialog;
import app.dialog2.PopupDialogFragment;
import app.drawer.MyFamilyFragment;
import app.licence.UpsellFragment;
import app.management.AppManagementFragment;
import app.management.NotificationFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;
import dinnertime.DinnerTimeFragment;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30: links and push notifications open the screens they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
    }

    /** The link is opened through the manifest, then the user signs in again on the login page. */
    private void openAndSignIn(String link) {
        // The link must resolve to exactly one activity, RemoteMainActivity, with the link as the
        // failure message. The intent is then made explicit so that activity receives it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = app.activity.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(link, 1, found.size());
        assertEquals(RemoteMainActivity.class.getName(), found.get(0).activityInfo.name);
        open(intent.setClassName(app.activity, found.get(0).activityInfo.name));
    }

    /**
     * Every opened intent lands on the login page, so the password is typed and login clicked
     * before any screen is checked.
     */
    private void open(Intent intent) {
        app.open(intent);
        app.type(R.id.password_editText, AppDriver.PASSWORD);
        app.click(R.id.login_button);
    }

    @Test
    public void aRequestsLinkOpensThatChildsRequests() {
        openAndSignIn("guardianhub://notifications?id=p-tom");
        app.dismissDialogs();
        app.screen(NotificationFragment.class);
        assertTrue(app.texts().toString(), app.shows("Just one more race"));
        assertTrue(app.shows("Kart Racer"));
    }

    @Test
    public void eachLinkHostOpensItsScreenAndAnUnknownOneFallsBackToThePushExtras() {
        openAndSignIn("guardianhub-app://child?id=p-tom");
        // A child link selects page 2 of the family pager.
        assertEquals(2, app.<ViewPager>view(R.id.my_family_pager).getCurrentItem());
        openAndSignIn("guardianhub://device");
        app.dialog(InstallLinkDialog.class);
        openAndSignIn("guardianhub://dinnertime");
        app.screen(DinnerTimeFragment.class);
        // The known host "setup" opens MyFamilyFragment despite the upsell extra. The unknown host
        // "elsewhere" falls back to the "type" extra and shows the upsell screen.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("guardianhub://setup")).putExtra("type", "upsell"));
        app.screen(MyFamilyFragment.class);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("guardianhub://elsewhere")).putExtra("type", "upsell"));
        app.screen(UpsellFragment.class);
    }

    @Test
    public void anInstalledAppPushOpensThatAppsRulesNowOrOnceTheAppsHaveLoaded() {
        // Delivered without a new login: the p-lena app opens its time rules, while the p-tom app
        // opens app management.
        app.deliver(installedApp("p-lena", "com.example.blockcraft"));
        app.screen(TimeManagementFragment.class);
        app.deliver(installedApp("p-tom", "com.example.ios.racer"));
        app.screen(AppManagementFragment.class);

        open(installedApp("p-lena", "com.example.blockcraft"));
        app.screen(TimeManagementFragment.class);
        // After signing in through the push, no pairing code is held.
        assertEquals(null, app.account().getPairingCode());
    }

    @Test
    public void aPushedRequestOfAnUnknownChildGoesHomeAndOneTheServerLacksShowsAnError() {
        // An unknown profile goes home with no dialog. A known profile whose request id the server
        // lacks shows the error popup.
        app.deliver(request("p-nobody", "req-4"));
        app.screen(MyFamilyFragment.class);
        assertTrue(app.dialogs().isEmpty());
        app.deliver(request("p-tom", "req-99"));
        app.dialog(PopupDialogFragment.class);
        assertTrue(app.shows("An error occurred. Please try again."));
    }

    @Test
    public void aRequestPushedAfterALongBackgroundOpensOnceSignedInAgain() {
        app.controller.pause().stop();
        // A minute in the background (the clock of the test does not move by itself).
        app.account().setLastClosingDate(new java.util.Date(System.currentTimeMillis() - 60000));
        app.controller.restart().newIntent(request("p-tom", "req-4")).resume();
        app.idle();
        app.screen(LoginFragment.class);
        app.type(R.id.password_editText, AppDriver.PASSWORD);
        app.click(R.id.login_button);
        app.dismissDialogs();
        app.screen(NotificationFragment.class);
        assertTrue(app.shows("Just one more race"));
    }

    private static Intent installedApp(String profile, String appId) {
        // Push extras: type "installed_app" plus profile and app ids.
        return new Intent().putExtra("type", "installed_app").putExtra("profile_id", profile).putExtra("app_id", appId);
    }

    static Intent request(String profile, String requestId) {
        // Builds the request extra as JSON by concatenation, for example {"id":"req-4"}, with no
        // "type" extra.
        return new Intent().putExtra("profile_id", profile).putExtra("request", "{\"id\":\"" + requestId + "\"}");
    }
}
