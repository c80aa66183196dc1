/*
 * Represents one performance-monitoring session: a random hex identifier, the time it was created,
 * and a flag saying whether gauges and system events are collected for it. create() sets that flag
 * from the configured sampling rate. Sessions are passed between components as parcels and
 * reported as protos, and toProtoArray puts a verbose session first.
 */
package app.perf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.firebase.perf.config.ConfigResolver;

import app.timing.Clock;
import app.timing.Timer;

import app.perfproto.SessionProto;
import app.perfproto.SessionVerbosity;

public class PerfSession implements Parcelable {
    public static final Creator<PerfSession> CREATOR = new Creator<PerfSession>() {
        public PerfSession createFromParcel(Parcel source) {
            return new PerfSession(source);
        }

        public PerfSession[] newArray(int size) {
            return new PerfSession[size];
        }
    };
    private boolean gaugesAndSystemEnabled = false;
    private final Timer creationTime;
    private final String sessionId;

    public int describeContents() {
        return 0;
    }

    /**
     * Returns null for an empty list. The first later session with the verbose flag is swapped
     * into slot 0, and the original first session takes its slot; the first session's own flag is
     * not checked. Example: flags [A off, B off, C on, D on] give [C, B, A, D].
     */
    public static SessionProto[] toProtoArray(List<PerfSession> sessions) {
        if (sessions.isEmpty()) {
            return null;
        }
        SessionProto[] protoSessions = new SessionProto[sessions.size()];
        SessionProto sysLevelSession = sessions.get(0).toProto();
        boolean setFirst = false;
        for (int i = 1; i < sessions.size(); i++) {
            SessionProto session = sessions.get(i).toProto();
            if (!setFirst && sessions.get(i).isGaugesAndSystemEvents()) {
                protoSessions[0] = session;
                protoSessions[i] = sysLevelSession;
                setFirst = true;
            } else {
                protoSessions[i] = session;
            }
        }
        if (!setFirst) {
            protoSessions[0] = sysLevelSession;
        }
        return protoSessions;
    }

    public static PerfSession create() {
        // The UUID string without its dashes is 32 hex characters.
        PerfSession session = new PerfSession(UUID.randomUUID().toString().replace("-", ""), new Clock());
        session.setGaugesAndSystemEvents(shouldSample());
        return session;
    }

    public static boolean shouldSample() {
        ConfigResolver configResolver = ConfigResolver.getInstance();
        // Math.random() is in [0, 1), so a sampling rate of 0 or less never samples. A rate of 1 or
        // more always samples when monitoring is enabled.
        if (configResolver.isPerformanceMonitoringEnabled() && Math.random() < configResolver.getSessionsSamplingRate()) {
            return true;
        }
        return false;
    }

    public SessionProto toProto() {
        SessionProto.Builder sessionBuilder = SessionProto.newBuilder().setSessionId(this.sessionId);
        // The verbosity entry is added only when the flag is set; otherwise the proto carries the
        // id alone.
        if (this.gaugesAndSystemEnabled) {
            sessionBuilder.addSessionVerbosity(SessionVerbosity.GAUGES_AND_SYSTEM_EVENTS);
        }
        return sessionBuilder.build();
    }

    public Timer getCreationTime() {
        return this.creationTime;
    }

    public boolean isExpired() {
        // The duration is truncated to whole minutes and must strictly exceed the maximum. With the
        // maximum at 240, a session 240 minutes 59 seconds old is not yet expired.
        return TimeUnit.MICROSECONDS.toMinutes(this.creationTime.getDurationMicros()) > ConfigResolver.getInstance().getSessionsMaxDurationMinutes();
    }

    public boolean hasGaugesAndSystemEvents() {
        return this.gaugesAndSystemEnabled;
    }

    /**
     * Returns the same flag as hasGaugesAndSystemEvents.
     */
    public boolean isGaugesAndSystemEvents() {
        return this.gaugesAndSystemEnabled;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setGaugesAndSystemEvents(boolean gaugesAndSystemEnabled) {
        this.gaugesAndSystemEnabled = gaugesAndSystemEnabled;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the parcel constructor: id, then the flag as one byte, then
        // the creation timer.
        dest.writeString(this.sessionId);
        dest.writeByte(this.gaugesAndSystemEnabled ? (byte) 1 : 0);
        dest.writeParcelable(this.creationTime, 0);
    }

    /**
     * The creation time is read from the clock once, here, and isExpired measures the session's
     * age from it.
     */
    public PerfSession(String sessionId, Clock clock) {
        this.sessionId = sessionId;
        this.creationTime = clock.getTime();
    }

    private PerfSession(Parcel in) {
        this.sessionId = in.readString();
        boolean enabled = false;
        // Any nonzero byte reads as enabled.
        if (in.readByte() != 0) {
            enabled = true;
        }
        this.gaugesAndSystemEnabled = enabled;
        this.creationTime = (Timer) in.readParcelable(Timer.class.getClassLoader());
    }
}
