/*
 * Ranks sources of report items by their summed minutes, separately for each report day and for
 * the whole week. The constructor sorts the items into one bucket for their own day and also into
 * the ThisWeek bucket. It then builds a ranked list for every day from ReportDay.getDays() and for
 * ThisWeek. The index-based getters read the list of the day chosen by setDay, so setDay must be
 * called with one of those days first. getTotal takes its day as an argument and does not depend
 * on setDay.
 */
package app.apps;

import app.device.Named;
import app.usage.ReportDay;
import reports.ReportItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-day ranking of apps by their summed usage time.
 */
public class AppUsageRanking implements Serializable {
    /**
     * The day that getAppName, getAppTime and getEntryCount read; it stays null until setDay is
     * called.
     */
    private ReportDay day;
    /**
     * Holds one ranked list, highest minutes first, for each day in ReportDay.getDays() and for
     * ThisWeek; a list may be empty.
     */
    private Map<ReportDay, List<AppEntry>> entriesByDay = new HashMap<>();

    /**
     * Every item is added twice, once to its own day and once to ThisWeek, so the ThisWeek total
     * equals the sum of all items.
     */
    public AppUsageRanking(ArrayList<ReportItem> usageStats) {
        Map<ReportDay, List<ReportItem>> statsListsByDay = new HashMap<>();
        for (ReportItem item : usageStats) {
            ReportDay day = ReportDay.fromDate(item.getDate());
            if (!statsListsByDay.containsKey(day)) {
                statsListsByDay.put(day, new ArrayList<>());
            }
            statsListsByDay.get(day).add(item);

            if (!statsListsByDay.containsKey(ReportDay.ThisWeek)) {
                statsListsByDay.put(ReportDay.ThisWeek, new ArrayList<>());
            }
            statsListsByDay.get(ReportDay.ThisWeek).add(item);
        }

        // A list is built for every day even when it has no items, so those days give an empty
        // list rather than null.
        for (ReportDay day : ReportDay.getDays()) {
            this.buildEntries(day, statsListsByDay);
        }
        this.buildEntries(ReportDay.ThisWeek, statsListsByDay);

    }

    private void buildEntries(ReportDay day, Map<ReportDay, List<ReportItem>> statsListsByDay) {
        List<ReportItem> stats;
        if (statsListsByDay.containsKey(day)) {
            stats = statsListsByDay.get(day);
        } else {
            stats = new ArrayList<>();
        }
        // Minutes are merged per source by map key, so items from one source with 10 and 25
        // minutes give a single entry of 35.
        Map<Named, Integer> entryMap = new HashMap<>();
        for (ReportItem item : stats) {
            if (!entryMap.containsKey(item.getSource())) {
                entryMap.put(item.getSource(), item.getMinutes());
            } else {
                entryMap.put(item.getSource(), entryMap.get(item.getSource()) + item.getMinutes());
            }
        }

        List<AppEntry> entries = new ArrayList<>();
        for (Named source : entryMap.keySet()) {
            entries.add(new AppEntry(source, entryMap.get(source)));
        }

        // Entries with equal minutes keep the order they came out of the HashMap, so the order of
        // ties is not defined.
        Collections.sort(entries, new EntryComparator());
        this.entriesByDay.put(day, entries);
    }

    /**
     * Returns this so that calls can be chained, for example setDay(d).getEntryCount().
     */
    public AppUsageRanking setDay(ReportDay day) {
        this.day = day;
        return this;
    }

    /**
     * Index 0 is the source with the most minutes; an index outside 0 to getEntryCount() - 1 makes
     * List.get throw IndexOutOfBoundsException.
     */
    public String getAppName(int index) {
        AppEntry entry = this.entriesByDay.get(this.day).get(index);
        return entry.app.getName();
    }

    public int getAppTime(int index) {
        return this.entriesByDay.get(this.day).get(index).minutes;
    }

    public int getEntryCount() {
        return this.entriesByDay.get(this.day).size();
    }

    /**
     * The minutes of all entries of the day added up; 0 for a period with no ranking.
     */
    public int getTotal(ReportDay day) {
        int total = 0;
        if (this.entriesByDay.containsKey(day)) {
            for (AppEntry entry : this.entriesByDay.get(day)) {
                total += entry.minutes;
            }
        }
        return total;
    }

    private class AppEntry implements Serializable {
        Named app;
        int minutes;

        AppEntry(Named app, int minutes) {
            this.app = app;
            this.minutes = minutes;
        }
    }

    private class EntryComparator implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry first, AppEntry second) {
            // The subtraction is positive when the second entry has more minutes, which puts it
            // first; for 30 and 50 it gives 20, so the 50-minute entry sorts ahead.
            return (second.minutes - first.minutes);
        }
    }
}
