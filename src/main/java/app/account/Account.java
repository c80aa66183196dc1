/*
 * Holds a parent account's live session on top of the stored fields it inherits from AccountPrefs.
 * That session covers tokens, pairing codes, plan state, notification switches and cached
 * child-profile lists and device sessions. Profile lookups, the visible-profile cache and the
 * deadline check all read allProfiles, which callers fill through getAllProfiles because it has no
 * setter. The alert and reminder checks combine the inherited launch counters and dates with
 * dismissal flags. checkAlertDue records the alert it picks in notificationKind for
 * getNotificationKind to return. reset cancels tracked tasks and drops session data while keeping
 * the login. The JSON builders return null if a JSONException occurs.
 */
package app.account;

import app.device.Session;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvivel.remote.parental.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.apps.ChildRules;
import app.remote.ApiClient;
import app.remote.SessionProvider;
import app.text.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state, alert rules and profile lists, built on the persisted fields of AccountPrefs. Lists,
 * devices and tasks are transient, so after deserialization they are null rather than empty. That
 * is why the list getters re-create them on demand.
 */
public class Account extends AccountPrefs implements SessionProvider {

    /**
     * Only an id; getPendingProfile resolves it against allProfiles on each call, so it yields
     * null until a profile with this id is in that list.
     */
    private String pendingProfileId;
    /**
     * Like pendingProfileId, resolved through allProfiles by getActiveProfile. hasActiveProfile
     * checks only that an id is set, not that it resolves.
     */
    private String activeProfileId;
    private String sessionToken;
    private String parentCode;
    private String pairingCode;

    /**
     * Read by noChildPictures for the picture reminder; it is separate from allProfiles.
     */
    private transient List<ChildRules> profileList = new ArrayList<>();

    private transient List<ChildRules> profiles = new ArrayList<>();

    private transient List<ChildRules> childProfiles = new ArrayList<>();

    /**
     * Source for findProfileById, hasUpcomingDeadline and the visible-profile cache, so all of
     * them see the same contents.
     */
    private transient List<ChildRules> allProfiles = new ArrayList<>();
    private transient List<ChildRules> visibleProfiles = new ArrayList<>();

    /**
     * TreeMap, so iteration follows the natural order of the string keys.
     */
    private transient TreeMap<String, Session> devices = new TreeMap<>();
    /**
     * Compared against 999 by isAppPending; other values have no meaning in this class.
     */
    private int appState;
    /**
     * Set by setPremiumExpiry and cleared by setPremium and reset; null means no end date for
     * isPremiumValid and zero for getDaysLeft.
     */
    private Date premiumExpiry;
    private boolean premium;
    private boolean kidsAccount;
    private String planType;
    private boolean collectStats;
    /**
     * All four switches start true for a new object; deserialization restores their saved values.
     */
    private boolean newAppAlert = true;
    private boolean requestAlert = true;
    private boolean requestNotice = true;
    private boolean newAppNotice = true;

    /**
     * The three thresholds are compared for equality with launch counters in checkAlertDue, so
     * each one matches exactly one launch, not every launch after it.
     */
    private int alertLaunch1;
    private int alertLaunch2;
    private int alertLaunch3;
    private int launchTarget;
    /**
     * Written only by checkAlertDue, markDismissedPrompt and reset; null means no alert is chosen.
     */
    private String notificationKind;

    private boolean childLinked;
    private boolean cloudSync;
    private boolean dismissedAlert;
    private boolean pushRegistered;
    private boolean statusChanged;

    /**
     * Kept only so that cancelTasks can stop it; trackTask replaces any earlier reference without
     * cancelling it.
     */
    private transient AsyncTask<Void, Void, ApiClient.ApiResponse> syncTask;
    private transient AsyncTask<Void, Void, Void> statsTask;

    public String getParentCode() {
        return parentCode;
    }

    public void setProfileList(List<ChildRules> profileList) {
        this.profileList = profileList;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    /**
     * Once set, checkAlertDue returns false on every call and the 13-day branch of
     * needsSponsorshipReminder is blocked; nothing in this class sets it back to false.
     */
    public void dismissAlert() {
        dismissedAlert = true;
    }

    public String getPassword() {
        return password;
    }

    public Account setNewAppAlert(boolean v) {
        newAppAlert = v;
        return this;
    }

    public String getPushToken() {
        return pushToken;
    }

    public Account setNewAppNotice(boolean v) {
        newAppNotice = v;
        return this;
    }

    /**
     * Uses requestAlert and newAppNotice under these keys, while toStatsJson sends requestNotice
     * and newAppAlert under the same keys.
     */
    public String toNotificationJson() {
        JSONObject request = new JSONObject();
        try {
            request.put("notify_request", requestAlert);
            request.put("notify_new_app", newAppNotice);
        } catch (JSONException e) {
            return null;
        }
        return request.toString();
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public String toCredentialsJson() {
        JSONObject request = new JSONObject();
        try {
            request.put("email", login);
            request.put("password", password);
        } catch (JSONException e) {
            return null;
        }
        return request.toString();
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public List<ChildRules> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    public Account setCloudSync(boolean v) {
        cloudSync = v;
        return this;
    }

    /**
     * The locale joins the default language and country with an underscore, for example "en" and
     * "US" give "en_US". push_id is added only for a non-null token, and pushRegistered becomes
     * true as soon as the JSON is built, whether or not it is ever sent.
     */
    public String toLoginJson() {
        JSONObject request = new JSONObject();
        try {
            request.put("email", login);
            request.put("password", password);
            String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            request.put("locale", locale);
            request.put("product", "com.garvivel.remote.parental");
            if (pushToken != null) {
                request.put("push_id", pushToken);
                pushRegistered = true;
            }
            request.put("device_id", deviceId);
        } catch (JSONException e) {
            return null;
        }
        return request.toString();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setAskPassword(boolean v) {
        askPassword = v;
    }

    public int getLaunchTarget() {
        return launchTarget;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isPremium() {
        return premium;
    }

    public Account setChildLinked(boolean v) {
        childLinked = v;
        return this;
    }

    public boolean isAppPending() {
        // 999 is the pending app state code
        return appState == 999;
    }

    public Account setRequestNotice(boolean v) {
        requestNotice = v;
        return this;
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launchable
     * activity. Otherwise the intent must still resolve to at least one activity under
     * MATCH_DEFAULT_ONLY.
     */
    public boolean hasKidsApp(Context c) {
        PackageManager pm = c.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(c.getString(R.string.kids_package_id));
        if (i == null) {
            return false;
        }
        List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public Account setRequestAlert(boolean v) {
        requestAlert = v;
        return this;
    }

    public boolean isChildIosOnlyAlertViewed() {
        return childIOSOnlyAlertViewed;
    }

    public Account setCollectStats(boolean v) {
        collectStats = v;
        return this;
    }

    public boolean hasActiveProfile() {
        return activeProfileId != null;
    }

    public void setSoftwareToken(String token) {
        softwareToken = token;
    }
    
    public void setPremiumExpiry(String dateStr) {
        premiumExpiry = DateTimeUtils.parseTimestamp(dateStr);
    }

    public boolean isKidsAccount() {
        return kidsAccount;
    }

    public Account setTrackingId(String v) {
        trackingId = v;
        return this;
    }
    
    public void setLaunchTarget(int newCount) {
        launchTarget = newCount;
    }

    /**
     * True when any profile has a dinnertime end later than now. A null list, or profiles without
     * one, give false.
     */
    public boolean hasUpcomingDeadline() {
        if (allProfiles == null) {
            return false;
        }
        for (ChildRules profile : allProfiles) {
            if (profile.getDinnertimeEnd() != null && profile.getDinnertimeEnd().after(new Date())) {
                return true;
            }
        }
        return false;
    }

    /**
     * May fill the visible-profile cache as a side effect (see getVisibleProfiles).
     */
    public boolean hasVisibleProfiles() {
        return !getVisibleProfiles().isEmpty();
    }

    public void setAlertLaunch1(int newCount) {
        alertLaunch1 = newCount;
    }

    public boolean isIosAppsAlertViewed() {
        return iosAppsAlertViewed;
    }

    public void markFirstLogin() {
        firstLoginDate = new Date();
    }

    public boolean isNewAppAlert() {
        return newAppAlert;
    }

    public void markInvited() {
        userInvitedAFriend = true;
    }

    public boolean isNewAppNotice() {
        return newAppNotice;
    }

    public void setAlertLaunch2(int newCount) {
        alertLaunch2 = newCount;
    }

    public boolean isCloudSync() {
        return cloudSync;
    }

    public boolean isAskPassword() {
        return askPassword;
    }

    public void setAlertLaunch3(int newCount) {
        alertLaunch3 = newCount;
    }

    public boolean isPushRegistered() {
        return pushRegistered;
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, with updatedVersion
     * false, launchCount 5 and alertLaunch1 5, the kind is "n1" even if the third rule would also
     * match. The third rule applies only after markDismissedPrompt and uses the counter that fits
     * updatedVersion.
     */
    public boolean checkAlertDue() {
        // A dismissed alert also clears any earlier kind, so getNotificationKind returns null
        // afterwards.
        if (dismissedAlert) {
            notificationKind = null;
            return false;
        }
        // Before an upgrade the total launch count is compared. After an upgrade the count since
        // the upgrade is used, which loadPreferences resets to 0 when the stored version code is
        // lower.
        if (!updatedVersion && (launchCount == alertLaunch1)) {
            notificationKind = "n1";
            return true;
        }
        if (updatedVersion && (launchCountSinceLastUpdate == alertLaunch2)) {
            notificationKind = "n2";
            return true;
        }

        if (dismissedPrompt && ((!updatedVersion && (launchCount == alertLaunch3)) ||
                updatedVersion && (launchCountSinceLastUpdate == alertLaunch3))) {
            notificationKind = "n3";
            return true;
        } 
        return false;
    }

    public boolean isChildLinked() {
        return childLinked;
    }

    /**
     * Needs a first login more than 10 days ago, the picture alert not yet viewed, and no child
     * with a picture in the profile list. An empty list counts as none.
     */
    public boolean needsFirstLoginReminder() {
        return firstLoginDate != null
                && firstLoginDate.before(DateTimeUtils.daysAgoDate(10)) && !lifeplanChildPictureAlertViewed && noChildPictures();
    }

    public boolean isRequestNotice() {
        return requestNotice;
    }

    /**
     * The app-name string resource decides the rule. For the one name matched here, the reminder
     * is due 13 days after the first login unless the alert was dismissed. Every other name defers
     * to checkAlertDue, which also updates notificationKind.
     */
    public boolean needsSponsorshipReminder(Context c) {
        if (!c.getString(R.string.app_name).contentEquals("Guardian Hub")) {
            return checkAlertDue();
        } else {
            return firstLoginDate != null
                    && firstLoginDate.before(DateTimeUtils.daysAgoDate(13)) && !dismissedAlert;
        }
    }

    @Override
    public String getBaseUrl(Context c) {
        return c.getString(R.string.server_url);
    }

    public boolean isRequestAlert() {
        return requestAlert;
    }

    /**
     * All four tests must hold, and only for the one matched app name. Example: first login 9 days
     * ago, first sponsorship alert 30 days ago, no invite and 6 launches since the last alert
     * gives true. With 5 launches, or a first alert 91 days ago, it gives false.
     */
    public boolean needsPromoAlert(Context c) {
        if (!c.getString(R.string.app_name).contentEquals("Guardian Hub")) {
            return false;
        } else {
            boolean firstLoginOk = firstLoginDate != null
                    && firstLoginDate.before(DateTimeUtils.daysAgoDate(8));
            boolean withinWindow = firstSponsorshipAlertDate != null
                    && (firstSponsorshipAlertDate.after(DateTimeUtils.daysAgoDate(90)));
            boolean userNotInvited = !userInvitedAFriend;
            boolean minimumSessionsSeen = launchCountSinceLastSponsorshipAlert >= 6;
            return firstLoginOk && withinWindow && userNotInvited && minimumSessionsSeen;
        }
    }

    @Override
    public String getAuthToken() {
        return sessionToken;
    }

    public boolean isPremiumActive() {
        if (!TextUtils.isEmpty(planType)) {
            if (planType.contentEquals("premium")) {
                return premiumExpiry != null && premiumExpiry.before(new Date());
            }
        }
        return false;
    }

    /**
     * Only the first call records a date, so the 90-day window in needsPromoAlert is counted from
     * the first sponsorship alert.
     */
    public void markFirstSponsorship() {
        if (firstSponsorshipAlertDate == null) {
            firstSponsorshipAlertDate = new Date();
        }
    }

    @Override
    public String getSoftwareToken() {
        return softwareToken;
    }

    /**
     * A null expiry counts as valid, which is the state right after setPremium(true) clears it.
     */
    public boolean isPremiumValid() {
        if (!TextUtils.isEmpty(planType)) {
            if (planType.contentEquals("premium")) {
                return premiumExpiry == null || premiumExpiry.after(new Date());
            }
        }
        return false;
    }

    /**
     * All three counters move together; resetLaunchCountSinceSponsorship zeroes only the last one.
     */
    public void incrementLaunchCounts() {
        launchCount++;
        launchCountSinceLastUpdate++;
        launchCountSinceLastSponsorshipAlert++;
    }

    @Override
    public String getNotificationKind() {
        return notificationKind;
    }

    /**
     * Only a "trial" plan can be expired, and only once a non-null expiry has passed. A trial
     * without an expiry never counts as expired.
     */
    public boolean isTrialExpired() {
        if (TextUtils.isEmpty(planType)) {
            return false;
        } else if (!planType.contentEquals("premium")) {
            if (planType.contentEquals("trial")) {
                return premiumExpiry != null
                        && premiumExpiry.before(new Date());
            }
        }
        return false;
    }

    public boolean needsRefresh() {
        // more than 30 seconds since the app was closed
        return isAskPassword() && getLastClosingDate().getTime() + 30000 < new Date().getTime();
    }

    @Override
    public void trackTask(AsyncTask<Void, Void, ApiClient.ApiResponse> task) {
        syncTask = task;
    }

    /**
     * After this, needsPromoAlert needs six more counted launches before it can return true again.
     */
    public void resetLaunchCountSinceSponsorship() {
        launchCountSinceLastSponsorshipAlert = 0;
    }

    /**
     * Assigns new collections instead of clearing the old ones, so lists that callers already hold
     * keep their contents.
     */
    public void clearLists() {
        profileList = new ArrayList<>();
        profiles = new ArrayList<>();
        childProfiles = new ArrayList<>();
        allProfiles = new ArrayList<>();
        visibleProfiles = new ArrayList<>();
        devices = new TreeMap<>();
    }

    public void cancelTasks() {
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (statsTask != null) {
            statsTask.cancel(true);
            statsTask = null;
        }
    }

    public boolean isCollectStats() {
        return collectStats;
    }

    /**
     * DAYS.convert truncates, and adding one counts a started day as a full day. For example, 36
     * hours left converts to 1 and returns 2, and 1 ms left returns 1. A null or past expiry
     * returns 0.
     */
    public int getDaysLeft() {
        if (premiumExpiry == null) {
            return 0;
        }
        long diff = premiumExpiry.getTime() - new Date().getTime();
        if (diff <= 0) {
            return 0;
        }
        return (int) (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1);
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    /**
     * A "trial" plan that has not expired.
     */
    public boolean isOnTrial() {
        return !TextUtils.isEmpty(planType) && planType.contentEquals("trial") && !isTrialExpired();
    }

    public String getTrialRemainingText() {
        return String.valueOf(getDaysLeft());
    }

    /**
     * Set by setPremium, so the drawer refreshes the plan it shows.
     */
    public boolean hasStatusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(boolean v) {
        statusChanged = v;
    }

    /**
     * Tasks are cancelled before the tokens and lists they might use are cleared. With newAccount
     * true the password and askPassword are kept. Login, device id and the launch bookkeeping are
     * never touched here.
     */
    public void reset(boolean newAccount) {
        cancelTasks();
        premiumExpiry = null;
        softwareToken = null;
        sessionToken = null;
        clearLists();
        if (!newAccount) {
            password = null;
            askPassword = true;
        }
        parentCode = null;
        pairingCode = null;
        notificationKind = null;
    }

    public void setChildProfiles(List<ChildRules> value) {
        childProfiles = value;
    }


    public String toStatsJson() {
        JSONObject request = new JSONObject();
        try {
            request.put("collect_stats", collectStats);
            request.put("notify_request", requestNotice);
            request.put("notify_new_app", newAppAlert);
        } catch (JSONException e) {
            return null;
        }
        return request.toString();
    }

    public void setLastClosingDate(Date closingDate) {
        lastClosingDate = closingDate;
    }

    public List<ChildRules> getChildProfiles() {
        if (childProfiles == null) {
            childProfiles = new ArrayList<>();
        }
        return childProfiles;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Date getLastClosingDate() {
        return lastClosingDate;
    }

    public void setAppState(int newAppState) {
        appState = newAppState;
    }

    public int getAppState() {
        return appState;
    }

    /**
     * Any call clears the expiry and flags a status change. true also forces planType to
     * "premium", while false leaves planType as it was.
     */
    public Account setPremium(boolean v) {
        premium = v;
        statusChanged = true;
        premiumExpiry = null;
        if (v) {
            planType = "premium";
        }
        return this;
    }

    /**
     * Matches profileId against each profile's id exactly, and the first match wins. An
     * empty id or a null list gives null.
     */
    public ChildRules findProfileById(String profileId) {
        if (!TextUtils.isEmpty(profileId) && allProfiles != null) {
            for (ChildRules profile : allProfiles) {
                if (profileId.equals(profile.getId())) {
                    return profile;
                }
            }
        }
        return null;
    }

    public Account markChildIosOnlyAlertViewed() {
        childIOSOnlyAlertViewed = true;
        return this;
    }

    /**
     * Null when no id is set or when allProfiles holds no profile with that id.
     */
    public ChildRules getPendingProfile() {
        if (pendingProfileId == null) {
            return null;
        }
        return findProfileById(pendingProfileId);
    }

    public Account setPendingProfileId(String v) {
        pendingProfileId = v;
        return this;
    }

    /**
     * Null when no id is set or when the id is not found in allProfiles.
     */
    public ChildRules getActiveProfile() {
        if (activeProfileId == null) {
            return null;
        }
        return findProfileById(getActiveProfileId());
    }

    public void markLifeplanPictureAlertViewed() {
        lifeplanChildPictureAlertViewed = true;
    }

    public void clearActiveProfileId() {
        activeProfileId = null;
    }

    public List<ChildRules> getAllProfiles() {
        if (allProfiles == null) {
            allProfiles = new ArrayList<>();
        }
        return allProfiles;
    }

    public void setActiveProfileId(String v) {
        activeProfileId = v;
    }

    /**
     * Built once and then reused. It fills only while empty, taking profiles whose allComputers() is
     * false. If none qualify, it rescans on every call. Only clearLists forces a rebuild.
     */
    public List<ChildRules> getVisibleProfiles() {
        if (visibleProfiles == null) {
            visibleProfiles = new ArrayList<>();
        }
        if (visibleProfiles.size() == 0) {
            for (ChildRules profile : getAllProfiles()) {
                if (!profile.allComputers()) {
                    // Skips a profile already in the list, so a profile listed twice in allProfiles appears
                    // once.
                    if (!visibleProfiles.contains(profile)) {
                        visibleProfiles.add(profile);
                    }
                }
            }
        }
        return visibleProfiles;
    }

    public void setStatsTask(AsyncTask<Void, Void, Void> task) {
        statsTask = task;
    }

    public String getRawPassword() {
        return password;
    }

    private String getActiveProfileId() {
        return activeProfileId;
    }

    /**
     * Scans profileList, not allProfiles, so a picture on a profile that is only in allProfiles
     * does not count.
     */
    private boolean noChildPictures() {
        for (ChildRules profile : getProfileList()) {
            if (profile.hasPicture()) {
                return false;
            }
        }
        return true;
    }

    public Account setKidsAccount(boolean v) {
        kidsAccount = v;
        return this;
    }

    public EnrollStep getEnrollStep() {
        return enrollStep;
    }

    /**
     * Setting dismissedPrompt turns on the third rule in checkAlertDue.
     */
    public void markDismissedPrompt() {
        notificationKind = null;
        dismissedPrompt = true;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setEnrollStep(EnrollStep step) {
        enrollStep = step;
    }

    public Account markIosAppsAlertViewed() {
        iosAppsAlertViewed = true;
        return this;
    }

    /**
     * Returns the live map, so changes made by callers are stored directly.
     */
    public TreeMap<String, Session> getDevices() {
        if (devices == null) {
            devices = new TreeMap<>();
        }
        return devices;
    }

    public void setDevices(TreeMap<String, Session> value) {
        devices = value;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String value) {
        login = value;
    }

    /**
     * Returns the live list that setProfileList replaced or that was recreated after
     * deserialization.
     */
    public List<ChildRules> getProfileList() {
        if (profileList == null) {
            profileList = new ArrayList<>();
        }
        return profileList;
    }
}
