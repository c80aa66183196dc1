package app.usage;

import java.util.Comparator;

import app.device.App;

/**
 * Orders apps by their usage on one period, most used first, then by name.
 */
public class DayComparator implements Comparator<App> {
    private final ReportDay day;

    public DayComparator(ReportDay day) {
        this.day = day;
    }

    @Override
    public int compare(App app, App other) {
        int byUsage = Integer.compare(other.getUsageOn(day), app.getUsageOn(day));
        return byUsage != 0 ? byUsage : app.compareTo(other);
    }
}
