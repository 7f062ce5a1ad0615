/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service an app extends,
 * and registers for the com.google.firebase.MESSAGING_EVENT action, to hear of a new registration
 * token (onNewToken) and of each message sent to the device (onMessageReceived). Both do nothing
 * until overridden; nothing binds to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
