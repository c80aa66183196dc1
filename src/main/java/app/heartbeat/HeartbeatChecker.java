package app.heartbeat;

/**
 * Tells whether a heartbeat is due for sending now.
 */
public interface HeartbeatChecker {

    /** NONE when no heartbeat is due, GLOBAL when the day's heartbeat is. */
    enum Result {
        NONE,
        GLOBAL
    }

    Result checkHeartbeat(String carrierId);
}
