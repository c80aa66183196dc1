/*
 * Turns the profiles JSON into ChildRules objects and puts them into the account's profile lists.
 * parseProfiles reads every array element through parseProfile, and only then touches the account.
 * A missing required field throws a JSONException before any list is changed, so the account keeps
 * its old profiles.
 */
package app.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.AccountType;
import app.apps.ActivityCategory;
import app.apps.ChildRules;
import app.text.DateTimeUtils;

/**
 * Reads GET /profiles: [{"id", "name", "birth_date"?, "gender"?, "webfilter_mode",
 * "ios_store_rating"?, "timezone"?, "account_type": "normal"|"shared"|"appkids", "dinnertime"?,
 * "tag"?, "message"?, "freetime"?}], dates as timestamps, tag the ActivityCategory ordinal.
 */
public class ProfileParser {

    /**
     * Replaces the account's profile lists with the parsed profiles.
     */
    public void parseProfiles(String json, Account account) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<ChildRules> profiles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            profiles.add(parseProfile(array.getJSONObject(i)));
        }
        // setProfileList gets the parsed list and setChildProfiles gets a separate copy. The two
        // existing lists are emptied and refilled, so all four hold the same profiles in array
        // order.
        account.setProfileList(profiles);
        account.setChildProfiles(new ArrayList<>(profiles));
        account.getAllProfiles().clear();
        account.getAllProfiles().addAll(profiles);
        account.getProfiles().clear();
        account.getProfiles().addAll(profiles);
    }

    private ChildRules parseProfile(JSONObject json) throws JSONException {
        ChildRules profile = new ChildRules();
        profile.setId(json.getString("id"));
        profile.setName(json.getString("name"));
        // isNull is true both for an absent key and for a JSON null, so the setter is skipped and
        // the field keeps its ChildRules default.
        if (!json.isNull("birth_date")) {
            profile.setBirthDate(json.getString("birth_date"));
        }
        if (!json.isNull("gender")) {
            profile.setGender(json.getString("gender"));
        }
        profile.setWebfilterMode(json.getString("webfilter_mode"));
        if (!json.isNull("ios_store_rating")) {
            profile.setStoreRating(json.getString("ios_store_rating"));
        }
        if (!json.isNull("timezone")) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, rather than
            // failing.
            profile.setTimezone(TimeZone.getTimeZone(json.getString("timezone")));
        }
        // Anything other than "shared" or "appkids", including "normal" or an unknown value,
        // becomes Normal.
        String accountType = json.getString("account_type");
        if (accountType.contentEquals("shared")) {
            profile.setAccountType(AccountType.Shared);
        } else if (accountType.contentEquals("appkids")) {
            profile.setAccountType(AccountType.AppKids);
        } else {
            profile.setAccountType(AccountType.Normal);
        }
        if (!json.isNull("dinnertime")) {
            profile.setDinnertimeEnd(DateTimeUtils.parseTimestamp(json.getString("dinnertime")));
        }
        // A missing tag gives 0, the first ActivityCategory. A tag outside the ordinals throws
        // ArrayIndexOutOfBoundsException, not JSONException.
        profile.setScheduleType(ActivityCategory.values()[json.optInt("tag", 0)]);
        if (!json.isNull("message")) {
            profile.setMessage(json.getString("message"));
        }
        if (!json.isNull("freetime")) {
            profile.setFreetimeEnd(DateTimeUtils.parseTimestamp(json.getString("freetime")));
        }
        return profile;
    }
}
