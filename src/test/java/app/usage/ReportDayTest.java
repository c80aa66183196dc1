/*
 * Checks ReportDay against the calendar and checks that moving between days stops at the ends. The
 * entries of getDays() are walked back one day at a time from today.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportDayTest {

    @Test
    public void theSevenDaysCountBackFromTodayWithTheirWeekdays() {
        Calendar date = Calendar.getInstance();
        for (ReportDay day : ReportDay.getDays()) {
            assertSame(day, ReportDay.fromDate(date.getTime()));
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so a Wednesday (4) must carry
            // index 3.
            assertEquals(date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, day.getIndex());
            date.add(Calendar.DAY_OF_MONTH, -1);
        }
        // After the loop the date is one day before the oldest entry, and no entry maps to it.
        assertNull(ReportDay.fromDate(date.getTime()));
        assertEquals(ReportDay.Today.getIndex(), ReportDay.ThisWeek.getIndex());
    }

    @Test
    public void nextAndPreviousDayStopAtTheEnds() {
        assertSame(ReportDay.Today, ReportDay.Yesterday.nextDay());
        assertSame(ReportDay.Today, ReportDay.Today.nextDay());
        assertSame(ReportDay.DaysAgo3, ReportDay.DaysAgo2.previousDay());
        assertSame(ReportDay.DaysAgo6, ReportDay.DaysAgo6.previousDay());
        // The entries outside the day list return themselves in both directions.
        assertSame(ReportDay.ThisWeek, ReportDay.ThisWeek.nextDay());
        assertSame(ReportDay.ActivityLog, ReportDay.ActivityLog.previousDay());
    }
}
