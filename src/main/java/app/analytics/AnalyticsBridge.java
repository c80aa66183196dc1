/*
 * Declares the calls an analytics backend must offer: logging events and screens with a Bundle of
 * parameters, setting and reading properties, storing and querying EventRecord entries, counting
 * by a string key, and subscribing an EventCallback.
 */
package app.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AnalyticsBridge {

    /**
     * A mutable holder with public fields and no checks, so callers fill in any subset; time
     * fields default to 0 and references to null.
     */
    class EventRecord {
        public long endTime;
        public String name;
        public long startTime;
        public long timestamp;
        public String category;
        public String label;
        public Object value;

        public EventRecord() {
        }
    }

    /**
     * EventCallback and Subscription declare no methods, so here they only type what subscribe
     * takes and returns.
     */
    public interface EventCallback {
    }

    public interface Subscription {
    }

    public abstract int count(String str);

    public abstract Map<String, Object> getProperties(boolean z);

    public abstract void logEvent(String str, String str2, Bundle bundle);

    public abstract void logScreen(String str, String str2, Bundle bundle);

    public abstract List<EventRecord> queryEvents(String str, String str2);

    public abstract void setProperty(String str, String str2, Object obj);

    public abstract void store(EventRecord eventRecord);

    public abstract Subscription subscribe(String str, EventCallback eventCallback);
}
