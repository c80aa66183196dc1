package app.parse;

import java.util.ArrayList;

import app.account.Account;
import app.apps.AppUsageRanking;
import app.apps.ChildRules;
import reports.CallLogEntry;
import reports.ReportItem;

/**
 * Reads the phone-call report: [{"number", "date", "duration", "incoming"}], number being the
 * E.164 id of a phone number of the profile, duration in seconds.
 */
public class DurationReportLoader {
    private ReportListener listener;

    public interface ReportListener {
        void onLoaded(ChildRules profile);
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    /**
     * Parses on a background task like UsageLoader, with the same full rule: without full, Today
     * and Yesterday entries are skipped. Each call is filed with its contact, then the call
     * ranking is rebuilt. A JSONException keeps what was read so far; the listener is called
     * either way.
     */
    public void loadDurationReports(final String json, final ChildRules profile, final boolean full, final Account account) {
        BackgroundParse.run(account, () -> {
            ReportLoader.readReports(json, profile, full, (contact, date, report) -> {
                CallLogEntry item = new CallLogEntry(contact, date, report.getInt("duration"), report.getBoolean("incoming"));
                profile.addCallEntry(item);
                return item;
            });
            profile.setCallRanking(new AppUsageRanking(new ArrayList<ReportItem>(profile.getCallEntries())));
        }, () -> listener.onLoaded(profile));
    }
}
