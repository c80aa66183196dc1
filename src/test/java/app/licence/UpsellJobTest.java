package app.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.actions.WebPageFragment;
import app.drawer.MyFamilyFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the offer, from the side menu or an upsell push, and the subscribe page. */
@RunWith(RobolectricTestRunner.class)
public class UpsellJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void offerFromTheMenuShowsTheDaysLeftAndOpensTheSubscribePage() {
        app.signIn();
        app.dismissDialogs();
        app.drawer(R.id.drawer_subscribe_linearLayout);
        app.screen(UpsellFragment.class);
        assertTrue(app.shows("Your trial ends in 0 days."));
        app.click(R.id.fragment_upsell_button);
        app.screen(WebPageFragment.class);
        assertEquals("http://localhost:18080/web/subscribe?lang=en_US&login=parent@example.test"
                + "&entry=side_menu&site=examplecorp", app.webUrl());
        // No purchase completes there: back shows the offer again, the trial still expired.
        app.back();
        app.screen(UpsellFragment.class);
        assertTrue(app.account().isTrialExpired());

        // With a plan made valid (in-process), the offer closes itself when shown again.
        app.click(R.id.fragment_upsell_button);
        app.account().setPremium(true);
        app.back();
        app.screen(MyFamilyFragment.class);
        assertTrue(app.dialogs().isEmpty());
    }

    @Test
    public void upsellPushOpensTheOfferAfterLogin() {
        app.launch(new Intent().putExtra("type", "upsell"));
        app.signIn();
        app.screen(UpsellFragment.class);
        assertTrue(app.dialogs().isEmpty());
        app.back();
        app.screen(MyFamilyFragment.class);
    }
}
