/*
 * Tests the invite-a-friend banner, shown on the family screen to a parent whose first login was
 * nine days ago. One test shares the invitation URL the backend provides; the other covers the
 * not-now path when no URL could be fetched. setUp writes the saved settings, with the photo alert
 * marked as viewed, before launching and signing in.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: a parent of nine days' standing is asked to invite a friend with the stand-in's invitation URL. */
@RunWith(RobolectricTestRunner.class)
public class SponsorshipJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // The settings are committed before app.launch, so the launched app finds them in place.
        AppDriver.savedSettings().putLong("userFirstLoginDate", System.currentTimeMillis() - 9 * 86400000L)
                .putBoolean("lifeplanChildPictureAlertViewed", true).commit();
        app.launch();
        app.signInWithValidPlan();
    }

    /**
     * Going to About and back to the dashboard shows the family screen again, where the banner is
     * expected.
     */
    private void showFamilyAgain() {
        app.drawer(R.id.drawer_about_link);
        app.drawer(R.id.drawer_dashboard_percentRelativeLayout);
        assertTrue(app.shows("Invite a friend"));
    }

    /**
     * Reads a raw value from the appSettings preferences, mode 0 being private; returns null when
     * the key is absent.
     */
    private static Object saved(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appSettings", 0).getAll().get(key);
    }

    @Test
    public void invitationSharesTheUrlFromTheStandIn() {
        showFamilyAgain();
        app.click(R.id.sponsorship_button);
        // The chooser's wrapped send intent carries the text with the invitation URL and its code.
        Intent send = app.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I use Guardian Hub to look after my children's screen time. Try it too: "
                + "http://localhost:18080/web/invite?code=trk-0001", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(app.shows("Invite a friend"));
        // The invited flag is read only after leaving and returning.
        app.leaveAndReturn();
        assertEquals(true, saved("userInvitedAFriend"));
    }

    @Test
    public void withoutTheUrlNothingCanBeSharedAndNotNowRestartsTheCount() {
        app.backend.stop();
        showFamilyAgain();
        // Without a URL the share button is invisible while the banner still shows.
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.sponsorship_button).getVisibility());
        app.click(R.id.sponsorship_not_now);
        assertFalse(app.shows("Invite a friend"));
        // The launch count is read after a pause and must then be 0.
        app.controller.pause();
        assertEquals(0, saved("launchCountSinceLastSponsorshipAlert"));
    }
}
