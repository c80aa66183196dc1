package app.timing;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * A point in time on the monotonic clock (microseconds since boot, sleep included), from which the
 * time passed since is measured. It survives being written to a parcel.
 */
public class Timer implements Parcelable {
    public static final Creator<Timer> CREATOR = new Creator<Timer>() {
        public Timer createFromParcel(Parcel source) {
            return new Timer(source.readLong());
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    private final long startMicros;

    /** Starts now. */
    public Timer() {
        this(nowMicros());
    }

    /** Started at the given time, in microseconds since boot. */
    public Timer(long startMicros) {
        this.startMicros = startMicros;
    }

    public long getDurationMicros() {
        return nowMicros() - startMicros;
    }

    private static long nowMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startMicros);
    }
}
