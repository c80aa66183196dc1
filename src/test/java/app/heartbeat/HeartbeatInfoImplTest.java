/*
 * Checks under Robolectric that HeartbeatInfoImpl stores at most one heartbeat per day when there
 * is a registrant, and stores none without one. It also checks that stored days come back as one
 * Base64, gzip-compressed JSON payload that empties the store once read, and that a global
 * heartbeat is due only on the first check of a day. All three tests build the implementation
 * through one helper around the same HeartbeatStorage, so what it writes is what the test
 * inspects.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatInfoImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The helper hands this exact instance to the implementation, so getEntries reads back what
     * flushHeartbeats wrote.
     */
    private final HeartbeatStorage storage = new HeartbeatStorage(context, "test");

    private HeartbeatInfoImpl heartbeats(Set<HeartbeatRegistrant> registrants) {
        // Runnable::run executes submitted work on the calling thread, so flush and payload work
        // has finished before getResult is read. The nested supplier always yields "app/1.0", the
        // agent the payload assertion expects.
        return new HeartbeatInfoImpl(() -> storage, registrants, Runnable::run, () -> () -> "app/1.0", context);
    }

    @Test
    public void storedDaysComeBackAsOneCompressedPayload() throws Exception {
        HeartbeatInfoImpl heartbeats = heartbeats(Collections.singleton(new HeartbeatRegistrant() {}));
        heartbeats.flushHeartbeats();
        heartbeats.flushHeartbeats(); // the same day is kept once

        // getResult is read at once, which only works because the executor above ran the work
        // inline.
        JSONObject payload = decode(heartbeats.getHeartbeatPayload().getResult());

        assertEquals("2", payload.getString("version"));
        assertEquals(1, payload.getJSONArray("heartbeats").length());
        JSONObject heartbeat = payload.getJSONArray("heartbeats").getJSONObject(0);
        assertEquals("app/1.0", heartbeat.getString("agent"));
        assertEquals(1, heartbeat.getJSONArray("dates").length());
        // Only the yyyy-MM-dd shape is checked, because the stored day depends on when the test
        // runs.
        assertTrue(heartbeat.getJSONArray("dates").getString(0).matches("\\d{4}-\\d\\d-\\d\\d"));
        // read once: the entries are gone
        assertEquals(0, decode(heartbeats.getHeartbeatPayload().getResult()).getJSONArray("heartbeats").length());
    }

    @Test
    public void nothingIsStoredWithoutRegistrants() {
        heartbeats(Collections.emptySet()).flushHeartbeats();
        // With an empty registrant set, flushing must leave the store untouched.
        assertTrue(storage.getEntries().isEmpty());
    }

    @Test
    public void globalHeartbeatIsDueOnceADay() {
        HeartbeatInfoImpl heartbeats = heartbeats(Collections.emptySet());
        // Both checks fall on the same day, so the first finds the global heartbeat due and the
        // second finds it already recorded.
        assertEquals(HeartbeatChecker.Result.GLOBAL, heartbeats.checkHeartbeat("carrier"));
        assertEquals(HeartbeatChecker.Result.NONE, heartbeats.checkHeartbeat("carrier"));
    }

    private static JSONObject decode(String payload) throws Exception {
        // The payload is decoded as URL-safe Base64 with no line wrapping and no '=' padding, then
        // gunzipped and read as UTF-8 JSON; other flags would reject or misread it.
        byte[] compressed = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
