package app.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.ChildRules;
import app.device.App;
import app.event.AppEvent;
import app.event.EventMessage;
import app.text.DateTimeUtils;

/**
 * Reads the time requests: [{"id", "application", "date", "status": "pending"|"accepted"|"denied",
 * "duration", "messages": [{"text", "from": "child"|"parent", "date"}]}], one such object for a
 * single request; application is an app id of the profile, duration in minutes.
 */
public class EventLoader {
    private EventsCallback listener;

    public interface EventsCallback {
        void onLoaded(ChildRules profile);
    }

    public void setListener(EventsCallback listener) {
        this.listener = listener;
    }

    /**
     * Parses on a background task like UsageLoader, adds the requests to the profile and sets its
     * pending count. A JSONException keeps what was read so far; the listener is called either way.
     */
    public void loadEvents(final String json, final ChildRules profile, final Account account) {
        BackgroundParse.run(account, () -> {
            try {
                JSONArray events = new JSONArray(json);
                for (int i = 0; i < events.length(); i++) {
                    parseEvent(events.getJSONObject(i), profile);
                }
            } catch (JSONException e) {
                // The requests read so far are kept.
            }
            int pending = 0;
            for (AppEvent event : profile.getRequests()) {
                if (event.getState() == 0) {
                    pending++;
                }
            }
            profile.setPendingRequests(pending);
        }, () -> listener.onLoaded(profile));
    }

    /**
     * Adds one request to the profile. A request for an app the profile does not know is skipped
     * and null is returned.
     */
    public AppEvent parseEvent(JSONObject json, ChildRules profile) throws JSONException {
        App app = profile.findApp(json.getString("application"));
        if (app == null) {
            return null;
        }
        String status = json.getString("status");
        int state = status.contentEquals("accepted") ? 1 : status.contentEquals("denied") ? -1 : 0;
        AppEvent event = new AppEvent(json.getString("id"), app, DateTimeUtils.parseTimestamp(json.getString("date")),
                state, json.getInt("duration"), profile);
        JSONArray messages = json.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            new EventMessage(message.getString("text"), message.getString("from").contentEquals("child"),
                    DateTimeUtils.parseTimestamp(message.getString("date")), event);
        }
        profile.addRequest(event);
        return event;
    }
}
