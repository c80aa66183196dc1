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
import reports.CallReport;
import reports.ReportItem;

/**
 * Reads the SMS report: [{"number", "date", "incoming"}], number being the E.164 id of a phone
 * number of the profile.
 */
public class ReportLoader {
    private ReportListener listener;

    public interface ReportListener {
        void onLoaded(ChildRules profile);
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    /**
     * Parses on a background task like UsageLoader, with the same full rule: without full, Today
     * and Yesterday entries are skipped. Each SMS is filed with its contact, then the SMS ranking
     * is rebuilt. A JSONException keeps what was read so far; the listener is called either way.
     */
    public void loadReports(final String json, final ChildRules profile, final boolean full, final Account account) {
        BackgroundParse.run(account, () -> {
            readReports(json, profile, full, (contact, date, report) -> {
                CallReport item = new CallReport(contact, date, report.getBoolean("incoming"));
                profile.addSmsEntry(item);
                return item;
            });
            profile.setSmsRanking(new AppUsageRanking(new ArrayList<ReportItem>(profile.getSmsEntries())));
        }, () -> listener.onLoaded(profile));
    }

    /**
     * Makes one report item of an entry and files it in the profile's own list for its kind.
     */
    interface ItemFiler {
        ReportItem file(ChildProfile contact, Date date, JSONObject report) throws JSONException;
    }

    /**
     * Files each entry of a report with its contact and day, with UsageLoader's full rule:
     * without full, Today and Yesterday entries are skipped, as are entries outside the seven
     * days. A JSONException keeps what was read so far.
     */
    static void readReports(String json, ChildRules profile, boolean full, ItemFiler filer) {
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
                profile.addEvent(filer.file(contact(profile, report.getString("number"), unknown), date, report));
            }
        } catch (JSONException e) {
            // The entries read so far are kept.
        }
    }

    /**
     * The profile's contact for the number, else one contact per unknown number, named by the number.
     */
    static ChildProfile contact(ChildRules profile, String number, Map<String, ChildProfile> unknown) {
        ChildProfile contact = profile.findContact(number);
        if (contact == null) {
            contact = unknown.get(number);
            if (contact == null) {
                contact = new ChildProfile();
                contact.setId(number);
                contact.setNumber(number);
                unknown.put(number, contact);
            }
        }
        return contact;
    }
}
