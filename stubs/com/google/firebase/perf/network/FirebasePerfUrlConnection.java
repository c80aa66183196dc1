// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection
// (com.google.firebase.perf.network.FirebasePerfUrlConnection; firebase-perf needs firebase-config, which is not
// served here): no performance data is recorded, so the connection is handed back as it was given.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
