// Stand-in for Firebase Performance Monitoring's RemoteConfigManager (com.google.firebase.perf.config; firebase-perf
// needs firebase-config, which is not served here): the one shared instance; there is no remote config to fetch.
package com.google.firebase.perf.config;

public class RemoteConfigManager {
    private static final RemoteConfigManager instance = new RemoteConfigManager();

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getInstance() {
        return instance;
    }
}
