// Stand-in for Firebase Performance Monitoring's SessionManager (com.google.firebase.perf.session; firebase-perf needs
// firebase-config, which is not served here): the one shared instance. There are no gauges (CPU, memory) to read
// here, so starting their collection only records that it was asked for.
package com.google.firebase.perf.session;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private boolean gaugeCollectionInitialized;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void initializeGaugeCollection() {
        gaugeCollectionInitialized = true;
    }
}
