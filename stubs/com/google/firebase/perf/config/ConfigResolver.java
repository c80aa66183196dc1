// Stand-in for Firebase Performance Monitoring's ConfigResolver (com.google.firebase.perf.config; firebase-perf needs
// firebase-config, which is not served here). With no remote config, it answers from the application's manifest
// meta-data (firebase_performance_collection_enabled, sessions_sampling_percentage,
// sessions_max_length_minutes) and otherwise with the library's defaults: enabled, 1% of sessions, 240 minutes.
package com.google.firebase.perf.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ConfigResolver {
    private static final ConfigResolver instance = new ConfigResolver();

    private Bundle metadata = new Bundle();

    private ConfigResolver() {
    }

    public static synchronized ConfigResolver getInstance() {
        return instance;
    }

    public synchronized void setApplicationContext(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metadata = info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            metadata = new Bundle();
        }
    }

    public synchronized boolean isPerformanceMonitoringEnabled() {
        return metadata.getBoolean("firebase_performance_collection_enabled", true);
    }

    /** The share of sessions, from 0 to 1, that collect gauges and system events. */
    public synchronized double getSessionsSamplingRate() {
        return metadata.getFloat("sessions_sampling_percentage", 1f) / 100.0;
    }

    public synchronized long getSessionsMaxDurationMinutes() {
        return metadata.getInt("sessions_max_length_minutes", 240);
    }
}
