/*
 * Empty Application subclass that adds nothing to the platform's Application.
 */
package com.garvivel.remote.parental;

import android.app.Application;

public class AnalyticsApplication extends Application {
}
