package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps, in shared preferences of its own per subscriber, the days the application ran under each
 * user agent (at most one entry a day) and the time the last global heartbeat was sent.
 */
public class HeartbeatStorage {

    private static final String PREFERENCES_NAME = "HeartbeatStorage.";
    private static final String LAST_SENT_KEY = "last-sent";
    private static final String AGENT_PREFIX = "agent:";

    private final SharedPreferences preferences;

    public HeartbeatStorage(Context context, String subscriberId) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME + subscriberId, Context.MODE_PRIVATE);
    }

    /** Records the day of the given time for the user agent, unless that day is already stored. */
    public synchronized void store(long millis, String userAgent) {
        String day = dayOf(millis);
        for (HeartbeatEntry entry : getEntries()) {
            if (entry.getDates().contains(day)) {
                return;
            }
        }
        Set<String> dates = new HashSet<>(preferences.getStringSet(AGENT_PREFIX + userAgent, Collections.emptySet()));
        dates.add(day);
        preferences.edit().putStringSet(AGENT_PREFIX + userAgent, dates).apply();
    }

    /** The stored days per user agent, each agent's days in order. */
    public synchronized List<HeartbeatEntry> getEntries() {
        List<HeartbeatEntry> entries = new ArrayList<>();
        for (Map.Entry<String, ?> pref : preferences.getAll().entrySet()) {
            if (pref.getKey().startsWith(AGENT_PREFIX) && pref.getValue() instanceof Set) {
                List<String> dates = new ArrayList<>();
                for (Object date : (Set<?>) pref.getValue()) {
                    dates.add(date.toString());
                }
                Collections.sort(dates);
                entries.add(new HeartbeatEntry(pref.getKey().substring(AGENT_PREFIX.length()), dates));
            }
        }
        return entries;
    }

    /** Forgets the stored days; the time of the last global heartbeat stays. */
    public synchronized void clearEntries() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(AGENT_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** True when no global heartbeat was sent yet on the (UTC) day of the given time. */
    public synchronized boolean shouldSend(long millis) {
        if (!preferences.contains(LAST_SENT_KEY)) {
            return true;
        }
        return !dayOf(preferences.getLong(LAST_SENT_KEY, 0)).equals(dayOf(millis));
    }

    /** Records now as the time the global heartbeat was sent. */
    public synchronized void markSent() {
        preferences.edit().putLong(LAST_SENT_KEY, System.currentTimeMillis()).apply();
    }

    private static String dayOf(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
