package app.usage;

import android.content.Context;

import com.garvivel.remote.parental.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.text.DateTimeUtils;

/**
 * The report periods: the seven days from Today back to DaysAgo6, then the two reporting filters
 * ThisWeek and ActivityLog, which stand for today where a single day is needed.
 */
public enum ReportDay {
    Today(0),
    Yesterday(1),
    DaysAgo2(2),
    DaysAgo3(3),
    DaysAgo4(4),
    DaysAgo5(5),
    DaysAgo6(6),
    ThisWeek(0),
    ActivityLog(0);

    private static final List<ReportDay> DAYS =
            Arrays.asList(Today, Yesterday, DaysAgo2, DaysAgo3, DaysAgo4, DaysAgo5, DaysAgo6);

    private final int daysAgo;

    ReportDay(int daysAgo) {
        this.daysAgo = daysAgo;
    }

    /**
     * The seven days, Today first.
     */
    public static List<ReportDay> getDays() {
        return DAYS;
    }

    /**
     * All periods, in the order of values().
     */
    public static List<ReportDay> asList() {
        return Arrays.asList(values());
    }

    /**
     * The day the date falls on, or null when it is not one of the last seven days.
     */
    public static ReportDay fromDate(Date date) {
        int days = DateTimeUtils.daysFromToday(date);
        return days >= 0 && days < DAYS.size() ? DAYS.get(days) : null;
    }

    /**
     * Weekday of this day, 0 = Sunday: the index into quotas, usage and averages.
     */
    public int getIndex() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * One day closer to today. Today and the filters stay as they are.
     */
    public ReportDay nextDay() {
        return DAYS.contains(this) && this != Today ? DAYS.get(daysAgo - 1) : this;
    }

    /**
     * One day further back. DaysAgo6 and the filters stay as they are.
     */
    public ReportDay previousDay() {
        return DAYS.contains(this) && this != DaysAgo6 ? DAYS.get(daysAgo + 1) : this;
    }

    /**
     * reporting_datefilter_array holds the labels of Today, Yesterday, ThisWeek and ActivityLog in
     * that order; the other days show their weekday name.
     */
    public String getLabel(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.reporting_datefilter_array);
        switch (this) {
            case Today:
                return labels[0];
            case Yesterday:
                return labels[1];
            case ThisWeek:
                return labels[2];
            case ActivityLog:
                return labels[3];
            default:
                return DateTimeUtils.formatWeekdayName(DateTimeUtils.daysAgoDate(daysAgo));
        }
    }
}
