/*
 * Holds fixed build constants: a debug flag set off, a version string and a library name.
 */
package app.perf.init;

public final class PerfConstants {
    public static final Boolean debugEnabled = false;
    public static final String version = "20.3.3";
    public static final String libraryName = "FIREPERF";
}
