/*
 * Tests the plan-expiry prompts over the family screen: an expired trial, which the backend's
 * login reports, and a premium plan whose past expiry is set on the account. In each prompt, the
 * first button opens the subscribe web page with an entry parameter naming the prompt, and the
 * second leads to a warning whose ignore button finishes the activity. The last test checks the
 * plan again on resume: a valid plan removes the prompt and an expired one returns to login.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.actions.LoginFragment;
import app.actions.WebPageFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: the expired trial (as the stand-in's login reports it) or premium prompts: subscribe or leave. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryPromptsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void expiredTrialPromptOpensTheSubscribePageOrLeavesTheApp() {
        app.signIn();
        assertTrue(app.shows("Trial ended"));
        app.click(R.id.dialog_trial_expired_button1);
        app.screen(WebPageFragment.class);
        // The URL carries the language, the account's login, the entry matching the prompt and a
        // site value.
        assertEquals("http://localhost:18080/web/subscribe?lang=en_US&login=parent@example.test"
                + "&entry=trial_expired&site=examplecorp", app.webUrl());
        // The stand-in's page completes no purchase: back on the family screen the prompt is up again.
        app.back();
        app.screen(MyFamilyFragment.class);
        assertTrue(app.shows("Trial ended"));
        // The second button does not leave at once; it first shows the not-protected warning.
        app.click(R.id.dialog_trial_expired_button2);
        assertTrue(app.shows("Your children are not protected"));
        app.click(R.id.dialog_trial_over_ignored_button);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void expiredPremiumPromptOffersTheSameChoice() {
        app.signIn();
        // Dialogs from sign-in are cleared, so the premium prompt found later comes from the
        // family screen being shown again.
        app.dismissDialogs();
        app.account().setPlanType("premium");
        // A date far in the past makes the premium plan expired.
        app.account().setPremiumExpiry("2000-01-01T00:00:00+00:00");
        // Going to About and back to the dashboard shows the family screen again, which raises the
        // premium prompt.
        app.drawer(R.id.drawer_about_link);
        app.drawer(R.id.drawer_dashboard_percentRelativeLayout);
        app.click(R.id.dialog_premium_expired_button1);
        assertTrue(app.webUrl().contains("&entry=premium_expired&"));
        // Back from the web page returns to the premium prompt, whose second button is then
        // pressed.
        app.back();
        app.click(R.id.dialog_premium_expired_button2);
        app.click(R.id.dialog_subscription_canceled_ignored_button);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void onReturnAValidPlanClosesThePromptAndAnExpiredOneGoesBackToLogin() {
        app.signIn();
        // The plan changes while the activity is paused, so only the check on resume can notice
        // it.
        app.controller.pause();
        app.account().setPremium(true);
        app.controller.resume();
        app.idle();
        app.screen(MyFamilyFragment.class);
        assertTrue(app.dialogs().isEmpty());

        // With a trial whose expiry is past, leaving and returning ends on the login screen rather
        // than on a prompt.
        app.account().setPlanType("trial");
        app.account().setPremiumExpiry("2000-01-01T00:00:00+00:00");
        app.leaveAndReturn();
        app.screen(LoginFragment.class);
        assertFalse(app.shows("Trial ended"));
    }
}
