package app.parse;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.ChildRules;
import app.device.ChildProfile;

/**
 * Reads the phone numbers: [{"id", "number", "name", "blocked"}], id being the E.164 number
 * ("+33612345678"), number its display form and name "" when the contact has none.
 */
public class ContactLoader {
    private ContactsCallback listener;

    public interface ContactsCallback {
        void onLoaded(ChildRules profile);
    }

    public void setListener(ContactsCallback listener) {
        this.listener = listener;
    }

    /**
     * Parses on a background task like UsageLoader: each number becomes a contact of the profile,
     * then the sorted contacts are rebuilt. A JSONException keeps what was read so far; the listener
     * is called either way.
     */
    public void loadContacts(final String json, final ChildRules profile, final Account account) {
        BackgroundParse.run(account, () -> {
            try {
                JSONArray numbers = new JSONArray(json);
                for (int i = 0; i < numbers.length(); i++) {
                    JSONObject number = numbers.getJSONObject(i);
                    ChildProfile contact = new ChildProfile(number.getString("id"), number.getString("number"),
                            number.getString("name"), profile);
                    contact.setBlocked(number.getBoolean("blocked"));
                }
            } catch (JSONException e) {
                // The numbers read so far are kept.
            }
            profile.setSortedContacts(new TreeSet<>(profile.getContacts().values()));
        }, () -> listener.onLoaded(profile));
    }
}
