package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import androidx.viewpager.widget.ViewPager;
import app.usage.ReportDay;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: usage reports per platform and period, by category and app, and the activity log. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportsJobTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
        app.openReports("Lena");
    }

    @After
    public void tearDown() {
        app.stop();
    }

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
        assertEquals("55m", android.get(1));
        assertTrue(android.containsAll(List.of("Games", "40m", "Social", "15m")));
        // PC/Mac: two overlapping 30-minute Block Craft sessions yesterday, 20 minutes of the
        // editor two days ago, per app from the stats.
        assertEquals(List.of("Yesterday", "1h", "All apps", "1h", "Block Craft (PC)", "1h", "Text Editor", "0m"),
                page(1, ReportDay.Yesterday));
        assertEquals(List.of("This week", "1h20", "All apps", "1h20", "Block Craft (PC)", "1h", "Text Editor", "20m"),
                page(1, ReportDay.ThisWeek));
        // The activity log loads the full reports; the numbers stay what the stand-in holds.
        assertTrue(page(0, ReportDay.ActivityLog).containsAll(List.of("Chatter", "Used for 15m", "Block Craft", "Used for 40m")));
        assertEquals("1h", page(1, ReportDay.Yesterday).get(1));
        assertEquals("1h20", page(0, ReportDay.Yesterday).get(1));
        // A category of the summary row lists its apps.
        page(0, ReportDay.Yesterday);
        app.clickText("Games");
        assertTrue(app.texts(app.view(R.id.reporting_listView)).containsAll(List.of("Block Craft", "30m", "Puzzle Garden")));
    }
}
