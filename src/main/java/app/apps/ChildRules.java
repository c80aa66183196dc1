/*
 * Gathers a profile's devices, apps and categories per platform, service apps, contacts, loading
 * flags and dates. Categories are registered by addCategory in two maps, and buildUsageIndex turns
 * them into per-platform, per-period app lists sorted for display; getUsageEntries and getMaxUsage
 * read that index, the latter memoising maxima until the next rebuild, so the index must be
 * rebuilt after categories change. Each added device updates the iOS flag and the last-seen date
 * that getEffectiveDate chooses from. Counting helpers over categories, apps and contacts decide
 * which coaching title is built.
 */
package app.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import app.device.App;
import app.device.AppCategory;
import app.device.CategoryApp;
import app.device.Device;
import app.device.Platform;
import app.device.ChildProfile;
import app.family.header.FontCache;
import app.usage.DayComparator;
import app.usage.ReportDay;
import app.text.DateTimeUtils;
import app.text.TextHighlighter;
import com.garvivel.remote.parental.R;

public class ChildRules extends UsageStats {
    /**
     * Filled by addDevice with devices that have a session; getDeviceList returns this list
     * itself.
     */
    private           List<Device>                  devices = new ArrayList<Device>();
    /**
     * Dinner until setScheduleType changes it.
     */
    private           ActivityCategory              scheduleType = ActivityCategory.Dinner;
    private           String                        message;
    /**
     * onlyIosDevices starts true and is only ever cleared, never reset. isIosOnly also requires at
     * least one device.
     */
    private           boolean                       onlyIosDevices = true, observerMode = false, finished = false;
    private           Date                          dinnertimeEnd, freetimeEnd, lastReportDate, lastDeviceSeenDate;
    /**
     * Keyed by package name; findPhoneApp and findSmsApp scan its values by platform.
     */
    private           HashMap<String, CategoryApp>  serviceApps;
    /**
     * countBlockedItems casts every value to CategoryApp, so any other App type here makes it
     * throw ClassCastException.
     */
    private           HashMap<String, App>          apps;
    /**
     * All four flags start true and change only through their setters.
     */
    private           Boolean                       appsLoading = true, contactsLoading = true, reportsSyncing = true, requestsLoading = true;

    private           List<App>                     pendingApps;
    /**
     * The single-type import of app.device.ChildProfile takes precedence over the same-named class
     * in this package, so these lists and the contact maps hold that type.
     */
    private           List<ChildProfile>            newlyBlocked, newlyUnblocked;
    private           HashMap<String, ChildProfile> contacts;
    /**
     * Starts as an empty TreeSet and is replaced wholesale by setSortedContacts.
     */
    private           SortedSet<ChildProfile>       sortedContacts;

    /**
     * Its keys are set only by buildUsageIndex: platform to period to that platform's apps across
     * all categories, sorted by DayComparator.
     */
    private HashMap<Platform, HashMap<ReportDay, List<CategoryApp>>> appsByPlatform;
    /**
     * Memo for getMaxUsage; cleared on every index rebuild so maxima never outlive the lists they
     * came from.
     */
    private HashMap<Platform, HashMap<ReportDay, Integer>> maxUsageCache;
    /**
     * Read by getMaxRuleMinutes and getMaxCategoryUsage and exposed by its getter; addCategory
     * does not fill it.
     */
    private HashMap<Platform, List<AppCategory>> categoriesByPlatform;
    /**
     * Platform to category key to category, kept by addCategory for findCategory.
     */
    private Map<Platform, Map<String, AppCategory>> categoriesByKey;
    /**
     * Keyed by package name, or platform-key for categories without one; buildUsageIndex and
     * countBlockedItems read values as AppCategory.
     */
    private HashMap<String, App> categories;

    /**
     * Both constructors create the same empty collections, so a new collection field needs
     * initialising in each.
     */
    public ChildRules() {
        serviceApps = new HashMap<>();
        apps = new HashMap<>();
        contacts = new HashMap<>();
        sortedContacts = new TreeSet<>();
        appsByPlatform = new HashMap<>();
        maxUsageCache = new HashMap<>();
        categoriesByPlatform = new HashMap<>();
        categoriesByKey = new HashMap<>();
        categories = new HashMap<>();
        pendingApps = new ArrayList<>();
        newlyBlocked = new ArrayList<>();
        newlyUnblocked = new ArrayList<>();
    }

    /**
     * After creating the collections, sets the inherited name, birth date, gender and web-filter
     * fields; the gender string goes through setGender.
     */
    public ChildRules(String name, Date birthDate, String gender, int webfilterMode) {
        serviceApps = new HashMap<>();
        apps = new HashMap<>();
        contacts = new HashMap<>();
        sortedContacts = new TreeSet<>();
        appsByPlatform = new HashMap<>();
        maxUsageCache = new HashMap<>();
        categoriesByPlatform = new HashMap<>();
        categoriesByKey = new HashMap<>();
        categories = new HashMap<>();
        pendingApps = new ArrayList<>();
        newlyBlocked = new ArrayList<>();
        newlyUnblocked = new ArrayList<>();
        this.name = name;
        this.birthDate = birthDate;
        setGender(gender);
        this.webfilterMode = webfilterMode;
    }

    public void setAppsLoading(Boolean loading) {
        appsLoading = loading;
    }

    /**
     * Rebuilds the per-platform, per-period app lists from categories, each of which must be an
     * AppCategory, and drops the maxima cached from the previous index.
     */
    public void buildUsageIndex() {
        // Clearing both first lets the method be called repeatedly without duplicating entries or
        // keeping stale maxima.
        appsByPlatform.clear();
        maxUsageCache.clear();
        for (App category : categories.values()) {
            if (!appsByPlatform.containsKey(category.getPlatform())) {
                appsByPlatform.put(category.getPlatform(), new HashMap<ReportDay, List<CategoryApp>>());
            }

            HashMap<ReportDay, List<CategoryApp>> appsByDay = appsByPlatform.get(category.getPlatform());

            for (ReportDay day : ReportDay.getDays()) {
                // Each period gets its own copy of the category's apps, so sorting one period's
                // list never reorders another's.
                List<CategoryApp> apps = new ArrayList<>(
                        ((AppCategory) category).getApps());

                if (!appsByDay.containsKey(day)) {
                    appsByDay.put(day, apps);
                } else {
                    // Categories on the same platform are merged into one list per period.
                    appsByDay.get(day).addAll(apps);
                }
            }

            if (!appsByDay.containsKey(ReportDay.ThisWeek)) {
                appsByDay.put(ReportDay.ThisWeek, new ArrayList<>(((AppCategory) category).getApps()));
            } else {
                appsByDay.get(ReportDay.ThisWeek).addAll(new ArrayList<>(((AppCategory) category).getApps()));
            }

        }

        for (Platform platform : appsByPlatform.keySet()) {
            HashMap<ReportDay, List<CategoryApp>> appsByDay = appsByPlatform.get(platform);
            for (ReportDay day : appsByDay.keySet()) {
                // Sorts in place on the stored lists, after every category is merged, using each
                // period's own comparator.
                Collections.sort(appsByPlatform.get(platform).get(day),
                        new DayComparator(day));
            }
        }
    }

    public void markFinished() {
        finished = true;
    }

    public void setContactsLoading(Boolean loading) {
        contactsLoading = loading;
    }

    /**
     * Stores the given map itself, so later addContact calls also change the caller's map.
     */
    public void setContacts(HashMap<String, ChildProfile> contacts) {
        this.contacts = contacts;
    }

    public ChildRules setMessage(String message) {
        this.message = message;
        return this;
    }

    public void setDinnertimeEnd(Date dinnertimeEnd) {
        this.dinnertimeEnd = dinnertimeEnd;
    }

    public void setFreetimeEnd(Date freetimeEnd) {
        this.freetimeEnd = freetimeEnd;
    }

    public ChildRules setLastReportDate(Date lastReportDate) {
        this.lastReportDate = lastReportDate;
        return this;
    }

    public ChildRules setLastDeviceSeenDate(Date lastDeviceSeenDate) {
        this.lastDeviceSeenDate = lastDeviceSeenDate;
        return this;
    }

    /**
     * Re-adding a category with the same id, or the same platform and key, replaces the earlier
     * entry; buildUsageIndex must run again before usage lists reflect it.
     */
    public void addCategory(AppCategory category) {
        // The categories the app makes up itself (Android "Other", desktop "All") have no id.
        categories.put(
                category.getPackageName() != null ? category.getPackageName() : category.getPlatform() + "-" + category.getKey(),
                category);

        // Creates the platform's inner map on first use.
        if (!categoriesByKey.containsKey(category.getPlatform())) {
            categoriesByKey.put(category.getPlatform(), new HashMap<String, AppCategory>());
        }

        categoriesByKey.get(category.getPlatform())
                .put(category.getKey(), category);
    }

    public void markObserverMode() {
        this.observerMode = true;
    }

    /**
     * Keyed by id, so a second contact for the same id replaces the first. sortedContacts is not
     * updated.
     */
    public void addContact(ChildProfile contact) {
        this.contacts.put(contact.getId(), contact);
    }

    public void setSortedContacts(SortedSet<ChildProfile> sortedContacts) {
        this.sortedContacts = sortedContacts;
    }

    /**
     * Devices without a session are dropped. Any non-empty os other than "ios" clears
     * onlyIosDevices for good. For a shared profile the check reads lastReportDate but writes
     * lastDeviceSeenDate, so lastDeviceSeenDate stays put while lastReportDate is later than the session.
     */
    public void addDevice(Device device) {
        if (device.getSession() == null) return;
        this.devices.add(device);

        if (!TextUtils.isEmpty(device.getOs()) && !device.getOs().contentEquals("ios"))
            this.onlyIosDevices = false;

        Date date = device.getSession().getEnd();

        // Because the check reads getEffectiveDate, a non-shared profile keeps the latest session
        // end seen: ends at 10:00 then 09:00 leave 10:00.
        if (getEffectiveDate() == null || getEffectiveDate().before(date))
            setLastDeviceSeenDate(date);
    }

    public ChildRules setScheduleType(ActivityCategory scheduleType) {
        this.scheduleType = scheduleType;
        return this;
    }

    public void resetNewlyBlocked() {
        // Replaced rather than cleared, so a list already returned by getNewlyBlocked keeps its
        // entries.
        newlyBlocked = new ArrayList<>();
    }

    public void setReportsSyncing(Boolean syncing) {
        reportsSyncing = syncing;
    }

    public void resetNewlyUnblocked() {
        // As with resetNewlyBlocked, lists handed out earlier keep their contents.
        newlyUnblocked = new ArrayList<>();
    }

    public void setRequestsLoading(Boolean loading) {
        requestsLoading = loading;
    }

    public HashMap<String, App> getCategories() {
        return categories;
    }

    public HashMap<String, App> getApps() {
        return apps;
    }

    public List<CategoryApp> getUsageEntries(Platform platform, ReportDay day) {
        // Gives a fresh empty list for an unknown platform or period, but otherwise the indexed
        // list itself, so a caller that modifies it changes the index behind the cached maxima.
        if (!appsByPlatform.containsKey(platform) ||
                !appsByPlatform.get(platform).containsKey(day)) return new ArrayList<>();
        return appsByPlatform.get(platform).get(day);
    }

    public List<App> getPendingApps() {
        return pendingApps;
    }

    /**
     * Counts only contacts whose isBlocked is true, not every contact.
     */
    public int countBlockedContacts() {
        int count = 0;
        for (ChildProfile contact : contacts.values()) {
            if (contact.isBlocked()) {
                count++;
            }
        }
        return count;
    }

    public HashMap<Platform, List<AppCategory>> getCategoriesByPlatform() {
        return categoriesByPlatform;
    }

    /**
     * Null when the platform or the key is unknown.
     */
    public AppCategory findCategory(String key, Platform platform) {
        if (categoriesByKey.containsKey(platform) && categoriesByKey.get(platform).containsKey(key))
            return categoriesByKey.get(platform).get(key);
        return null;
    }

    public ChildProfile findContact(String id) {
        // Null for an unknown id.
        return contacts.get(id);
    }

    public HashMap<String, ChildProfile> getContacts() {
        return contacts;
    }

    public List<ChildProfile> getNewlyBlocked() {
        return newlyBlocked;
    }

    public List<ChildProfile> getNewlyUnblocked() {
        return newlyUnblocked;
    }

    public String getMessage() {
        return message;
    }

    public List<Device> getDeviceList() {
        return this.devices;
    }

    public Date getDinnertimeEnd() {
        return dinnertimeEnd;
    }

    public Date getFreetimeEnd() {
        return freetimeEnd;
    }

    public Date getLastReportDate() {
        return lastReportDate;
    }

    public Date getEffectiveDate() {
        // Shared profiles are judged by their last report, others by the latest device session end
        // recorded by addDevice.
        return this.isShared() ? lastReportDate : lastDeviceSeenDate;
    }

    /**
     * A restricted or blocked category adds its whole app count. A single app is counted only when
     * its own category is neither, so no app is counted twice. A ConcurrentModificationException
     * is swallowed and the count reached so far is returned.
     */
    public int countBlockedItems() {
        int count = 0;

        try {
            for (App app : new ArrayList<>(this.categories.values())) {
                // Example: a blocked category with 5 apps plus one blocked app inside it counts 5;
                // the same blocked app in an open category counts 1.
                if (app.hasActiveRestriction() || app.isBlocked()) {
                    count += ((AppCategory)app).getAppCount();
                }
            }

            // Each value is cast to CategoryApp to reach its category, so apps must hold only
            // CategoryApp entries.
            for (App app : new ArrayList<>(this.apps.values())) {
                if (!((CategoryApp) app).getCategory().hasActiveRestriction() &&
                        !((CategoryApp) app).getCategory().isBlocked()) {
                    if (app.hasActiveRestriction() || app.isBlocked()) {
                        count++;
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
        }
        return count;
    }

    public int getMaxUsage(Platform platform, ReportDay day) {
        // Serves a cached maximum when present; a platform or period missing from the index
        // returns 0 uncached.
        if (maxUsageCache.containsKey(platform)
                && maxUsageCache.get(platform).containsKey(day))
            return maxUsageCache.get(platform).get(day);

        int max = 0;
        if (appsByPlatform.containsKey(platform) && appsByPlatform.get(platform).containsKey(day)) {
            for (CategoryApp app : appsByPlatform.get(platform).get(day)) {
                if (app.getAccumulatedUsage(day) > max) {
                    max = app.getAccumulatedUsage(day);
                }
                // Quota minutes are multiplied by 60 to match the usage scale, and ThisWeek skips
                // quotas since they are read per day index. Example: top usage 1800 and a
                // 45-minute quota give 2700.
                if (day != ReportDay.ThisWeek && app.isQuotaEnabled()) {
                    if (app.getQuotas()
                            .get(day.getIndex()).getMinutes() * 60 > max) {
                        max = app.getQuotas()
                                .get(day.getIndex()).getMinutes() * 60;
                    }
                }
            }

            if (!maxUsageCache.containsKey(platform))
                maxUsageCache.put(platform, new HashMap<ReportDay, Integer>());

            maxUsageCache.get(platform)
                    .put(day, max);
        }

        return max;
    }

    /**
     * Unlike getMaxUsage, limits are compared unscaled and nothing is cached. A platform
     * with no entry in categoriesByPlatform throws NullPointerException.
     */
    public int getMaxRuleMinutes(ReportDay day, Platform platform) {
        // The weekly period returns 0 without reading any quotas.
        if (day == ReportDay.ThisWeek) return 0;

        int max = 0, quotaMinutes;
        // Example: enabled quotas of 30 and 90 minutes on the day give 90; no enabled quota gives
        // 0.
        for (AppCategory category : categoriesByPlatform.get(platform)) {
            if (category.isQuotaEnabled()) {
                if ((quotaMinutes = category.getQuotas()
                        .get(day.getIndex()).getMinutes())
                        > max) max = quotaMinutes;
            }
        }
        return max;
    }

    /**
     * Takes the larger of per-day and accumulated usage across all categories. An unknown platform
     * throws here as well.
     */
    public int getMaxCategoryUsage(ReportDay day, Platform platform) {
        // Example: one category with day usage 1200 and accumulated 1500, another with 1800
        // accumulated, give 1800.
        int max = 0, usage;
        for (AppCategory category : categoriesByPlatform.get(platform)) {
            if ((usage = category.getUsageOn(day))
                    > max) max = usage;
            if (category.getAccumulatedUsage(day) > max) {
                max = category.getAccumulatedUsage(day);
            }
        }
        return max;
    }

    /**
     * Observer text appears only for webfilter mode 3 with no blocked items and no blocked contacts,
     * so the default mode 0 shows pilot text. The counts run only when the mode is 3.
     */
    public SpannableStringBuilder buildCoachingTitle(Context context) {
        Typeface boldTypeface = FontCache.loadTypeface(context, "Bold");
        if (this.getWebfilterMode() != 3 ||
                (countBlockedItems() > 0 ||
                        countBlockedContacts() > 0)) {
            // Each branch fetches a full sentence and the keyword within it from resources and
            // hands both, with the bold typeface, to TextHighlighter.
            final String keyword = context.getString(R.string.child_coaching_my_rules_pilot),
                    fullText = context.getString(R.string.child_coaching_my_rules_pilot_mode);
            return TextHighlighter.highlightMatch(fullText, keyword, boldTypeface);
        }
        final String keyword = context.getString(R.string.child_coaching_my_rules_observer),
                fullText = context.getString(R.string.child_coaching_my_rules_observer_mode);
        return TextHighlighter.highlightMatch(fullText, keyword, boldTypeface);
    }

    public SortedSet<ChildProfile> getSortedContacts() {
        return sortedContacts;
    }

    public ActivityCategory getScheduleType() {
        return scheduleType;
    }

    public App findPhoneApp() {
        // Returns the first phone-platform service app in HashMap iteration order, which is
        // unspecified when several match; null when none does.
        for (App app : serviceApps.values())
            if (app.getPlatform() == Platform.Phone)
                return app;
        return null;
    }

    public App findSmsApp() {
        // Same scan for the SMS platform.
        for (App app : serviceApps.values())
            if (app.getPlatform() == Platform.SMS)
                return app;
        return null;
    }

    public CategoryApp findServiceApp(String packageName) {
        return serviceApps.get(packageName);
    }

    public HashMap<String, CategoryApp> getServiceApps() {
        return serviceApps;
    }

    /**
     * An app key takes precedence over a category with the same id.
     */
    public App findApp(String packageName) {
        if (apps.containsKey(packageName))
            return apps.get(packageName);
        else if (categories.containsKey(packageName))
            return categories.get(packageName);
        return null;
    }

    public boolean hasIosDevice() {
        for (Device device : devices) {
            // Needs os to equal ios exactly; devices with a null os are skipped.
            if (device.getOs() != null && device.getOs().contentEquals("ios"))
                return true;
        }
        return false;
    }

    /**
     * True for an empty device list.
     */
    public boolean allComputers() {
        for (Device device : devices) {
            if (!device.isComputer()) {
                return false;
            }
        }
        return true;
    }

    public boolean isIosOnly() {
        // A device with an empty or null os leaves onlyIosDevices set, so such devices alone make
        // this true while hasIosDevice stays false.
        return !devices.isEmpty() && onlyIosDevices;
    }

    public boolean isFinished() {
        return finished;
    }

    public Boolean isContactsLoading() {
        return contactsLoading;
    }

    public Boolean isReportsSyncing() {
        return reportsSyncing;
    }

    public Boolean isRequestsLoading() {
        return requestsLoading;
    }

    public boolean isObserverMode() {
        return observerMode;
    }

    /**
     * True once a device of this profile was activated more than 48 hours ago, so the coach has
     * seen two days of use.
     */
    public boolean isCoachedForMoreThan48h() {
        for (Device device : devices) {
            // Relies on every device having a session, which addDevice ensures for the devices it
            // adds.
            Date start = device.getSession().getStart();
            if (start != null && start.before(DateTimeUtils.hoursAgoDate(48))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while an app has quotas set within the last 48 hours (App.isNewlyAdded).
     */
    public boolean hasDigitalCoachUpdate() {
        for (App app : apps.values()) {
            if (app.isNewlyAdded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Minutes of phone calls on the day, from the call ranking.
     */
    public int getCallMinutes(ReportDay day) {
        return getCallRanking() == null ? 0 : getCallRanking().getTotal(day);
    }

    /**
     * Number of SMS on the day, from the SMS ranking.
     */
    public int getSmsCount(ReportDay day) {
        return getSmsRanking() == null ? 0 : getSmsRanking().getTotal(day);
    }
}
