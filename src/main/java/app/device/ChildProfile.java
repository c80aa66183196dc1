package app.device;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.apps.ChildRules;

/**
 * Ordered by display name, then number. Falls back to id when either display name is missing.
 */
public class ChildProfile implements Comparable<ChildProfile>, Serializable, Named {
    private String number;
    private String id;
    private String displayName;
    private boolean blocked;
    private ChildRules profile;

    public ChildProfile() {

    }

    public ChildProfile(String id, String number, String displayName, ChildRules profile) {
        this.id = id;
        this.number = number;
        this.displayName = displayName;
        this.profile = profile;
        // Registers this profile with the given rules, so rules must be non-null.
        profile.addContact(this);
    }

    @Override
    public int compareTo(ChildProfile other) {
        if (this.displayName == null || other.displayName == null) {
            // The id of this contact must be non-null on this path.
            return id.compareTo(other.getId());
        } else {
            if (this.displayName.compareTo(other.displayName) == 0) {
                // The number breaks ties between equal display names, so both numbers must be
                // non-null.
                return this.number.compareTo(other.number);
            }
            return displayName.compareTo(other.displayName);
        }
    }

    public ChildRules getProfile() {
        return this.profile;
    }

    @Override
    public String getName() {
        // Falls back to id when no display name is set.
        return displayName == null ? id : displayName;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean value) {
        blocked = value;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    public void setNumber(String value) {
        number = value;
    }

    public void setId(String value) {
        id = value;
    }


    /**
     * Only the blocked flag is serialized.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("blocked", blocked);
        } catch (JSONException e) {

        }
        return json;
    }
}
