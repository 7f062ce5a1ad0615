/*
 * Checks push messaging: the FilmikingPush bridge and the app's FcmService are driven under
 * Robolectric, and their effects are read from the scripts the app evaluates, the permission
 * requests the activity makes and the notifications posted. One test follows the permission
 * request until the grant, one a fresh token, and one a message, from its notification through the
 * tap intent to the page's hash.
 */
package com.dordalio.filmiking;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void enableAsksOnceAndHandsTheTokenToThePage() throws Exception {
        MainActivity a = Page.open(null);
        // Before any grant the bridge reports "ask".
        assertEquals("ask", Page.call(a, "FilmikingPush", "permission"));
        Page.call(a, "FilmikingPush", "enable");
        // The token reaches the page before the permission request is answered.
        String token = Page.waitFor("filmikingPushToken(");
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, r.requestedPermissions);

        // the user answers: the token is fetched again; once granted, enable() asks no more
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        Page.scripts.clear();
        // Result 0 is PERMISSION_GRANTED; the scripts were cleared so waitFor finds the token sent
        // after the answer, not the earlier one.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{0});
        assertEquals(token, Page.waitFor("filmikingPushToken("));
        assertEquals("granted", Page.call(a, "FilmikingPush", "permission"));
        Page.call(a, "FilmikingPush", "enable");
        Page.run(200);
        // The same request object means enable() made no new permission request once granted.
        assertSame(r, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void aNewTokenReachesThePage() throws Exception {
        Page.open(null);
        Robolectric.setupService(FcmService.class).onNewToken("tok:2");
        // The page function is called only if the page has defined it.
        assertEquals("window.filmikingPushToken && window.filmikingPushToken(\"tok:2\")",
            Page.waitFor("filmikingPushToken("));
    }

    @Test
    public void aPushedMessageShowsOneNotificationWhoseTapOpensItsLink() throws Exception {
        MainActivity a = Page.open(null);
        FcmService s = Robolectric.setupService(FcmService.class);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        RemoteMessage m = new RemoteMessage(Map.of("link", "#/watch/ab1/2"), "New episode", "Ep 2 is out");

        // not permitted yet, and data-only: nothing is posted
        s.onMessageReceived(m);
        shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // Permission is granted now, but this message has no title or text, so still nothing is
        // posted.
        s.onMessageReceived(new RemoteMessage(Map.of(), null, null));
        assertEquals(0, shadowOf(nm).size());

        s.onMessageReceived(m);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("New episode", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ep 2 is out", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        assertEquals(a.getColor(R.color.notify_accent), n.color);
        // The notification clears itself when tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        WebView w = Page.web(a);
        // Reports the page loaded before the tap's intent arrives through newIntent; its link then
        // shows up as a location.hash assignment with its slashes escaped as \/.
        shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
        Page.activity.newIntent(tap);
        assertEquals("location.hash = \"#\\/watch\\/ab1\\/2\"", Page.waitFor("location.hash"));
    }
}
