package reports;

import java.util.Date;

import app.apps.ChildRules;
import app.device.App;
import app.text.DateTimeUtils;

/**
 * One session of an app.
 */
public class ReportingLogEntry extends ReportItem {
    private ChildRules owner;

    /**
     * A span of usage with no app, as the Windows session merging builds it.
     */
    public ReportingLogEntry(int seconds, Date start) {
        super(start, null, seconds);
    }

    /**
     * date is a server timestamp; owner is the profile the report was loaded for.
     */
    public ReportingLogEntry(int duration, String date, App app, ChildRules owner) {
        super(DateTimeUtils.parseTimestamp(date), app, duration);
        this.owner = owner;
    }

    public ChildRules getOwner() {
        return owner;
    }
}
