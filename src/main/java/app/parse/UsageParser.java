package app.parse;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.apps.ChildRules;
import app.device.App;
import app.device.Grouping;

/**
 * Reads the app stats: GET answers {"<app or category id>": {"usage": [7], "average": [7],
 * "reference": "gender"|"age"|"none"}}, POST answers [{"id", "usage", "average", "reference"}].
 * usage and average are seconds per weekday, index 0 = Sunday.
 */
public class UsageParser {

    /**
     * Applies the stats of every known app or category of the profile and collects the ones over
     * their limit into the profile's over-limit apps.
     */
    public void applyUsageAll(JSONObject stats, ChildRules profile) throws JSONException {
        profile.getOverLimitApps().clear();
        Iterator<String> ids = stats.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            App app = profile.findApp(id);
            if (app != null) {
                apply(stats.getJSONObject(id), app);
            }
        }
    }

    /**
     * Applies the first element to the app.
     */
    public void applyUsageFirst(JSONArray stats, App app) throws JSONException {
        apply(stats.getJSONObject(0), app);
    }

    private void apply(JSONObject json, App app) throws JSONException {
        JSONArray usage = json.getJSONArray("usage");
        JSONArray average = json.getJSONArray("average");
        for (int i = 0; i < 7; i++) {
            app.getUsage()[i] = usage.getInt(i);
            app.getAverages()[i] = average.getInt(i);
        }
        String reference = json.getString("reference");
        if (reference.contentEquals("gender")) {
            app.setMode(Grouping.GENDER);
        } else if (reference.contentEquals("age")) {
            app.setMode(Grouping.AGE);
        } else {
            app.setMode(Grouping.NONE);
        }
        app.recalculate();
        app.accumulateUsage();
        if (app.isTrackable() && app.isOverLimit() && !app.getOwner().getOverLimitApps().contains(app)) {
            app.getOwner().getOverLimitApps().add(app);
        }
    }
}
