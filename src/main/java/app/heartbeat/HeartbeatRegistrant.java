package app.heartbeat;

/**
 * Marks a component that wants heartbeats recorded; with none registered nothing is stored.
 */
public interface HeartbeatRegistrant {
}
