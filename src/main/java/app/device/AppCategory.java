/*
 * Groups apps under a category key and derives per-day figures from them. getAppsSortedBy and
 * getMaxUsage keep per-day caches, and the maximum is computed over the cached sorted list.
 * recalculate moves the category's own usage array into its daily totals and into the owner's
 * per-platform and total usage, and blocking a category on iOS also blocks each member.
 */
package app.device;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.usage.DayComparator;
import app.usage.ReportDay;

public class AppCategory extends App {

    /**
     * Chooses the drawable in getIcon; unknown keys, and the default, use the generic category
     * icon.
     */
    private String key = "other";

    private List<CategoryApp> apps = new ArrayList<>();
    private List<AppSettings> rules = new ArrayList<>();
    private Map<ReportDay, List<App>> sortedCache = new HashMap<>();
    private Map<ReportDay, Integer> maxCache = new HashMap<>();

    /**
     * Rules take precedence: when any rule exists the count is of rules, otherwise of member apps.
     */
    public int getAppCount() {
        return rules.isEmpty() ? apps.size() : rules.size();
    }

    public Drawable getIcon(Context context) {
        int ref;
        if (key.contentEquals("games"))
            ref = R.drawable.ic_cat_games;
        else if (key.contentEquals("video"))
            ref = R.drawable.ic_cat_videos;
        else if (key.contentEquals("social"))
            ref = R.drawable.ic_cat_social;
        else if (key.contentEquals("communication"))
            ref = R.drawable.ic_cat_chat;
        else if (key.contentEquals("browser"))
            ref = R.drawable.ic_cat_browser;
        else if (key.contentEquals("store"))
            ref = R.drawable.ic_cat_store;
        else
            ref = R.drawable.ic_cat_other;

        return ContextCompat.getDrawable(context, ref);
    }

    /**
     * Takes the largest of each app's accumulated usage for the day and, when its quota is
     * enabled, that day's quota in seconds: usage of 1500 s and a 30-minute quota give 1800. The
     * result is cached per day and returned on later calls even if apps or usage change.
     */
    public int getMaxUsage(ReportDay day) {
        if (maxCache.containsKey(day)) {
            return maxCache.get(day);
        }

        final int quotaUnit = 60;
        int max = 0;
        final List<App> apps = getAppsSortedBy(day);
        for (App app : apps) {
            if (app.getAccumulatedUsage(day) > max) {
                max = app.getAccumulatedUsage(day);
            }

            if (app.isQuotaEnabled() && (
                    app.getQuotas().get(day.getIndex()).getMinutes()
                            * quotaUnit
                            > max)) {
                max = app.getQuotas().get(day.getIndex()).getMinutes()
                        * quotaUnit;
            }
        }

        maxCache.put(day, max);

        return max;
    }

    public List<AppSettings> getRules() {
        return rules;
    }

    public boolean isFirstIncluded() {
        return apps.isEmpty() ? false : apps.get(0).isIncluded();
    }

    public AppCategory setApps(List<CategoryApp> value) {
        this.apps = value;
        return this;
    }

    public List<CategoryApp> getApps() {
        return apps;
    }

    /**
     * Sorts a copy of the member list with DayComparator and caches it per day; callers receive
     * the cached list itself.
     */
    public List<App> getAppsSortedBy(ReportDay day) {
        if (sortedCache.containsKey(day)) {
            return sortedCache.get(day);
        }

        List<App> results = new ArrayList<>();
        results.addAll(this.getApps());

        Collections.sort(results, new DayComparator(day));

        sortedCache.put(day, results);

        return sortedCache.get(day);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    @Override
    public App setBlocked(boolean value) {
        if (getPlatform() == Platform.iOS) {
            // On iOS we block all of the individual apps.
            for (CategoryApp app : apps) {
                app.setBlocked(value);
            }
        }

        return super.setBlocked(value);
    }

    @Override
    public void recalculate() {
        int sum = 0;

        // Today is left out of the daily and weekly sums. Every other day goes into this
        // category's daily map, the owner's per-platform usage and the owner's total usage; the
        // weekly sum reaches only the first two, and owner must be set.
        for (ReportDay day : ReportDay.getDays()) {
            if (day == ReportDay.Today) {
                continue;
            }

            int daily = usage[day.getIndex()];
            sum += daily;

            this.addDailyUsage(daily, day);

            getOwner().addUsage(day, getPlatform(), daily);
            getOwner().addTotalUsage(day, daily);
        }
        ReportDay week = ReportDay.ThisWeek;
        this.addDailyUsage(sum, week);
        getOwner().addUsage(week, getPlatform(), sum);
    }

}
