/*
 * Keeps one monitored app's rules and usage for a week: per-day usage and averages drive the limit
 * checks, while per-day quotas and a 168-slot grid of allowed hours form the restrictions. Quotas
 * and time ranges round-trip through JSON, with time ranges packed as run lengths. Usage moves
 * from the usage array into the day-keyed maps through the subclasses' recalculate and through
 * accumulateUsage. Most setters return this so calls can be chained, and category apps get their
 * own icon handling.
 */
package app.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.garvivel.remote.parental.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.apps.ChildRules;
import app.quota.Quota;
import app.text.DateTimeUtils;
import app.usage.ReportDay;

/**
 * Per-day usage and averages are in seconds and quotas in minutes. All are indexed by
 * ReportDay.getIndex(), with seven entries.
 */
public class App implements Comparable<App>, Serializable, Named {

    private Date modificationDate;
    private String label;
    private String packageName;
    private String iconUrl;
    private Platform platform;

    private boolean active = true;
    private boolean quotaEnabled;
    private boolean blockingEnabled = true;
    private boolean limitsEnabled = true;
    private boolean timeRangesEnabled;
    private int quotaDays = 0;
    private boolean flagged;

    private boolean blocked = false;

    /*
     * 168 = 7 * 24 hours
     */
    private boolean[] timeRanges = new boolean[168];
    /**
     * Count of true entries in timeRanges, kept in step by toggleSlot and raised by
     * setTimeRangesFromJson; setTimeRanges and setAllowedSlots assign without recounting.
     */
    private int allowedSlots = 0;

    /**
     * One Quota per day in minutes; getQuotas fills seven zero entries when the list is empty,
     * while isWithinLimits and resetQuotas read it directly and so need seven entries already.
     */
    private List<Quota> quotas = new ArrayList<>();
    protected int[] averages = {0, 0, 0, 0, 0, 0, 0};
    protected int[] usage = {0, 0, 0, 0, 0, 0, 0};

    /**
     * Filled by addDailyUsage from the subclasses' recalculate, keyed by day plus ThisWeek for the
     * weekly sum; a missing key reads as 0 in getUsageOn.
     */
    private Map<ReportDay, Integer> dailyUsage = new HashMap<ReportDay, Integer>();
    /**
     * Filled only by accumulateUsage, which adds to any stored value rather than replacing it.
     */
    private Map<ReportDay, Integer> accumulatedUsage = new HashMap<ReportDay, Integer>();

    public int getUsageOn(ReportDay day) {
        return !dailyUsage.containsKey(day) ? 0 : dailyUsage.get(day);
    }

    /**
     * NOT_SET and NONE turn off the average comparison in isWithinLimitOn and
     * hasExceededLimitOnDays.
     */
    private Grouping mode = Grouping.NOT_SET;
    private ChildRules owner;

    private boolean trackable = true;

    public App() {

    }

    public void stopTracking() {
        trackable = false;
    }

    public int getQuotaDays() {
        return this.quotaDays;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public boolean isTrackable() {
        return trackable;
    }

    public int getAllowedSlots() {
        return allowedSlots;
    }

    /**
     * Returns the live list, so changes made by the caller alter this app's quotas and what toJson
     * sends.
     */
    public List<Quota> getQuotas() {
        if (quotas.isEmpty()) {
            for (int i = 0; i < 7; i++) {
                final Quota q = new Quota();
                q.setMinutes(0);
                quotas.add(q);
            }
        }

        return quotas;
    }

    public boolean[] getTimeRanges() {
        return timeRanges;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLimitsEnabled() {
        return limitsEnabled;
    }

    public boolean isTimeRangesEnabled() {
        return timeRangesEnabled;
    }

    public boolean isQuotaEnabled() {
        return quotaEnabled;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int[] getAverages() {
        return averages;
    }

    public int getAccumulatedUsage(ReportDay day) {
        return !accumulatedUsage.containsKey(day) ? 0 : accumulatedUsage.get(day);
    }

    public int[] getUsage() {
        return usage;
    }

    public Grouping getMode() {
        return mode;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBlockingEnabled() {
        return blockingEnabled;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public int getMaxAverage() {
        int max = 0;
        for (int i = 0; i < 7; i++) {
            if (averages[i] > max) {
                max = averages[i];
            }
        }
        return max;
    }

    /**
     * Compares one day's usage to its average, both in seconds; usage 1200 against an average of
     * 1200 is within, 1201 is not. Without a grouping mode the check is skipped and gives true.
     */
    public boolean isWithinLimitOn(ReportDay day) {
        if (mode == Grouping.NOT_SET || mode == Grouping.NONE) {
            return true;
        }

        final int i = day.getIndex();

        return usage[i] <= averages[i];
    }

    public boolean isWithinLimits() {
        // Usage and averages are in seconds, quotas in minutes.
        for (int i = 0; i < 7; i++) {
            int used = getUsage()[i];
            int average = averages[i];
            int quota = quotas.get(i).getMinutes() * 60;

            // The first day with a positive enabled quota and usage above its average decides the
            // whole result from the quota alone: usage of 2000 s against a 30-minute quota (1800
            // s) returns false at once, without looking at later days.
            if (quotaEnabled && quota > 0 && used > average) {
                return used <= quota;
            }

            // When both usage and average exceed 900 seconds, the average applies. Otherwise, usage
            // over 1800 seconds fails regardless of the average. Example: an average of 600 with usage
            // of 1900 gives false.
            if (used > 900 && average > 900) {
                if (used > average) {
                    return false;
                }
            } else if (used > 1800) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same day rule as the second half of isWithinLimits, without quotas: an average of 1000 with
     * usage of 1100 is over, while an average of 600 with usage of 1700 is not.
     */
    public boolean isOverLimit() {
        for (int i = 0; i < 7; i++) {
            if (getUsage()[i] > 900 && averages[i] > 900) {
                if (getUsage()[i] > averages[i]) {
                    return true;
                }
            } else if (getUsage()[i] > 1800) {
                return true;
            }
        }
        return false;
    }

    // True if over the limit yesterday and also today or the day before.
    public boolean isRepeatedlyOverLimit() {
        boolean withinToday = isWithinLimitOn(ReportDay.Today);
        boolean result = true;
        boolean overYesterday = !isWithinLimitOn(ReportDay.Yesterday);
        boolean overTwoDaysAgo = !isWithinLimitOn(ReportDay.DaysAgo2);
        if (!withinToday) {
            result = overYesterday;
        } else if (!overYesterday || !overTwoDaysAgo) {
            result = false;
        }
        return result;
    }


    // Checks the listed days from the third one on.
    public boolean hasExceededLimitOnDays() {
        // Without a grouping mode nothing counts as exceeded. The loop reads ReportDay.getDays()
        // up to position 6, so that list needs at least seven days.
        if (mode == Grouping.NOT_SET || mode == Grouping.NONE) {
            return false;
        }

        List<ReportDay> days = ReportDay.getDays();
        for (int i = 2; i < 7; i++) {
            int index = days.get(i).getIndex();

            if (usage[index] > averages[index]) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNoUsage() {
        for (int i = 0; i < 7; i++) {
            if (getUsage()[i] > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isNewlyAdded() {
        // True only when modificationDate is within the past 48 hours.
        return quotaEnabled && quotaDays > 0 && modificationDate != null && DateTimeUtils.hoursAgoDate(48).before(modificationDate);
    }

    @Override
    public String getName() {
        return !TextUtils.isEmpty(label) ? label : packageName;
    }

    /**
     * Without an icon URL, categories and phone, SMS, OSX and Windows apps get their drawable from
     * getFallbackIcon and all others a generic placeholder; with a URL, Picasso loads it into the
     * view asynchronously.
     */
    public void loadIcon(ImageView image) {
        if (TextUtils.isEmpty(iconUrl)) {
            if (this.usesPlatformIcon()) {
                image.setImageDrawable(getFallbackIcon(image.getContext()));
            } else {
                image.setImageDrawable(ContextCompat.getDrawable(image.getContext(), R.drawable.ic_app_na));
            }
        } else {
            Picasso.get().load(iconUrl).into(image);
        }
    }

    /**
     * Covers the same cases getFallbackIcon handles, which returns null for any other platform, so
     * loadIcon never hands it an app it has no drawable for.
     */
    public boolean usesPlatformIcon() {
        return this instanceof AppCategory || getPlatform() == Platform.Phone || getPlatform() == Platform.SMS || getPlatform() == Platform.OSX || getPlatform() == Platform.Windows;
    }

    public Platform getPlatform() {
        return platform;
    }

    public ChildRules getOwner() {
        return owner;
    }

    public Drawable getFallbackIcon(Context context) {
        if (this instanceof AppCategory) {
            return ContextCompat.getDrawable(context, R.drawable.ic_cat_na);
        }

        if (platform == Platform.OSX) {
            return ContextCompat.getDrawable(context, R.drawable.app_mac);
        } else if (platform == Platform.Windows) {
            return ContextCompat.getDrawable(context, R.drawable.app_pc);
        } else if (platform == Platform.Phone) {
            return ContextCompat.getDrawable(context, R.drawable.ic_service_phone);
        } else if (platform == Platform.SMS) {
            return ContextCompat.getDrawable(context, R.drawable.ic_service_sms);
        }

        return null;
    }

    public App setQuotaEnabled(boolean value) {
        this.quotaEnabled = value;
        return this;
    }

    public App setTimeRangesEnabled(boolean value) {
        this.timeRangesEnabled = value;
        return this;
    }

    /**
     * Stores the array itself, so the caller and this app share it; allowedSlots is not updated.
     */
    public void setTimeRanges(boolean[] ranges) {
        this.timeRanges = ranges;
    }

    /**
     * Zeroes the minutes in place through quotas.get, so the list must already hold seven entries;
     * the quota flag itself is left as it is.
     */
    public void resetQuotas() {
        for (int i = 0; i < 7; i++) {
            quotas.get(i).setMinutes(0);
        }
        quotaDays = 0;
    }


    /**
     * Same add-or-insert rule as addDailyUsage, applied to the accumulated map.
     */
    private App addAccumulatedUsage(int value, ReportDay day) {
        if (!accumulatedUsage.containsKey(day)) {
            accumulatedUsage.put(day, value);
        } else {
            accumulatedUsage.put(day, accumulatedUsage.get(day) + value);
        }

        return this;
    }

    /**
     * Adds to the stored value for the day, starting from value when the day is new; adding 300
     * and then 120 to Yesterday stores 420.
     */
    public App addDailyUsage(int value, ReportDay day) {
        if (!dailyUsage.containsKey(day)) {
            dailyUsage.put(day, value);
        } else {
            dailyUsage.put(day, dailyUsage.get(day) + value);
        }

        return this;
    }


    public App setBlockingEnabled(boolean value) {
        this.blockingEnabled = value;
        return this;
    }

    public App setBlocked(boolean value) {
        this.blocked = value;
        return this;
    }

    public void setQuotaDays(int value) {
        this.quotaDays = value;
    }

    public App setQuotas(List<Quota> value) {
        this.quotas = value;
        return this;
    }

    public App setPackageName(String value) {
        this.packageName = value;
        return this;
    }

    public App setMode(Grouping value) {
        this.mode = value;
        return this;
    }

    public App setIconUrl(String value) {
        this.iconUrl = value;
        return this;
    }

    public App setLabel(String value) {
        this.label = value;
        return this;
    }

    public App setOwner(ChildRules value) {
        this.owner = value;
        return this;
    }

    public App setLimitsEnabled(boolean value) {
        this.limitsEnabled = value;
        return this;
    }

    public App setPlatform(Platform value) {
        this.platform = value;
        return this;
    }

    public App setModificationDate(Date value) {
        this.modificationDate = value;
        return this;
    }

    /**
     * Matching is exact and case-sensitive, and name must not be null. Any other name falls
     * through to Android, so no name here yields iOS.
     */
    public App setPlatformByName(String name) {
        if (name.contentEquals("internet"))
            this.platform = Platform.Internet;
        else if (name.contentEquals("phone"))
            this.platform = Platform.Phone;
        else if (name.contentEquals("store"))
            this.platform = Platform.Store;
        else if (name.contentEquals("sms"))
            this.platform = Platform.SMS;
        else if (name.contentEquals("windows"))
            this.platform = Platform.Windows;
        else if (name.contentEquals("osx"))
            this.platform = Platform.OSX;
        else
            this.platform = Platform.Android;

        return this;
    }

    public App disable() {
        this.active = false;
        return this;
    }

    public boolean hasLongAverages() {
        for (int average : averages) {
            // Integer division of seconds by 60. An average of 1860 gives 31 and counts as long,
            // while anything up to 1859 does not.
            if (average / 60 > 30) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds each listed day's usage to its accumulated total, then adds their sum under ThisWeek.
     * Because values are added, every call counts the current usage once more.
     */
    public void accumulateUsage() {
        int sum = 0;
        final List<ReportDay> logDays = ReportDay.getDays();

        for (int d = 0; d < logDays.size(); d++) {
            int u = usage[logDays.get(d).getIndex()];
            sum += u;

            addAccumulatedUsage(u, logDays.get(d));
        }
        addAccumulatedUsage(sum, ReportDay.ThisWeek);
    }

    /**
     * Takes only the quota, time-range, slot-count and blocked settings. The quota list and
     * time-range array are shared with other by reference, so later edits to one show in both.
     */
    public void copyFrom(App other) {

        setQuotas(other.getQuotas());
        setQuotaEnabled(other.isQuotaEnabled());

        setAllowedSlots(other.getAllowedSlots());

        setQuotaDays(other.getQuotaDays());

        setTimeRanges(other.getTimeRanges());
        setTimeRangesEnabled(other.isTimeRangesEnabled());

        setBlocked(other.isBlocked());
    }

    public void applyDefaultQuotas() {
        quotas = buildQuotas();
        quotaDays = 7;
        quotaEnabled = true;
    }

    public void setFlagged(boolean value) {
        this.flagged = value;
    }

    public List<Quota> buildQuotas() {
        List<Quota> quotas = new ArrayList<>();
        if (hasLongAverages()) {
            for (int average : averages) {
                int minutes = average / 60;
                // Rounds up to the next multiple of 15, and an exact multiple still gains 15: 1860
                // s gives 31 minutes plus 14, so 45; 1800 s gives 30 plus 15, so 45; 0 gives 15.
                int mod = 15 - (minutes % 15);
                Quota quota = new Quota();
                quota.setMinutes(minutes + mod);
                quotas.add(quota);
            }
        } else {
            // When no average exceeds 30 minutes, every day gets 30 minutes.
            for (int i = 0; i < 7; i++) {
                Quota quota = new Quota();
                quota.setMinutes(30);
                quotas.add(quota);
            }
        }
        return quotas;
    }

    public void setAllowedSlots(int value) {
        this.allowedSlots = value;
    }

    /**
     * pos must lie within 0..167. Each flip moves allowedSlots by one in the same direction, so
     * the count stays equal to the number of true slots if it was before.
     */
    public void toggleSlot(int pos) {
        if (timeRanges[pos]) {
            allowedSlots--;
            timeRanges[pos] = false;
        } else {
            allowedSlots++;
            timeRanges[pos] = true;
        }
    }

    /**
     * A restriction counts only with limits on and either quota days set with quotas enabled, or
     * at least one allowed slot with time ranges enabled.
     */
    public boolean hasActiveRestriction() {
        if (!isLimitsEnabled()) {
            return  false;
        }
        return (getQuotaDays() > 0 && isQuotaEnabled()) || (getAllowedSlots() > 0 && isTimeRangesEnabled());
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Reads alternating run lengths starting with an allowed run, the format timeRangesToJson
     * writes: [8, 160] makes slots 0–7 allowed and 8–167 not, adding 8 to allowedSlots. Runs past
     * slot 167 are cut off, slots after the last run keep their values, and allowedSlots grows
     * from its current value.
     */
    public App setTimeRangesFromJson(JSONArray values) {
        // An empty array, which timeRangesToJson writes when no slot is allowed, leaves the grid
        // untouched.
        if (values.length() == 0) {
            return this;
        }

        // A JSONException ends the loop and keeps the slots written so far.
        try {
            boolean allowed = true;
            int idx = 0;

            for (int i = 0; i < values.length(); i++) {
                int count = values.getInt(i);
                for (int j = 0; j < count && idx < timeRanges.length; j++) {
                    timeRanges[idx] = allowed;
                    idx++;

                    if (allowed) {
                        allowedSlots++;
                    }
                }
                allowed = !allowed;
            }
        } catch (JSONException e) {

        }

        return this;
    }

    /**
     * Fields depend on flags: "blocked" only when blocking is enabled, quotas only when limits are
     * on and the platform is not iOS, time ranges whenever limits are on. A JSONException stops
     * filling and the partial object is returned.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            if(isBlockingEnabled()) {
                json.put("blocked", blocked);
            }

            if (isLimitsEnabled()) {
                if (getPlatform() != Platform.iOS) {
                    json.put("quotas_enabled",isQuotaEnabled());
                    json.put("quotas", quotasToJson());
                }
                json.put("time_ranges_enabled",isTimeRangesEnabled());
                json.put("time_ranges", timeRangesToJson());
            }
        } catch (JSONException e) {
        }
        return json;
    }

    private JSONArray quotasToJson() {
        final JSONArray array = new JSONArray();
        for (Quota q : quotas) {
            array.put(q.getMinutes());
        }
        return array;
    }

    /**
     * Run-length encodes timeRanges as alternating counts starting with allowed slots, so the
     * first count is 0 when slot 0 is blocked. Each switch writes the finished run and starts the
     * new one at 1 for the current slot: 8 allowed then 160 blocked gives [8, 160], and all
     * allowed gives [168].
     */
    private JSONArray timeRangesToJson() {
        try {
            boolean allowed = true;
            int count = 0;
            final JSONArray array = new JSONArray();

            for (boolean value : timeRanges) {
                if (!value && allowed) {
                    allowed = false;
                    array.put(count);
                    count = 1;
                } else if (value && !allowed) {
                    allowed = true;
                    array.put(count);
                    count = 1;
                } else {
                    count += 1;
                }
            }

            array.put(count);

            // All slots blocked encodes as [0, 168], which is sent as an empty array instead.
            return array.length() == 2 && array.getInt(0) == 0 ? new JSONArray() : array;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sorts by name, then by package name, ignoring case.
     */
    @Override
    public int compareTo(App other) {
        int direction = getName().compareToIgnoreCase(other.getName());
        if (direction == 0) {
            return getPackageName().compareToIgnoreCase(other.getPackageName());
        }

        return direction;
    }

    // Overridden by subclasses.
    public void recalculate() {}

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
