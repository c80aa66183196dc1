/*
 * Collects a child's usage figures as they are loaded: per-day totals, launch and visit counts,
 * the earliest start and latest end times, usage per platform, and events bucketed by platform and
 * by days back from today. Callers feed data through the add, record and increment methods. The
 * getters return 0, null or a new empty container for a day with no data. Events are kept in
 * sorted sets per day and are copied into plain lists, cached per platform, by buildEventLists or
 * on the first getEventsFor call, so events added later are not seen until buildEventLists runs
 * again. The collection getters return the stored objects themselves, so any change a caller makes
 * goes into this state.
 */
package app.apps;

import app.device.App;
import app.device.Platform;
import app.text.DateTimeUtils;
import app.event.AppEvent;
import reports.CallLogEntry;
import reports.CallReport;
import app.usage.ReportDay;
import reports.ReportItem;
import reports.ReportingLogEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Usage counters, time ranges and events, kept per report day and platform.
 */
public abstract class UsageStats extends ChildProfile {
    private AppUsageRanking callRanking;
    private AppUsageRanking smsRanking;
    private int pendingRequests = 0;
    private Map<ReportDay, Map<Platform, Integer>> usageByPlatform = new HashMap<>();
    private Map<ReportDay, Date> startTimes = new HashMap<>();
    private Map<ReportDay, Date> endTimes = new HashMap<>();
    private Map<ReportDay, Integer> totalUsage = new HashMap<>();
    private Map<ReportDay, Integer> launchCounts = new HashMap<>();
    private Map<ReportDay, Integer> visitCounts = new HashMap<>();
    private List<App> overLimitApps = new ArrayList<>();
    /**
     * For each platform there are seven sorted sets, indexed by DateTimeUtils.daysFromToday of
     * each item's date. Items that compare as equal are kept only once.
     */
    private Map<Platform, List<SortedSet<ReportItem>>> eventsByPlatform = new HashMap<>();
    /**
     * List copies of eventsByPlatform, cached per platform; each holds either seven lists or none
     * at all.
     */
    private Map<Platform, List<List<ReportItem>>> eventListsByPlatform = new HashMap<>();
    private boolean fullyLoaded = false;
    /**
     * Seven counters that getDayCounts returns as the same array; this class never writes to them.
     */
    private int[] dayCounts = {0, 0, 0, 0, 0, 0, 0};
    private boolean enabled = true;
    private SortedSet<AppEvent> requests = new TreeSet<>();
    private SortedSet<ReportingLogEntry> appEvents = new TreeSet<>();
    private SortedSet<CallReport> smsEntries = new TreeSet<>();
    private SortedSet<CallLogEntry> callEntries = new TreeSet<>();
    /**
     * Per-day arrays of twelve counters, created lazily by getHourlyCounts.
     */
    private Map<ReportDay, int[]> hourlyCounts = new HashMap<>();


    /**
     * Puts a new list of seven empty sets and replaces any existing one, so it is called only when
     * the platform has no entry yet.
     */
    private void initPlatformLists(Platform p) {
        List<SortedSet<ReportItem>> dataList = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            SortedSet<ReportItem> dataEvents = new TreeSet<>();
            dataList.add(dataEvents);
        }
        this.eventsByPlatform.put(p, dataList);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UsageStats setCallRanking(AppUsageRanking callRanking) {
        this.callRanking = callRanking;
        return this;
    }


    /**
     * Keeps the earliest time per day: with 09:00 stored, 08:30 replaces it and 10:00 is ignored.
     */
    public UsageStats recordStart(Date time, ReportDay d) {
        if (!this.startTimes.containsKey(d) || this.startTimes.get(d).after(time)) {
            this.startTimes.put(d, time);
        }
        return this;
    }


    public UsageStats setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
        return this;
    }

    /**
     * Keeps the latest time per day, the mirror of recordStart.
     */
    public UsageStats recordEnd(Date time, ReportDay d) {
        if (!this.endTimes.containsKey(d) || this.endTimes.get(d).before(time)) {
            this.endTimes.put(d, time);
        }

        return this;
    }

    public UsageStats setSmsRanking(AppUsageRanking smsRanking) {
        this.smsRanking = smsRanking;
        return this;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPendingRequests(int pendingRequests) {
        this.pendingRequests = pendingRequests;
    }


    /**
     * When the platform has no sets, nothing is added and an empty list is cached, so getEventsFor
     * then returns an empty list for every day. Any earlier snapshot is overwritten, which picks
     * up events added since then.
     */
    public void buildEventLists(Platform platform) {
        // copy the events of all 7 days of the platform into lists
        List<List<ReportItem>> eventLists = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (this.eventsByPlatform.containsKey(platform) && !this.eventsByPlatform.get(platform).isEmpty()) {
                eventLists.add(new ArrayList<ReportItem>(this.eventsByPlatform.get(platform).get(i)));
            }
        }
        this.eventListsByPlatform.put(platform, eventLists);
    }


    public void addTotalUsage(ReportDay d, int seconds) {
        // The first usage for a day is stored as given, and later usage is added to it.
        if (!this.totalUsage.containsKey(d)) {
            this.totalUsage.put(d, seconds);
        } else {
            this.totalUsage.put(d, this.totalUsage.get(d) + seconds);
        }

    }


    public void addLaunchCount(ReportDay d, int count) {
        if (!this.launchCounts.containsKey(d)) {
            this.launchCounts.put(d, count);
        } else {
            this.launchCounts.put(d, this.launchCounts.get(d) + count);
        }

    }


    public void addSmsEntry(CallReport item) {
        smsEntries.add(item);
    }


    /**
     * getUsageByPlatform stores the day's map when it creates it, so this update writes into the
     * kept state; adding 30 and then 20 for Android gives 50.
     */
    public UsageStats addUsage(ReportDay d, Platform p, int usage) {
        Map<Platform, Integer> usageByPlatform = this.getUsageByPlatform(d);
        if (usageByPlatform.containsKey(p)) {
            usageByPlatform.put(p, usageByPlatform.get(p) + usage);
        } else {
            usageByPlatform.put(p, usage);
        }

        return this;
    }

    public void addCallEntry(CallLogEntry item) {
        this.callEntries.add(item);
    }

    /**
     * dayNum indexes the seven per-day sets directly and must be 0 to 6, or List.get throws. A
     * ReportingLogEntry must have an App as its source; it is filed under that app's platform and
     * also kept in appEvents. Every other item is filed under Android.
     */
    public void addEvent(ReportItem item) {
        int dayNum = DateTimeUtils.daysFromToday(item.getDate());
        if (item instanceof ReportingLogEntry) {
            this.appEvents.add((ReportingLogEntry) item);
            App app = (App) item.getSource();
            if (!this.eventsByPlatform.containsKey(app.getPlatform())) {
                this.initPlatformLists(app.getPlatform());
            }
            this.eventsByPlatform.get(app.getPlatform()).get(dayNum).add(item);
        } else {
            if (this.eventsByPlatform.get(Platform.Android) == null) {
                this.initPlatformLists(Platform.Android);
            }
            this.eventsByPlatform.get(Platform.Android).get(dayNum).add(item);
        }
    }

    public void addRequest(AppEvent request) {
        this.requests.add(request);
    }

    public void incrementVisitCount(ReportDay d) {
        if (!this.visitCounts.containsKey(d)) {
            this.visitCounts.put(d, 1);
        } else {
            this.visitCounts.put(d, this.visitCounts.get(d) + 1);
        }
    }

    /**
     * No lower bound is applied, so the counter can drop below zero.
     */
    public void decrementPendingRequests(int count) {
        this.pendingRequests -= count;
    }

    public int getTotalUsage(ReportDay d) {
        if (!this.totalUsage.containsKey(d)) {
            return 0;
        }
        return this.totalUsage.get(d);
    }


    public AppUsageRanking getCallRanking() {
        return this.callRanking;
    }


    public int getLaunchCount(ReportDay d) {
        if (!this.launchCounts.containsKey(d)) {
            return 0;
        }
        return this.launchCounts.get(d);
    }

    /**
     * Even a read stores an empty map for a day that has none, so callers may fill the returned
     * map directly.
     */
    public Map<Platform, Integer> getUsageByPlatform(ReportDay d) {
        if (!this.usageByPlatform.containsKey(d)) {
            this.usageByPlatform.put(d, new HashMap<Platform, Integer>());
        }
        return this.usageByPlatform.get(d);
    }


    public Date getStartTime(ReportDay d) {
        return this.startTimes.get(d);
    }

    /**
     * The stored array is returned, so a caller increments the counters in place and later calls
     * see the changes.
     */
    public int[] getHourlyCounts(ReportDay d) {
        if (!this.hourlyCounts.containsKey(d)) {
            int[] counts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            this.hourlyCounts.put(d, counts);
        }
        return hourlyCounts.get(d);
    }

    public ReportDay findActiveDay() {
        // Returns the first day in ReportDay.getDays() order with a positive usage, launch or visit
        // count, or null when there is none.
        for (ReportDay day : ReportDay.getDays()) {
            if (this.getTotalUsage(day) > 0) {
                return day;
            } else if (this.getLaunchCount(day) > 0) {
                return day;
            } else if (this.getVisitCount(day) > 0) {
                return day;
            }
        }
        return null;
    }


    public Date getEndTime(ReportDay d) {
        return this.endTimes.get(d);
    }

    public SortedSet<ReportingLogEntry> getAppEvents() {
        return this.appEvents;
    }

    public SortedSet<CallReport> getSmsEntries() {
        return this.smsEntries;
    }

    /**
     * Example: for [A Windows, B Android with 10 minutes yesterday, C Android with 30], B replaces
     * A on platform. C then replaces B, since 30 > 10, provided that B is newly added or C is not.
     * mainApp is never null inside the loop, because the loop only runs when the list has at least
     * one app.
     */
    public App selectMainOverLimitApp() {
        App mainApp = null;
        // With no over-limit apps the loop below never runs and null is returned.
        if (!this.overLimitApps.isEmpty()) {
            mainApp = this.overLimitApps.get(0);
        }
        // Android wins over Windows; otherwise more usage yesterday wins,
        // unless the candidate is newly added and the current one is not
        for (App app : this.overLimitApps) {
            if (app == mainApp) {
                continue;
            }
            if (app.getPlatform() == Platform.Android && mainApp.getPlatform() == Platform.Windows) {
                mainApp = app;
            } else if (app.getPlatform() == Platform.Windows && mainApp.getPlatform() == Platform.Android) {
                continue;
            } else if (app.getUsageOn(ReportDay.Yesterday) > mainApp.getUsageOn(ReportDay.Yesterday)
                    && (mainApp.isNewlyAdded() || !app.isNewlyAdded())) {
                // Equal usage keeps the current app, so earlier list entries win ties.
                mainApp = app;
            }
        }
        return mainApp;
    }

    public List<App> getOverLimitApps() {
        return overLimitApps;
    }

    public SortedSet<CallLogEntry> getCallEntries() {
        return this.callEntries;
    }

    /**
     * dayId must be 0 to 6. When the platform has no sets, an empty list is returned without
     * caching, so events added later are still copied on a later call. Once a copy is cached,
     * later addEvent calls are not reflected until buildEventLists replaces it.
     */
    public List<ReportItem> getEventsFor(Platform p, int dayId) {
        // copy the events of all 7 days of the platform into lists on first use
        if (!this.eventListsByPlatform.containsKey(p)) {
            List<List<ReportItem>> eventLists = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                if (!this.eventsByPlatform.containsKey(p) || this.eventsByPlatform.get(p).isEmpty()) {
                    return new ArrayList<>();
                }
                eventLists.add(new ArrayList<>(this.eventsByPlatform.get(p).get(i)));
            }
            this.eventListsByPlatform.put(p, eventLists);
        }
        // An empty cached list comes from buildEventLists on a platform that had no events.
        if (this.eventListsByPlatform.get(p).isEmpty()) {
            return new ArrayList<>();
        }
        return this.eventListsByPlatform.get(p).get(dayId);
    }

    public SortedSet<AppEvent> getRequests() {
        return this.requests;
    }


    public AppUsageRanking getSmsRanking() {
        return this.smsRanking;
    }

    public int getVisitCount(ReportDay d) {
        if (!this.visitCounts.containsKey(d)) {
            return 0;
        }

        return this.visitCounts.get(d);
    }

    public int[] getDayCounts() {
        return dayCounts;
    }


    public int getPendingRequests() {
        return pendingRequests;
    }


    public boolean isFullyLoaded() {
        return this.fullyLoaded;
    }

    /**
     * Only total usage is checked; launch and visit counts, which findActiveDay also considers,
     * are ignored here.
     */
    public boolean hasUsage() {
        // True if any day has a positive total usage.
        for (Integer entry : this.totalUsage.values()) {
            if (entry > 0) {
                return true;
            }
        }
        return false;
    }
}
