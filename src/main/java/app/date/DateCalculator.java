package app.date;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic on one point in time.
 */
public class DateCalculator {
    private final Calendar calendar = Calendar.getInstance();

    public DateCalculator(Date date) {
        calendar.setTime(date);
    }

    public static DateCalculator getInstance() {
        return new DateCalculator(new Date());
    }

    public DateCalculator getCurrentTime() {
        calendar.setTime(new Date());
        return this;
    }

    /**
     * Adds amount times unit milliseconds: add(seconds * 1000, 1) adds seconds.
     */
    public DateCalculator add(int amount, int unit) {
        calendar.setTimeInMillis(calendar.getTimeInMillis() + (long) amount * unit);
        return this;
    }

    /**
     * Midnight at the start of the day, in the device zone.
     */
    public Date getStartOfDay() {
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTime();
    }

    public Date toDate() {
        return calendar.getTime();
    }
}
