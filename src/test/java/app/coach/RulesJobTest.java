/*
 * End-to-end Robolectric tests of per-app rules reached from a child's usage report. Each test
 * starts, through setUp, on Lena's Games report, then opens an app's charts page and either
 * reaches the rules page through the footer's auto button or uses the block toggle. Results are
 * checked twice: in what the backend holds, read back through held, and in what the screen shows
 * after the user navigates away and returns. The expected minutes, ranges and row names hold only
 * for the driver's seeded data.
 */
package app.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import app.dialog2.PopupDialogFragment;
import app.drawer.MyFamilyFragment;
import app.management.ReportingFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.EightColumnsSpinnerLayout;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: an app's block, daily limits and time slots, set from the report rows. */
@RunWith(RobolectricTestRunner.class)
public class RulesJobTest {
    /**
     * As a JUnit rule, the driver is set up before setUp runs in every test.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // Lands on Lena's report filtered to the Games category; openRules and the row clicks
        // below expect its rows.
        app.openReports("Lena");
        app.clickText("Games");
    }

    /**
     * Reads the applications document from the backend for profile p-lena and returns the app
     * whose id matches. It searches only the category at index 0 of the android list, so an app
     * held in any other category fails the test with an AssertionError naming the id.
     */
    private JSONObject held(String id) throws Exception {
        JSONObject games = new JSONObject(app.get("profiles/p-lena/applications"))
                .getJSONObject("android").getJSONArray("categories").getJSONObject(0);
        for (int i = 0; i < games.getJSONArray("apps").length(); i++) {
            if (games.getJSONArray("apps").getJSONObject(i).getString("id").equals(id)) {
                return games.getJSONArray("apps").getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /** From the report rows, the app's charts page and its auto button: the rules page. */
    private void openRules(String row) {
        // The row click opens the charts page; the footer buttons sit below the chart list, so the
        // list is scrolled to its end before the click.
        app.clickRow(R.id.reporting_listView, row);
        app.scrollToEnd(R.id.listView);
        app.click(R.id.footer_auto_button);
        // Fails unless the rules page is now current, so the view lookups that follow find its
        // widgets.
        app.screen(RulesFragment.class);
    }

    @Test
    public void limitsAndSlotsSetOnTheRulesPageAreHeldAndShownAfterASync() throws Exception {
        openRules("Block Craft");
        // Column 1 of the eight spinners is the one named Monday here; the held quotas are checked
        // at the same index 1.
        EightColumnsSpinnerLayout limits = app.view(EightColumnsSpinnerLayout.class);
        Spinner monday = limits.getSpinners()[1];
        monday.setSelection(8); // 2h
        // Runs pending main-looper work so the spinner's selection callback has fired before the
        // next tap.
        app.idle();
        // Tapping the 7am cell changes one time slot; the held time_ranges array below is compared
        // as a whole string.
        app.clickText("7am");
        app.back();
        app.screen(TimeManagementFragment.class);

        JSONObject held = held("com.example.blockcraft");
        // The 2h choice is held as 120 minutes, at the same day index as the spinner.
        assertEquals(120, held.getJSONArray("quotas").getInt(1));
        assertEquals("[0,7,14,10,14,10,14,10,14,10,14,10,14,10,14,3]", held.getJSONArray("time_ranges").toString());

        // Three backs return to the family screen, and the pull-to-refresh syncs again, so the 2h
        // read after re-navigating comes after a fresh sync.
        app.back();
        app.back();
        app.back();
        app.screen(MyFamilyFragment.class);
        app.pullToRefresh(R.id.swipe_refresh_layout);
        app.clickText("Lena");
        app.click(R.id.chart_uses_title_usage);
        app.clickText("Games");
        openRules("Block Craft");
        monday = app.view(EightColumnsSpinnerLayout.class).getSpinners()[1];
        // The spinner's selected view is the TextView drawn for the chosen entry.
        TextView shown = (TextView) monday.getSelectedView();
        assertEquals("2h", shown.getText().toString());
        // drawn whole in its column
        assertTrue(shown.getWidth() >= shown.getPaint().measureText("2h"));
    }

    @Test
    public void backWithTheCoachOverlayOpenClosesItAndStaysOnTheScreen() throws Exception {
        app.clickRow(R.id.reporting_listView, "Puzzle Garden");
        app.scrollToEnd(R.id.listView);
        app.click(R.id.footer_toggle_button); // unblock
        app.click(R.id.footer_toggle_button); // no usage: the coach suggests not to block
        assertTrue(app.shows("blocking it may not be needed"));
        // Back while the overlay is open must only close it: the page stays, the toggle still
        // reads Block, and the app stays unblocked because the second toggle's block was never
        // applied.
        app.back();
        app.screen(TimeManagementFragment.class);
        assertTrue(!app.shows("blocking it may not be needed") && app.shows("Block"));
        assertEquals(false, held("com.example.puzzle").getBoolean("blocked"));
        // A second back is needed to leave for the report list, which shows that the first back
        // was used up by the overlay.
        app.back();
        app.screen(ReportingFragment.class);
    }

    @Test
    public void withNoConnectionABlockShowsTheConnectionErrorPopup() {
        app.clickRow(R.id.reporting_listView, "Block Craft");
        app.scrollToEnd(R.id.listView);
        // With the backend stopped, the toggle's request cannot succeed.
        app.backend.stop();
        app.click(R.id.footer_toggle_button);
        app.dialog(PopupDialogFragment.class);
        assertTrue(app.shows("The server cannot be reached"));
    }

    @Test
    public void underAnActiveCategoryLimitASwitchAsksFirstAndConfirmGivesTheAppTheCategoryRules() throws Exception {
        // Back from the Games report, then the usage title and Social, reach Chatter, whose
        // category the test name says has an active limit.
        app.back();
        app.click(R.id.chart_uses_title_usage);
        app.clickText("Social");
        openRules("Chatter");
        // The app's own rules switch starts off.
        assertFalse(app.<CompoundButton>view(R.id.switchCompat).isChecked());
        app.click(R.id.switchCompat);
        // popup() reads 37 while the inherited-rules prompt is up and 0 once it has closed.
        assertEquals(37, app.popup());
        assertTrue(app.shows(app.activity.getString(R.string.alert_rules_inherited_text1_alt)));
        app.click(R.id.dialog_rules_inherited_cancel_button);
        assertEquals(0, app.popup());
        assertFalse(app.<CompoundButton>view(R.id.switchCompat).isChecked());

        app.click(R.id.switchCompat);
        // Confirming turns the switch on and gives the app its category's rules, so Monday starts
        // at the category's 1h.
        app.click(R.id.dialog_rules_inherited_confirm_button);
        assertTrue(app.<CompoundButton>view(R.id.switchCompat).isChecked());
        Spinner monday = app.view(EightColumnsSpinnerLayout.class).getSpinners()[1];
        assertEquals("1h", ((TextView) monday.getSelectedView()).getText().toString());
        monday.setSelection(8); // 2h
        app.idle();
        app.back();
        // Chatter is read from category index 1, app index 0: Monday is raised to 120 minutes, the
        // other six days keep 60, and quotas are enabled.
        JSONObject social = new JSONObject(app.get("profiles/p-lena/applications"))
                .getJSONObject("android").getJSONArray("categories").getJSONObject(1);
        JSONObject chatter = social.getJSONArray("apps").getJSONObject(0);
        assertEquals("[60,120,60,60,60,60,60]", chatter.getJSONArray("quotas").toString());
        assertTrue(chatter.getBoolean("quotas_enabled"));
    }
}
