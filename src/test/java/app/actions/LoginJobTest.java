/*
 * Drives the app through the AppDriver rule under Robolectric and checks where each login path
 * ends, mostly by the number app.popup reports and by the fragment on screen. Most tests use the
 * driver's own backend; answerLoginsWith swaps it for a local HttpServer that plays back scripted
 * replies in request order, and tearDown stops that server. Helpers put the app on the login
 * screen, fill in and submit the form, run the drawer's animation frame by frame and walk the view
 * tree to check text contrast.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.drawer.MyFamilyFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.time.Duration;
import java.util.Date;
import java.util.Deque;
import onboarding.ui.AccountCreationFragment;
import onboarding.ui.InstallChecklistFragment;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7, J8, J10, J37, J40: logging in, its error answers, the session, logging out and leaving. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own AppDriver
     * instance.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Null unless answerLoginsWith ran; once set, it holds loopback port 18080 until tearDown
     * stops it.
     */
    private HttpServer answers;

    @After
    public void tearDown() {
        if (answers != null) {
            answers.stop(0);
        }
    }

    /**
     * From the third tutorial page, the connect-now button opens the login screen; the tests that
     * type into the form start from here.
     */
    private void toLogin() {
        app.tutorialPage3();
        app.click(R.id.btn_connect_now);
    }

    /**
     * Dialogs left over from an earlier attempt are dismissed first so that the typing and the
     * click reach the form; the popup read after the click is the result of this one attempt.
     */
    private int login(String email, String password) {
        app.dismissDialogs();
        app.type(R.id.email_editText, email);
        app.type(R.id.password_editText, password);
        app.click(R.id.login_button);
        return app.popup();
    }

    /** In place of the stand-in: answers each login with the next "status body". */
    private void answerLoginsWith(String... replies) throws Exception {
        // The driver's backend is stopped before binding, so the scripted server takes loopback
        // port 18080, the host and port that the app's links use in loginScreenLinks.
        app.backend.stop();
        Deque<String> queue = new ArrayDeque<>(Arrays.asList(replies));
        answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        answers.createContext("/", ex -> {
            // Every request, whatever its path, takes the next queued reply and splits it at the
            // first space, so 400 {"code":1501} gives status 400 and body {"code":1501}. A request
            // beyond the last reply makes remove throw inside the handler.
            String[] reply = queue.remove().split(" ", 2);
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // The body's byte length is sent as the content length, so the whole body must be
            // written before close.
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        answers.start();
    }

    /** Runs the drawer's slide, which Robolectric does not draw. */
    private void settleDrawer() {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        // 100 steps of 16 ms advance the main looper by 1.6 seconds, and computeScroll moves the
        // drawer's scroller at each step so that its open or close slide finishes.
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        app.idle();
    }

    @Test
    public void loginOpensTheFamilyWithTheExpiredTrialPrompt() {
        // signIn leaves the account on a trial that the app treats as expired, so the family
        // screen opens with popup 5 over it.
        app.signIn();
        app.screen(MyFamilyFragment.class);
        assertTrue(app.account().isTrialExpired());
        assertEquals(5, app.popup());
    }

    /** Every text of the login screen, links included, stands out from the screen's background. */
    private void assertTextsReadable(View view, int background) {
        // Buttons are skipped; every other TextView must reach a contrast ratio of at least 4.5
        // against the background, the WCAG AA level for normal text. The view's text is the
        // failure message, so a failing run names the text.
        if (view instanceof TextView && !(view instanceof Button)) {
            assertTrue(((TextView) view).getText().toString(),
                    ColorUtils.calculateContrast(((TextView) view).getCurrentTextColor(), background) >= 4.5);
        }
        // The loop runs only for ViewGroups, so the check recurses through the whole tree below
        // view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertTextsReadable(((ViewGroup) view).getChildAt(i), background);
        }
    }

    /** J7: the form's checks, the stand-in's refusals and no connection; the texts read before and after. */
    @Test
    public void loginChecksAndRefusals() {
        toLogin();
        View screen = app.screen().getView();
        // The screen's background must be a ColorDrawable; any other drawable makes this cast
        // fail.
        int background = ((ColorDrawable) screen.getBackground()).getColor();
        assertTextsReadable(screen, background);
        // Empty and non-address e-mails both give popup 30, an empty password gives 31, and an
        // unknown address or a wrong password both give 21.
        assertEquals(30, login("", "x"));
        assertEquals(30, login("parent", "x"));
        assertEquals(31, login(AppDriver.EMAIL, ""));
        assertEquals(21, login("nobody@example.test", "x"));
        assertEquals(21, login(AppDriver.EMAIL, "wrong"));
        app.dismissDialogs();
        assertTextsReadable(screen, background);
        // With the backend stopped, no request gets through: popup 10 is shown and the login
        // button is enabled again for another try.
        app.backend.stop();
        assertEquals(10, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        assertTrue(app.view(R.id.login_button).isEnabled());
        app.screen(LoginFragment.class);
    }

    /** J7: each code AccountService.login maps, and answers it has no code for. */
    @Test
    public void loginErrorCodes() throws Exception {
        toLogin();
        // Replies are used one per request, in order, so adding or removing a request anywhere
        // below shifts every later popup.
        answerLoginsWith("400 {\"code\":1501}", "400 {\"code\":1503}", "400 {\"code\":1506}",
                "400 {\"code\":1502,\"param\":\"premium\"}", "200 {}", "500 {}", "400 {\"code\":9999}", "200 {}",
                "400 {\"code\":1003}", "400 {\"code\":100}");
        assertEquals(21, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        assertEquals(32, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        assertEquals(42, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        // The 1502 reply carrying param premium gives popup 2, whose button leads on to popup 9.
        assertEquals(2, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        app.click(R.id.dialog_premium_not_activated_button);
        assertEquals(9, app.popup());
        // Each of the next three logins ends at popup 11 with the replies queued after the 1502
        // one.
        assertEquals(11, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        assertEquals(11, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        assertEquals(11, login(AppDriver.EMAIL, AppDriver.PASSWORD));
        // 1003: the software token is dropped and the login sent once more
        app.dismissDialogs();
        app.type(R.id.password_editText, AppDriver.PASSWORD);
        // The token is set just before the click so that the assertion below can see the 1003
        // answer clear it.
        app.account().setSoftwareToken("sw-old");
        app.click(R.id.login_button);
        assertEquals(21, app.popup());
        assertNull(app.account().getSoftwareToken());
    }

    /** J7: an account not yet activated asks to resend the mail; the stand-in then activates it. */
    @Test
    public void resendActivationThenLogin() throws Exception {
        // The account is created through the driver before the app reaches login, so the first
        // login meets an account not yet activated and shows popup 3.
        app.call("POST", "signup", "{\"email\":\"new@example.test\",\"password\":\"abcdef\"}");
        toLogin();
        assertEquals(3, login("new@example.test", "abcdef"));
        app.click(R.id.dialog_trial_not_activated_button);
        assertEquals(9, app.popup());
        // Popup 9 shows the address the mail went to.
        assertTrue(app.shows("new@example.test"));
        app.click(R.id.dialog_button);
        // The same credentials now log in with popup 0 and go on to the install checklist.
        assertEquals(0, login("new@example.test", "abcdef"));
        app.screen(InstallChecklistFragment.class);
    }

    /** J7, J10: a remembered password is saved on pause and logs in again after a restart. */
    @Test
    public void rememberedPasswordLogsInAfterARestart() {
        toLogin();
        // Tapping this container turns on the remembered password before logging in, which is what
        // lets the restart below find the password.
        app.click(R.id.login_ask_password_container);
        login(AppDriver.EMAIL, AppDriver.PASSWORD);
        app.screen(MyFamilyFragment.class);
        // Pausing and stopping the controller runs the save made on pause; launch then starts a
        // new activity that reads it back.
        app.controller.pause().stop();
        app.launch();
        app.screen(MyFamilyFragment.class);
        assertEquals(AppDriver.PASSWORD, app.account().getRawPassword());
        // The family reloaded after the restart has six child profiles.
        assertEquals(6, app.account().getChildProfiles().size());
    }

    /** J10: without a remembered password, a long background asks for it again. */
    @Test
    public void longBackgroundAsksThePasswordAgain() {
        app.signInWithValidPlan();
        app.controller.pause().stop();
        // The last closing date is moved 31 seconds back while the app is stopped, so the resume
        // sees an absence of that length.
        app.account().setLastClosingDate(new Date(System.currentTimeMillis() - 31000));
        app.controller.restart().resume();
        app.idle();
        app.screen(LoginFragment.class);
        // The e-mail stays filled in, while the password field and the stored raw password are
        // both empty.
        assertEquals(AppDriver.EMAIL, app.<EditText>view(R.id.email_editText).getText().toString());
        assertEquals("", app.<EditText>view(R.id.password_editText).getText().toString());
        assertNull(app.account().getRawPassword());
    }

    /** J8: the forgotten login and password pages, and the sign-up form, open over the login screen. */
    @Test
    public void loginScreenLinks() {
        toLogin();
        app.click(R.id.login_forgot_login_textView);
        // The forgot-login page has a fixed URL; the forgot-password page carries a lang query, so
        // only its prefix is checked.
        assertEquals("http://localhost:18080/web/forgot_login",
                shadowOf(app.<WebView>view(R.id.sfr_register_webView)).getLastLoadedUrl());
        app.back();
        app.click(R.id.login_forgot_password_textView);
        WebView page = app.view(R.id.sfr_register_webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:18080/web/forgot_password?lang="));
        // a page that does not load, then the page's way out through the close URL
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "http://localhost:18080/web/forgot_password");
        app.idle();
        assertEquals(10, app.popup());
        app.dismissDialogs();
        // The client takes over the close URL, returns true and closes the web page, going back to
        // the login screen.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:18080/web/close"));
        app.idle();
        app.screen(LoginFragment.class);
        app.click(R.id.login_register_textView);
        app.screen(AccountCreationFragment.class);
        // This link on the sign-up form leads straight back to login.
        app.click(R.id.account_creation_already_account2_textView);
        app.screen(LoginFragment.class);
    }

    /** J37, J40: logout from the drawer clears the session; back on login leaves the app. */
    @Test
    public void logoutThenBackLeavesTheApp() {
        app.signInWithValidPlan();
        // the toolbar's navigation button
        Toolbar bar = app.view(R.id.application_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                app.click(bar.getChildAt(i));
            }
        }
        settleDrawer();
        assertTrue(app.<DrawerLayout>view(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));
        app.click(R.id.drawer_disconnect_linearLayout);
        settleDrawer();
        app.screen(LoginFragment.class);
        // Logout drops the auth token and the raw password and turns ask-password on.
        assertNull(app.account().getAuthToken());
        assertNull(app.account().getRawPassword());
        assertTrue(app.account().isAskPassword());
        // The activity stays open after logout; only the back press from the login screen finishes
        // it.
        assertFalse(app.activity.isFinishing());
        app.back();
        assertTrue(app.activity.isFinishing());
    }

    /** J40: back on the family overview leaves the app. */
    @Test
    public void backOnTheOverviewLeavesTheApp() {
        app.signInWithValidPlan();
        // Back on the family overview finishes the activity instead of returning to an earlier
        // screen.
        app.back();
        assertTrue(app.activity.isFinishing());
    }
}
