package app.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import app.usage.ReportDay;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14 a child's dashboard and J23 the coach's advice on it (Lena: Video over its limit for days). */
@RunWith(RobolectricTestRunner.class)
public class ChildDashboardJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        app.clickText("Lena");
    }

    /** Scrolls Lena's dashboard to the coach section and gives its message. */
    private String coach() {
        ListView list = app.view(R.id.chart_child_listView);
        list.setSelection(2);
        app.idle();
        return app.<TextView>view(R.id.coach_section_message_textView).getText().toString();
    }

    @Test
    public void dashboardShowsTodayAndOlderDaysFromTheStandIn() {
        assertTrue(app.shows("Today:"));
        for (int i = 0; i < 3; i++) {
            app.click(R.id.chart_uses_left_arrow);
        }
        // Three days back (older than two days: the full report is loaded from the stand-in).
        String day = app.<TextView>view(R.id.chart_uses_title_day).getText().toString();
        assertEquals(ReportDay.DaysAgo3.getLabel(app.activity) + ":", day);
        assertEquals("1h30", app.<TextView>view(R.id.chart_uses_title_usage).getText().toString());
        app.<ListView>view(R.id.chart_child_listView).setSelection(4);
        app.idle();
        assertTrue(app.shows("Lena's phone"));
    }

    @Test
    public void olderDaysWithoutConnectionShowTheConnectionPopup() {
        app.backend.stop();
        app.click(R.id.chart_uses_left_arrow);
        app.click(R.id.chart_uses_left_arrow);
        assertTrue(app.shows("The server cannot be reached."));
        assertEquals(android.view.View.INVISIBLE, app.activity.findViewById(R.id.list_item_chart_child_progressBar).getVisibility());
    }

    @Test
    public void overLimitOkSetsTheDefaultQuotaAtTheStandIn() throws Exception {
        assertTrue(coach(), coach().startsWith("Lena has spent too much time on Video for two days."));
        app.clickText(app.activity.getString(R.string.coach_button_ok));

        String lena = app.account().getChildProfiles().get(0).getId();
        JSONObject video = new JSONObject(app.get("profiles/" + lena + "/applications"))
                .getJSONObject("android").getJSONArray("categories").getJSONObject(2);
        assertEquals("cat-video", video.getString("id"));
        assertTrue(video.getBoolean("quotas_enabled"));
        assertEquals(7, video.getJSONArray("quotas").length());
        // The newly limited category gives way to the next app over its limit.
        assertTrue(coach(), coach().contains("TubeView"));
    }

    @Test
    public void iosOnlyChildsCoachOpensItsRules() {
        app.click(R.id.my_family_header_right_container);
        app.clickText(app.activity.getString(R.string.reporting_service_rules_button));
        app.screen(app.management.AppManagementFragment.class);
    }

    @Test
    public void overLimitNotNowMovesOnToTheNextMessage() {
        coach();
        app.clickText(app.activity.getString(R.string.coach_button_not_now));
        assertTrue(coach(), coach().startsWith("Lena has spent too much time on TubeView for two days."));
        app.clickText(app.activity.getString(R.string.coach_button_not_now));
        assertEquals("Lena spent more time on Games than advised.", coach());
        assertFalse(app.shows(app.activity.getString(R.string.coach_button_not_now)));
    }

    /** The coach message on the child page the family pager shows, after going right n times. */
    private String coachRight(int n) {
        for (int i = 0; i < n; i++) {
            app.click(R.id.my_family_header_right_container);
        }
        ViewPager pager = app.view(R.id.my_family_pager);
        android.view.View page = ((androidx.fragment.app.Fragment) pager.getAdapter()
                .instantiateItem(pager, pager.getCurrentItem())).requireView();
        page.<ListView>findViewById(R.id.chart_child_listView).setSelection(2);
        app.idle();
        return page.<TextView>findViewById(R.id.coach_section_message_textView).getText().toString();
    }

    /**
     * Maya: Cartoon Club over its limit the last two days, used today; Noah: Sketch Pad over it three days
     * ago only, used today; Ella: her phone not seen for nine days.
     */
    @Test
    public void eachChildsStateReachesItsMessage() throws Exception {
        assertTrue(coachRight(3).startsWith("Maya has spent too much time on Cartoon Club for two days."));
        app.clickText(app.activity.getString(R.string.coach_button_not_now));
        assertEquals("Maya uses her device in a balanced way. Well done!", coachRight(0));
        for (int i = 0; i < 4; i++) {
            app.click(R.id.my_family_header_left_textView);
        }
        // Declining was only for the page shown: the family's refresh brings the advice back.
        app.pullToRefresh(R.id.swipe_refresh_layout);
        app.clickText("Lena");
        coachRight(3);
        app.clickText(app.activity.getString(R.string.coach_button_ok));
        assertEquals("A daily limit of 30m now applies to Cartoon Club for Maya.", coachRight(0));
        assertTrue(app.get("profiles/p-maya/applications").contains("\"quotas\":[30,30,30,30,30,30,30]"));
        assertEquals("Time on Sketch Pad went down to 10m yesterday.", coachRight(1));
        assertEquals("Ella has not used the protected device yet.", coachRight(1));
    }
}
