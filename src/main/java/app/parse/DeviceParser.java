package app.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.ChildRules;
import app.device.Device;
import app.device.Session;

/**
 * Reads GET /profiles/{id}/devices: [{"id", "name", "type": "phone"|"tablet"|"computer",
 * "os", "license"}], license being the id of the device's licence.
 */
public class DeviceParser {

    /**
     * Links each device to its licence, both ways, and adds it to the profile, which keeps only
     * devices that have a licence.
     */
    public void parseDevices(JSONArray array, Account account, ChildRules profile) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Device device = new Device();
            device.setId(json.getString("id"));
            device.setLabel(json.getString("name"));
            device.setType(json.getString("type"));
            device.setOs(json.getString("os"));
            device.setProfile(profile);
            Session session = json.isNull("license") ? null : account.getDevices().get(json.getString("license"));
            if (session != null) {
                session.setDevice(device);
                device.setSession(session);
            }
            profile.addDevice(device);
        }
    }
}
