/*
 * Receives Firebase Cloud Messaging events. A new registration token goes to the live MainActivity,
 * which hands it to the page's window.filmikingPushToken. A pushed message is shown as a
 * notification on the app's one channel, which MainActivity creates through ensureChannel before
 * its first page load. Tapping it opens MainActivity with the message's "link" data as the "link"
 * extra; MainActivity is singleTask, so while open it gets the intent in onNewIntent, otherwise
 * openLink reads it at launch, and either writes the link into location.hash. Nothing is posted
 * while notifications are not permitted, nor for a data-only message, which has no title or body.
 */
package com.dordalio.filmiking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {
    /** Id of the app's notification channel (API 26 and up). */
    private static final String CHANNEL = "filmiking";

    // Creating a channel that already exists only updates its name, so this may run on every launch.
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= 26) c.getSystemService(NotificationManager.class)
            .createNotificationChannel(NewerApis.createChannel(CHANNEL, "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public void onNewToken(String token) {
        // Read once, since onDestroy may clear it meanwhile; with no live activity the page gets
        // the token from its next FilmikingPush.enable() instead.
        MainActivity a = MainActivity.current;
        if (a != null) a.deliverPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Below API 33 posting needs no runtime permission, as in MainActivity.notifPermission.
        RemoteMessage.Notification n = message.getNotification();
        if (n == null || Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        // The time serves as notification id and request code, so each message keeps its own
        // notification and its own PendingIntent, whose extras are not merged with another's.
        int id = (int) System.currentTimeMillis();
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("link", message.getData().get("link"));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        getSystemService(NotificationManager.class).notify(id, b
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(getColor(R.color.notify_accent))
            .setContentTitle(n.getTitle())
            .setContentText(n.getBody())
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE))
            .build());
    }
}
