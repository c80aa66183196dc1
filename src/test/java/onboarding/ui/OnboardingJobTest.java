/*
 * Robolectric journeys through the app's onboarding, driven by the AppDriver rule through clicks,
 * typing, back presses, activity recreation and relaunches. Each step checks which fragment is on
 * screen, which intents start, which popups appear and what the stored account holds. Some tests
 * set up server-side state with app.call instead of the UI: an active sign-up, or a child profile
 * that moves the checklist on.
 */
package onboarding.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import app.account.EnrollStep;
import app.actions.LoginFragment;
import app.drawer.MyFamilyFragment;
import app.enroll.tutorial.TutorialsFragment;
import com.google.android.gms.auth.api.credentials.Credential;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1–J6: first start, tutorial, sign-up form, install checklist and congratulation. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobTest {
    /**
     * The test methods use the rule's controller and activity fields directly as well as its
     * helper methods.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Fills the sign-up form's three fields and presses create. It checks nothing itself, so each
     * caller asserts the outcome.
     */
    private void createAccount(String email, String password, String confirmation) {
        app.type(R.id.email_editText, email);
        app.type(R.id.password1_editText, password);
        app.type(R.id.password2_editText, confirmation);
        app.click(R.id.fragment_account_creation_button);
    }

    /** J1, J2: landing (child device opens the web page), tutorial, back, sign up or connect. */
    @Test
    public void landingAndTutorialLeadToSignUpOrLogin() {
        app.screen(LandingFragment.class);
        // The child button leaves the app: the started intent must be a VIEW of the other-apps web
        // page.
        app.click(R.id.fragment_landing_child_button);
        Intent web = app.started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:18080/web/other_apps", web.getDataString());

        app.tutorialPage3();
        app.screen(TutorialsFragment.class);
        assertEquals(EnrollStep.Tutorial, app.account().getEnrollStep());
        app.controller.recreate(); // the screen turns
        // recreate builds a new activity, so the driver's activity reference is taken again from
        // the controller before the fragment count is read.
        app.activity = app.controller.get();
        app.idle();
        // After the rotation only one fragment may be attached, so the tutorials are restored once
        // and not added again on top.
        assertEquals(1, app.activity.getSupportFragmentManager().getFragments().size());
        // Stopping and launching again must bring the journey back to the tutorials.
        app.controller.pause().stop();
        app.launch();
        app.screen(TutorialsFragment.class);
        // Back from the tutorials reaches the landing screen. Further down, back from sign-up
        // returns to the tutorials.
        app.back();
        app.screen(LandingFragment.class);
        app.tutorialPage3();
        app.screen(TutorialsFragment.class);
        app.click(R.id.btn_signup);
        app.screen(AccountCreationFragment.class);
        app.back();
        app.screen(TutorialsFragment.class);
        // After returning from sign-up, the pager is moved to index 2 and pending work is run
        // before the connect button is clicked.
        app.<ViewPager>view(R.id.view_pager).setCurrentItem(2);
        app.idle();
        app.click(R.id.btn_connect_now);
        app.screen(LoginFragment.class);
    }

    /** J3: the form's checks and the server's answers, then the account-created screen. */
    @Test
    public void signUpFormChecksThenCreatesAnInactiveAccount() throws Exception {
        app.tutorialPage3();
        app.screen(TutorialsFragment.class);
        app.click(R.id.btn_signup);
        app.view(R.id.email_editText).requestFocus();
        app.idle();
        // The create button starts disabled; the attempts below follow the click on the terms
        // image.
        View create = app.view(R.id.fragment_account_creation_button);
        assertFalse(create.isEnabled());
        app.click(R.id.account_creation_cgu_imageView);

        // Each attempt fixes the previous input and changes one more field, and each expects a
        // different popup number. dismissDialogs clears a popup before the next attempt so the
        // next number read is new.
        createAccount("new-parent", "", "");
        assertEquals(30, app.popup());
        app.dismissDialogs();
        createAccount("new@example.test", "", "");
        assertEquals(31, app.popup());
        app.dismissDialogs();
        createAccount("new@example.test", "abcdef", "abcdeg");
        assertEquals(40, app.popup());
        app.dismissDialogs();
        createAccount(AppDriver.EMAIL, "abcdef", "abcdef");
        assertEquals(41, app.popup());
        app.dismissDialogs();
        createAccount("new@example.test", "abc", "abc");
        // A password of three letters is not caught by a numbered popup; the short-password text
        // is shown instead.
        assertTrue(app.shows("The password must have at least 6 characters."));

        // A valid typed e-mail leads to the account-created screen and stores the login; its
        // button then goes to login, not to the checklist.
        createAccount("new@example.test", "abcdef", "abcdef");
        app.screen(AccountCreatedFragment.class);
        assertTrue(app.shows("new@example.test"));
        assertEquals("new@example.test", app.account().getLogin());
        app.click(R.id.dialog_button);
        app.screen(LoginFragment.class);
    }

    /** J3, J5: an e-mail taken from the device's accounts signs up active, straight to the checklist. */
    @Test
    public void signUpWithTheHintedEmailStartsTheChecklist() throws Exception {
        app.tutorialPage3();
        app.screen(TutorialsFragment.class);
        app.click(R.id.btn_signup);
        app.view(R.id.email_editText).requestFocus();
        // Delivers a picked Credential under the Play services credential extra as an OK result
        // for request code 3, which fills the e-mail field.
        Intent picked = new Intent().putExtra("com.google.android.gms.credentials.Credential",
                new Credential.Builder("hinted@example.test").build());
        shadowOf(app.activity).callOnActivityResult(3, Activity.RESULT_OK, picked);
        app.idle();
        app.click(R.id.account_creation_cgu_imageView);
        app.type(R.id.password1_editText, "abcdef");
        app.type(R.id.password2_editText, "abcdef");
        app.click(R.id.fragment_account_creation_button);
        // Unlike a typed e-mail, this sign-up goes straight to the install checklist and leaves an
        // auth token on the account.
        app.screen(InstallChecklistFragment.class);
        app.click(R.id.install_checklist_start_intro_button);
        assertTrue(app.view(R.id.install_checklist_alert_textView).isShown());
        assertTrue(app.account().getAuthToken() != null);
    }

    /** An active account without children, signed in: the install checklist. */
    private void toChecklist() throws Exception {
        // Creates the account through app.call, with state active in the body, instead of through
        // the form.
        app.call("POST", "signup", "{\"email\":\"new@example.test\",\"password\":\"abcdef\",\"state\":\"active\"}");
        app.tutorialPage3();
        app.screen(TutorialsFragment.class);
        app.click(R.id.btn_connect_now);
        app.type(R.id.email_editText, "new@example.test");
        app.type(R.id.password_editText, "abcdef");
        app.click(R.id.login_button);
        app.screen(InstallChecklistFragment.class);
    }

    /** J5, J6: an account without children gets the checklist; once a child exists, congratulations. */
    @Test
    public void checklistWaitsForAChildThenCongratulates() throws Exception {
        toChecklist();

        // The send-link button starts a chooser, and the reminder button starts an alarm intent
        // for hour 19. The default of 0 makes a missing hour extra fail.
        app.click(R.id.install_checklist_send_link_button);
        Intent share = app.started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        app.click(R.id.install_checklist_reminder_button);
        Intent alarm = app.started();
        assertEquals(android.provider.AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(19, alarm.getIntExtra(android.provider.AlarmClock.EXTRA_HOUR, 0));

        // After a relaunch, starting the intro without a child still ends on the checklist with
        // its alert shown.
        app.controller.pause().stop();
        app.launch();
        app.click(R.id.install_checklist_start_intro_button);
        app.screen(InstallChecklistFragment.class);
        assertTrue(app.view(R.id.install_checklist_alert_textView).isShown());

        // Once a child profile exists, the same button moves on to the congratulation.
        app.call("POST", "profiles", "{\"name\":\"Zoe\",\"birth_date\":\"2015-04-02\",\"gender\":\"female\"}");
        app.click(R.id.install_checklist_start_intro_button);
        app.screen(CongratulationFragment.class);
        app.click(R.id.fragment_congratulation_button);
        app.screen(MyFamilyFragment.class);
        assertTrue(app.shows("Zoe"));
    }

    /** J6: a congratulation restored at a new start, with no steps before it, goes on to the family too. */
    @Test
    public void aRestoredCongratulationContinuesToTheFamily() throws Exception {
        toChecklist();
        app.call("POST", "profiles", "{\"name\":\"Zoe\",\"birth_date\":\"2015-04-02\",\"gender\":\"female\"}");
        app.click(R.id.install_checklist_start_intro_button);
        app.screen(CongratulationFragment.class);
        // The congratulation itself is restored by a fresh launch, and its button still leads on
        // to the family screen.
        app.controller.pause().stop();
        app.launch();
        app.screen(CongratulationFragment.class);
        app.click(R.id.fragment_congratulation_button);
        app.screen(MyFamilyFragment.class);
        // The family list is refreshed before the child is looked for. The screen's texts become
        // the failure message.
        app.pullToRefresh(R.id.swipe_refresh_layout);
        assertTrue(app.texts().toString(), app.shows("Zoe"));
    }
}
