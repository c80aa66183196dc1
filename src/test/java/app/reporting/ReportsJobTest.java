/*
 * UI tests for the reporting screens of profile "Lena": usage tabs per platform and period, an
 * activity log that fails to load, and SMS and call reports leading to the contact list, where
 * numbers are blocked. Each test starts on the reports screen opened in setUp. Results are checked
 * both on screen and against the backend's phone_numbers resource.
 */
package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import androidx.viewpager.widget.ViewPager;
import app.usage.ReportDay;
import app.dialog2.PhoneNumberBlockDialog;
import contactlist.ContactListFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20 usage reports per platform and period, by category and app, and the activity log; J21 call and SMS reports, the contacts, blocking a typed number. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.openReports("Lena");
    }

    /**
     * Switches the pager to the tab and idles so its fragment exists, then takes the
     * ReportingFragment at the same index from the child fragment manager. It selects the period
     * by the enum's ordinal, idles again, and returns the page's texts. This relies on the spinner
     * entries following ReportDay's declaration order.
     */
    private List<String> page(int tab, ReportDay period) {
        ViewPager pager = app.view(R.id.reporting_pager);
        pager.setCurrentItem(tab);
        app.idle();
        View page = ((ReportingFragment) app.screen().getChildFragmentManager().getFragments().get(tab)).getView();
        ((Spinner) page.findViewById(R.id.reporting_timefilter_spinner)).setSelection(period.ordinal());
        app.idle();
        return app.texts(page);
    }

    @Test
    public void usageByPlatformPeriodCategoryAndAppIsWhatTheStandInHolds() {
        // Android today: Block Craft 40m and Chatter 15m; by category on the summary row.
        List<String> android = page(0, ReportDay.Today);
        // Index 1 holds the total: 40m plus 15m gives 55m.
        assertEquals("55m", android.get(1));
        assertTrue(android.containsAll(List.of("Games", "40m", "Social", "15m")));
        // PC/Mac: two overlapping 30-minute Block Craft sessions yesterday, 20 minutes of the
        // editor two days ago, per app from the stats.
        assertEquals(List.of("Yesterday", "1h", "All apps", "1h", "Block Craft (PC)", "1h", "Text Editor", "0m"),
                page(1, ReportDay.Yesterday));
        // This week adds the editor's 20 minutes to Block Craft's hour: 1h plus 20m gives 1h20.
        assertEquals(List.of("This week", "1h20", "All apps", "1h20", "Block Craft (PC)", "1h", "Text Editor", "20m"),
                page(1, ReportDay.ThisWeek));
        // The activity log loads the full reports; the numbers stay what the stand-in holds.
        assertTrue(page(0, ReportDay.ActivityLog).containsAll(List.of("Chatter", "Used for 15m", "Block Craft", "Used for 40m")));
        // After the activity log has loaded, the period totals read back unchanged.
        assertEquals("1h", page(1, ReportDay.Yesterday).get(1));
        assertEquals("1h20", page(0, ReportDay.Yesterday).get(1));
        // A category of the summary row lists its apps.
        page(0, ReportDay.Yesterday);
        // Clicking a category on the summary row fills the list view with that category's apps.
        app.clickText("Games");
        assertTrue(app.texts(app.view(R.id.reporting_listView)).containsAll(List.of("Block Craft", "30m", "Puzzle Garden")));
    }

    @Test
    public void anActivityLogThatCannotBeLoadedLeavesTheReportsShown() {
        page(0, ReportDay.Today);
        // With the backend stopped, loading the activity log fails, and popup() returning nonzero
        // shows an error popup appeared.
        app.backend.stop();
        page(0, ReportDay.ActivityLog);
        assertTrue(app.popup() != 0);
        app.dismissDialogs();
        // After the popup is dismissed, the earlier Today figures are still displayed.
        assertTrue(page(0, ReportDay.Today).containsAll(List.of("Games", "40m")));
    }

    /**
     * Fetches the profile's phone numbers, scans them linearly for the id and returns its blocked
     * flag. It returns null when the id is absent, so comparing with true or false also proves the
     * number is stored.
     */
    private Boolean heldBlocked(String id) throws Exception {
        JSONArray numbers = new JSONArray(app.get("profiles/p-lena/phone_numbers"));
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject n = numbers.getJSONObject(i);
            if (n.getString("id").equals(id)) {
                return n.getBoolean("blocked");
            }
        }
        return null;
    }

    @Test
    public void reportsContactsAndNumbersBlockedOrUnblockedAreHeldByTheStandIn() throws Exception {
        app.clickText("SMS");
        assertTrue(app.texts().containsAll(List.of("2sms", "Best friend", "2")));
        app.back();
        app.clickText("Calls");
        assertTrue(app.texts().containsAll(List.of("4m", "Mum")));

        app.click(R.id.list_item_reporting_phone_contact_button);
        app.screen(ContactListFragment.class);
        // Mum is reached by scrolling to the end, and setSelection(0) returns to the top so the
        // Best friend row can be found.
        app.scrollToEnd(R.id.contact_list_listView);
        app.click(app.row(R.id.contact_list_listView, "Mum").findViewById(R.id.list_item_content_management_block_imageView));
        app.<android.widget.ListView>view(R.id.contact_list_listView).setSelection(0);
        app.idle();
        app.click(app.row(R.id.contact_list_listView, "Best friend").findViewById(R.id.list_item_content_management_block_imageView));
        app.click(app.row(R.id.contact_list_listView, "+33 8 99 00 00 00").findViewById(R.id.list_item_content_management_block_imageView));
        app.<com.google.android.material.tabs.TabLayout>view(R.id.contact_list_tabLayout).getTabAt(1).select();
        app.idle();
        // in name order: Best friend, blocked last, is the first row
        assertEquals(List.of("B", "Best friend"), app.texts(app.view(R.id.contact_list_listView)).subList(0, 2));
        app.<com.google.android.material.tabs.TabLayout>view(R.id.contact_list_tabLayout).getTabAt(0).select();
        app.idle();

        app.click(R.id.contact_list_block_number_button);
        // "12" is refused: the block dialog is still shown afterwards, and the second entry is
        // typed into it.
        app.type(R.id.dialog_block_number_editText, "12");
        app.click(R.id.dialog_block_number_ok_button);
        app.dialog(PhoneNumberBlockDialog.class);
        app.type(R.id.dialog_block_number_editText, "+33 6 11-22 33 44");
        app.click(R.id.dialog_block_number_ok_button);
        assertTrue(app.dialogs().isEmpty());
        // The stored id drops spaces and dashes: "+33 6 11-22 33 44" becomes "+33611223344".
        assertEquals(true, heldBlocked("+33611223344"));
        // The typed number brings the profile to four stored numbers.
        assertEquals(4, new JSONArray(app.get("profiles/p-lena/phone_numbers")).length());
        assertTrue(app.shows("+33611223344"));

        app.back();
        // After going back, each clicked number's stored state is read from the backend.
        assertEquals(true, heldBlocked("+33698765432"));
        assertEquals(false, heldBlocked("+33899000000"));
        assertEquals(true, heldBlocked("+33612345678"));
    }
}
