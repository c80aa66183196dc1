package app.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.AppUsageRanking;
import app.apps.ChildRules;
import app.device.ChildProfile;
import app.text.DateTimeUtils;
import app.usage.ReportDay;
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
            Map<String, ChildProfile> unknown = new HashMap<>();
            try {
                JSONArray reports = new JSONArray(json);
                for (int i = 0; i < reports.length(); i++) {
                    JSONObject report = reports.getJSONObject(i);
                    Date date = DateTimeUtils.parseTimestamp(report.getString("date"));
                    ReportDay day = ReportDay.fromDate(date);
                    if (day == null || (!full && (day == ReportDay.Today || day == ReportDay.Yesterday))) {
                        continue;
                    }
                    CallLogEntry item = new CallLogEntry(ReportLoader.contact(profile, report.getString("number"), unknown),
                            date, report.getInt("duration"), report.getBoolean("incoming"));
                    profile.addUnlockEvent(item);
                    profile.addEvent(item);
                }
            } catch (JSONException e) {
                // The calls read so far are kept.
            }
            profile.setDailyUsage(new AppUsageRanking(new ArrayList<ReportItem>(profile.getUnlockEvents())));
        }, () -> listener.onLoaded(profile));
    }
}
