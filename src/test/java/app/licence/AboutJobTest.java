/*
 * Signs in through AppDriver, opens About from the drawer, and follows the data-use badge link to
 * OtbActivity. It then checks that the badge lists its sections, and that About is still showing
 * after the app comes back to the foreground.
 */
package app.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.orange.essentials.otb.OtbActivity;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J36: About from the side menu, and the data-use badge it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void aboutShowsTheVersionAndTheBadgeListsWhatTheAppUses() {
        app.signIn();
        app.dismissDialogs();
        app.drawer(R.id.drawer_about_link);
        app.screen(AboutFragment.class);
        assertTrue(app.texts().containsAll(List.of("About", "Guardian Hub", "3.7.11")));
        app.click(R.id.fragment_about_app_badge_link);
        // started() gives back the intent the activity launched. Robolectric does not start the
        // next activity itself, so the intent is replayed into an OtbActivity built separately.
        Intent badge = app.started();
        assertEquals(OtbActivity.class.getName(), badge.getComponent().getClassName());

        // The app's activity is paused and stopped before the badge activity is set up, and
        // restarted only after that activity is destroyed, so the lifecycle matches a real switch
        // between screens.
        app.controller.pause().stop();
        ActivityController<OtbActivity> otb = Robolectric.buildActivity(OtbActivity.class, badge).setup();
        String shown = shadowOf(otb.get().getWindow().getDecorView()).innerText();
        for (String part : List.of("Main permissions", "Other permissions", "Usage", "Terms", "Data sharing", "Privacy")) {
            // The whole window text is the failure message, so a missing section shows what was
            // displayed instead.
            assertTrue(shown, shown.contains(part));
        }
        otb.pause().stop().destroy();
        app.controller.restart().start().resume();
        // idle() runs posted work, so the screen checked next is the one reached after resume.
        app.idle();
        // Back from the badge, About stays (the expired trial sends any other return to login).
        app.screen(AboutFragment.class);
    }
}
