/*
 * Tests the app management screen of the second child profile, whose apps are managed by age
 * rating: blocking a rating, opening an app's rules, and filtering the list by search. heldRating
 * reads ios_store_rating for that profile from the server, which shows when a change is actually
 * sent.
 */
package app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import app.coach.RulesFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: an iOS child's apps restricted by age rating, searched, and an app's rules opened. */
@RunWith(RobolectricTestRunner.class)
public class AppManagementJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        app.clickText("Tom");
        app.clickText("Set the rules");
    }

    private String heldRating() throws Exception {
        JSONArray profiles = new JSONArray(app.get("profiles"));
        // Index 1 of the held profiles is the profile opened in setUp.
        return profiles.getJSONObject(1).getString("ios_store_rating");
    }

    @Test
    public void blockingARatingSendsTheRatingBelowItWhenLeaving() throws Exception {
        assertTrue(app.shows("apps are managed by age rating"));
        app.dismissDialogs();
        app.screen(AppManagementFragment.class);
        app.click(app.row(R.id.listView, "9+").findViewById(R.id.block_imageView));
        // Clicking 9+'s block icon sends nothing yet. The held rating stays 9+ until back, and
        // then the rating below it, 4+, is sent.
        assertEquals("9+", heldRating());
        app.back();
        assertEquals("4+", heldRating());
    }

    @Test
    public void anAppRowOpensItsRulesAndSearchFiltersTheApps() throws Exception {
        app.dismissDialogs();
        app.clickRow(R.id.listView, "Web browsing");
        app.screen(RulesFragment.class);
        assertTrue(app.shows("Time slots"));
        app.back();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kart");
        // The search arrives as a new ACTION_SEARCH intent on the running activity, as the system
        // delivers one. idle() lets the filtered list lay out.
        app.controller.newIntent(search);
        app.idle();
        assertTrue(app.shows("Kart Racer"));
        // Only the app matching the query remains, and the 12+ rating row is gone with its only
        // app.
        assertFalse(app.shows("Teen Chat") || app.shows("12+"));

        // A rating's box during a search acts on that rating.
        app.click(app.row(R.id.listView, "9+").findViewById(R.id.block_imageView));
        app.back();
        // Blocking 9+ while the list is filtered sends the same 4+ as without a search.
        assertEquals("4+", heldRating());
    }
}
