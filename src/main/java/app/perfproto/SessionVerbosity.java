package app.perfproto;

/**
 * How much a performance session records beyond its id.
 */
public enum SessionVerbosity {
    SESSION_VERBOSITY_NONE,
    /** The session also collects gauges (CPU, memory) and system events. */
    GAUGES_AND_SYSTEM_EVENTS
}
