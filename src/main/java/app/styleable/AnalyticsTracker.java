/*
 * Keeps one static Account and offers static logging and lifecycle hooks whose bodies are empty,
 * so calls other than setSession have no effect.
 */
package app.styleable;

import android.content.Context;

import app.account.Account;

public class AnalyticsTracker {

    /**
     * Shared by every caller; each setSession call replaces the previous account.
     */
    private static Account session;

    public static void setSession(Account account) {
        session = account;
    }

    public static void initialize(final Context context) {
    }

    public static void logMessage(String message) {
    }

    static void logEvent(String category, String action, String label) {
    }

    public static void trackStart(final Context context) {
    }

    public static void trackStop(final Context context) {
    }
}
