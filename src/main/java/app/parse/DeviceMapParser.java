/*
 * Builds a map of Session objects from a JSON array of licence records, keyed by each record's id,
 * reading the two optional dates only when they are present and non-null.
 */
package app.parse;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.Session;
import app.text.DateTimeUtils;

/**
 * Reads GET /licenses: [{"id", "role", "activation_date"?, "last_seen_date"?}], dates as
 * timestamps.
 */
public class DeviceMapParser {

    /**
     * The licences keyed by id.
     */
    public TreeMap<String, Session> parseDeviceMap(JSONArray array) throws JSONException {
        // A TreeMap keeps the sessions ordered by id.
        TreeMap<String, Session> sessions = new TreeMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Session session = new Session();
            session.setKey(json.getString("id"));
            session.setRole(json.getString("role"));
            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // start unset instead of throwing.
            if (!json.isNull("activation_date")) {
                session.setStart(DateTimeUtils.parseTimestamp(json.getString("activation_date")));
            }
            if (!json.isNull("last_seen_date")) {
                session.setEnd(DateTimeUtils.parseTimestamp(json.getString("last_seen_date")));
            }
            // If two records share an id, the later one replaces the earlier.
            sessions.put(session.getKey(), session);
        }
        return sessions;
    }
}
