package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Exposes the stored heartbeats as one encoded payload string.
 */
public interface HeartbeatInfo {

    /**
     * Returns a payload built from the stored heartbeats.
     */
    public Task<String> getHeartbeatPayload();
}
