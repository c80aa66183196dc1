/*
 * Stores account settings and launch bookkeeping in the private "appSettings" SharedPreferences
 * file. loadPreferences reads every field back with a default and counts the current launch by
 * adding one to the stored counters. It also flags an upgrade when the stored version code is
 * lower and chooses a device id. savePreferences writes the fields back along with the current
 * version code. The fields are package-private so that Account can read and change them directly.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Serializable, so these fields also survive Java serialization of an Account, unlike its
 * transient lists.
 */
public abstract class AccountPrefs implements Serializable {
    String login;
    String password;
    String softwareToken;
    String pushToken;
    String trackingId;
    String deviceId;
    boolean askPassword;
    boolean updatedVersion;
    Date lastClosingDate;
    Date firstLoginDate;
    Date firstSponsorshipAlertDate;
    boolean iosAppsAlertViewed;
    boolean lifeplanAppKidsAlertViewed;
    boolean lifeplanChildPictureAlertViewed;
    boolean userInvitedAFriend;
    boolean dismissedPrompt;
    boolean childIOSOnlyAlertViewed;
    int launchCountSinceLastUpdate = 0;
    /**
     * Starts at 6 and is overwritten on load only when the key exists, so a fresh install already
     * meets the promo alert's six-launch minimum.
     */
    int launchCountSinceLastSponsorshipAlert = 6;
    EnrollStep enrollStep = EnrollStep.None;

    int launchCount;

    public void loadPreferences(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        login = prefs.getString("login", null);
        password = prefs.getString("password", null);
        softwareToken = prefs.getString("softwareToken", null);
        pushToken = prefs.getString("pushToken", null);
        trackingId = prefs.getString("trackingId", null);
        String enrollStepName = prefs.getString("enrollStep", EnrollStep.None.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        enrollStep = EnrollStep.valueOf(enrollStepName);
        askPassword = prefs.getBoolean("askPassword", true);
        iosAppsAlertViewed = prefs.getBoolean("iosAppsAlertViewed", false);
        childIOSOnlyAlertViewed = prefs.getBoolean("childIOSOnlyAlertViewed", false);
        lifeplanAppKidsAlertViewed = prefs.getBoolean("lifeplanAppKidsAlertViewed", false);
        lifeplanChildPictureAlertViewed = prefs.getBoolean("lifeplanChildPictureAlertViewed", false);
        userInvitedAFriend = prefs.getBoolean("userInvitedAFriend", false);
        dismissedPrompt = prefs.getBoolean("dismissedPrompt", false);
        // A missing value gives epoch 0, so lastClosingDate is never null after loading.
        lastClosingDate = new Date(prefs.getLong("lastClosingDate", 0));
        Long timestamp = prefs.getLong("userFirstLoginDate", 0);
        // Zero means no first login was saved, and firstLoginDate stays as it was.
        if (timestamp != 0L) {
            firstLoginDate = new Date(timestamp);
        }
        Long sponsorshipTimestamp = prefs.getLong("userFirstSponsorshipAlertDate", 0);
        if (sponsorshipTimestamp != 0L) {
            firstSponsorshipAlertDate = new Date(sponsorshipTimestamp);
        } else if (timestamp != 0L) {
            firstSponsorshipAlertDate = new Date();
        }

        // Each load adds one, for example a stored 4 becomes 5 for this launch.
        launchCountSinceLastUpdate = prefs.getInt("launchCountSinceLastUpdate", 0) + 1;
        launchCount = prefs.getInt("launchCount", 0) + 1;
        // Without the key the field keeps its initial 6 instead of becoming 0 plus 1.
        if (prefs.contains("launchCountSinceLastSponsorshipAlert")) {
            launchCountSinceLastSponsorshipAlert = prefs.getInt("launchCountSinceLastSponsorshipAlert", 0) + 1;
        }
        updatedVersion = prefs.getBoolean("updatedVersion", false);
        // 152 is this build's version code
        int oldVersion = prefs.getInt("versionCode", 152);
        // A stored code below 152, for example 150, sets updatedVersion and resets the count since
        // update to 0, replacing the increment above. Without the key the default 152 means no
        // upgrade.
        if (152 > oldVersion) {
            updatedVersion = true;
            launchCountSinceLastUpdate = 0;
        }
        String serial = Build.SERIAL;
        // Falls back to a random id when the serial is null or "unknown", so two loads without a
        // saved id produce different values.
        if (serial == null || serial.contentEquals("unknown")) {
            serial = "rd-" + UUID.randomUUID().toString();
        }
        // A stored id always wins over the serial or random value.
        deviceId = prefs.getString("deviceId", serial);
    }

    public void savePreferences(Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit();
        editor.putString("login", login);
        editor.putString("password", password);
        editor.putString("softwareToken", softwareToken);
        editor.putString("deviceId", deviceId);
        editor.putString("trackingId", trackingId);
        editor.putString("enrollStep", enrollStep.name());
        // A null token is skipped, so the stored token is kept rather than removed.
        if (pushToken != null) {
            editor.putString("pushToken", pushToken);
        }
        editor.putBoolean("askPassword", askPassword);
        editor.putBoolean("dismissedPrompt", dismissedPrompt);
        editor.putBoolean("updatedVersion", updatedVersion);
        editor.putBoolean("iosAppsAlertViewed", iosAppsAlertViewed);
        editor.putBoolean("childIOSOnlyAlertViewed", childIOSOnlyAlertViewed);
        editor.putBoolean("lifeplanAppKidsAlertViewed", lifeplanAppKidsAlertViewed);
        editor.putBoolean("lifeplanChildPictureAlertViewed", lifeplanChildPictureAlertViewed);
        editor.putBoolean("userInvitedAFriend", userInvitedAFriend);
        editor.putInt("launchCountSinceLastUpdate", launchCountSinceLastUpdate);
        editor.putInt("launchCountSinceLastSponsorshipAlert", launchCountSinceLastSponsorshipAlert);
        editor.putInt("launchCount", launchCount);
        // Records the current code so that the next load sees no upgrade.
        editor.putInt("versionCode", 152);
        editor.putLong("lastClosingDate", lastClosingDate.getTime());
        if (firstLoginDate != null) {
            editor.putLong("userFirstLoginDate", firstLoginDate.getTime());
        }
        if (firstSponsorshipAlertDate != null) {
            editor.putLong("userFirstSponsorshipAlertDate", firstSponsorshipAlertDate.getTime());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
