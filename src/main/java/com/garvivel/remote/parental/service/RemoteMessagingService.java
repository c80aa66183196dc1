/*
 * Forwards each new Firebase Cloud Messaging token to this app's components as a broadcast
 * carrying it under the "token_key" extra.
 */
package com.garvivel.remote.parental.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RemoteMessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        Intent intent = new Intent();
        intent.setAction("com.garvivel.remote.parental.intent.action.PUSH_TOKEN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("token_key",token);
        sendBroadcast(intent);
    }
}
