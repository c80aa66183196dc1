package app.device;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.apps.ChildRules;

/**
 * Ordered by display name, then nickname. Falls back to email when either display name is missing.
 */
public class ChildProfile implements Comparable<ChildProfile>, Serializable, Named {
    private String nickname;
    private String email;
    private String displayName;
    private boolean blocked;
    private ChildRules account;

    public ChildProfile() {

    }

    public ChildProfile(String email, String nickname, String display, ChildRules rules) {
        this.email = email;
        this.nickname = nickname;
        this.displayName = display;
        this.account = rules;
        // Registers this profile with the given rules, so rules must be non-null.
        rules.addContact(this);
    }

    @Override
    public int compareTo(ChildProfile other) {
        if (this.displayName == null || other.displayName == null) {
            // The email of this profile must be non-null on this path.
            return email.compareTo(other.getEmail());
        } else {
            if (this.displayName.compareTo(other.displayName) == 0) {
                // Nickname breaks ties between equal display names, so both nicknames must be
                // non-null.
                return this.nickname.compareTo(other.nickname);
            }
            return displayName.compareTo(other.displayName);
        }
    }

    public ChildRules getAccount() {
        return this.account;
    }

    @Override
    public String getName() {
        // Falls back to email when no display name is set.
        return displayName == null ? email : displayName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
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

    public void setNickname(String value) {
        nickname = value;
    }

    public void setEmail(String value) {
        email = value;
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
