/*
 * Receives a broadcast, stores its referrer through CampaignParams from the intent, then
 * initializes AnalyticsTracker with the same context.
 */
package com.garvivel.remote.parental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.styleable.AnalyticsTracker;

import app.campaign.CampaignParams;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CampaignParams.storeReferrer(context, intent);
        AnalyticsTracker.initialize(context);
    }
}
