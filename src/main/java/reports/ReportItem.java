package reports;

import java.io.Serializable;
import java.util.Date;

import app.device.Named;

/**
 * One dated entry of a child's reports: an app session, a phone call or an SMS. The source is what
 * the entry is ranked under (the app or the contact), the duration is in seconds.
 */
public abstract class ReportItem implements Comparable<ReportItem>, Serializable {
    private final Date date;
    private final Named source;
    private final int duration;

    protected ReportItem(Date date, Named source, int duration) {
        this.date = date;
        this.source = source;
        this.duration = duration;
    }

    public Date getDate() {
        return date;
    }

    public Named getSource() {
        return source;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * What the rankings add up per source: whole minutes.
     */
    public int getMinutes() {
        return duration / 60;
    }

    /**
     * Newest first. Entries at the same time are told apart by kind, source name and duration, so
     * a sorted set keeps each of them.
     */
    @Override
    public int compareTo(ReportItem other) {
        int order = other.date.compareTo(date);
        if (order == 0) {
            order = getClass().getName().compareTo(other.getClass().getName());
        }
        if (order == 0) {
            order = nameOf(source).compareTo(nameOf(other.source));
        }
        if (order == 0) {
            order = Integer.compare(duration, other.duration);
        }
        return order;
    }

    private static String nameOf(Named named) {
        return named == null || named.getName() == null ? "" : named.getName();
    }
}
