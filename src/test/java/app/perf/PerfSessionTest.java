/*
 * Tests PerfSession's proto conversion, its expiry by age, and a round trip through an Android
 * Parcel. The helper builds sessions whose clock always reports one fixed start time moved into
 * the past, so age-dependent behaviour can be checked without waiting.
 */
package app.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.perfproto.SessionProto;
import app.perfproto.SessionVerbosity;
import app.timing.Clock;
import app.timing.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfSessionTest {

    private static PerfSession startedMinutesAgo(String id, long minutes) {
        // Start time in microseconds: elapsed realtime in nanoseconds divided by 1000, minus the
        // minutes in microseconds; for 240 minutes that subtracts 14,400,000,000.
        long start = SystemClock.elapsedRealtimeNanos() / 1000 - TimeUnit.MINUTES.toMicros(minutes);
        // The anonymous Clock returns a new Timer at the same captured start on every call, so the
        // session's start never moves.
        return new PerfSession(id, new Clock() {
            @Override
            public Timer getTime() {
                return new Timer(start);
            }
        });
    }

    @Test
    public void firstVerboseSessionLeadsTheProtoArray() {
        PerfSession a = startedMinutesAgo("a", 0);
        PerfSession b = startedMinutesAgo("b", 0);
        PerfSession c = startedMinutesAgo("c", 0);
        c.setGaugesAndSystemEvents(true);

        // Only c is verbose, and the expected order c, b, a is the input with the verbose session
        // swapped into position 0.
        SessionProto[] protos = PerfSession.toProtoArray(Arrays.asList(a, b, c));

        assertEquals("c", protos[0].getSessionId());
        assertEquals("b", protos[1].getSessionId());
        assertEquals("a", protos[2].getSessionId());
        assertEquals(Collections.singletonList(SessionVerbosity.GAUGES_AND_SYSTEM_EVENTS), protos[0].getSessionVerbosityList());
        assertTrue(protos[2].getSessionVerbosityList().isEmpty());
        // Without a verbose session the first input keeps the lead.
        assertEquals("a", PerfSession.toProtoArray(Arrays.asList(a, b))[0].getSessionId());
        // An empty list gives null rather than an empty array.
        assertNull(PerfSession.toProtoArray(Collections.emptyList()));
    }

    @Test
    public void sessionExpiresAfterItsMaximumLength() {
        // The expiry limit is pinned between 240 and 241 minutes of age.
        assertFalse(startedMinutesAgo("young", 240).isExpired());
        assertTrue(startedMinutesAgo("old", 241).isExpired());
    }

    @Test
    public void sessionSurvivesAParcel() {
        PerfSession session = PerfSession.create();
        session.setGaugesAndSystemEvents(true);
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // The position must be rewound so CREATOR reads from the start of the bytes just written.
        parcel.setDataPosition(0);

        PerfSession read = PerfSession.CREATOR.createFromParcel(parcel);

        // Created ids are 32 lowercase hexadecimal characters.
        assertTrue(session.getSessionId().matches("[0-9a-f]{32}"));
        assertEquals(session.getSessionId(), read.getSessionId());
        assertTrue(read.isGaugesAndSystemEvents());
        parcel.recycle();
    }
}
