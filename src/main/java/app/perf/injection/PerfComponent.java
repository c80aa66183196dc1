package app.perf.injection;

import app.perf.init.PerfInitializer;

/**
 * The performance-monitoring graph: hands out its one initializer.
 */
public interface PerfComponent {

    PerfInitializer getPerfInitializer();
}
