/*
 * Checks web and native updates, sharing and ad ids against files written into a temporary folder
 * that SiteServer serves: release.json offers updates and config.json gives ad ids. Each test
 * writes its files, opens MainActivity through Page, and follows the app through the scripts it
 * evaluates, the activities it starts, its log, its preferences and the index page it answers at
 * START. Web updates go from staged, to served after restart, to kept once booted or rolled back
 * when never booted; native updates go through the download, the install permission and the
 * installer or store link.
 */
package com.dordalio.filmiking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import stub.server.SiteServer;

/** Updates, share and live ad ids, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * page() reads the body the app answers for this URL, so it shows which web copy is being
     * served.
     */
    private static final String START = "https://appassets.androidplatform.net/index.html";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Path dir;
    private SiteServer server;

    @Before
    public void serve() throws Exception {
        dir = tmp.getRoot().toPath();
        server = SiteServer.start(dir.toFile());
        // FileProvider caches the first test's data dir; each test has a new one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stop() { server.stop(); }

    private void write(String name, String text) throws Exception {
        // Single quotes become double quotes so JSON can be written inline; text meant to hold an
        // apostrophe would be turned into a quote too.
        Files.write(dir.resolve(name), text.replace('\'', '"').getBytes());
    }

    private static String page(MainActivity a) throws Exception {
        return new String(Page.get(a, START).getData().readAllBytes());
    }

    /**
     * Polls up to 50 times with 100 ms of looper time each, and gives null if no activity was
     * started by then.
     */
    private static Intent started() throws Exception {
        Intent i = null;
        for (int n = 0; i == null && n < 50; n++) {
            Page.run(100);
            i = shadowOf(Page.activity.get()).getNextStartedActivity();
        }
        return i;
    }

    /**
     * w.zip holds a single index.html whose text is "v2", and release.json offers it as web
     * version 2 for native 1 and up.
     */
    private void offer() throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve("w.zip")))) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write("v2".getBytes());
        }
        write("release.json", "{'web':{'version':2,'minNative':1,'file':'w.zip'}}");
    }

    /**
     * Waits for the event that reports web version 2 ready, restarts, and expects the served index
     * to be "v2".
     */
    private static void restart(MainActivity a) throws Exception {
        Page.waitFor("\"webReady\":2");
        Page.call(a, "FilmikingApp", "restart");
        Page.run(100);
        assertEquals("v2", page(a));
    }

    @Test
    public void webUpdateIsServedAndKeptOnceBooted() throws Exception {
        offer();
        MainActivity a = Page.open(null);
        restart(a);
        Page.call(a, "FilmikingApp", "booted");
        // A fresh open after booted still serves v2.
        assertEquals("v2", page(Page.open(null)));
    }

    @Test
    public void badOffersAndFailedTrialsAreDropped() throws Exception {
        offer();
        byte[] b = Files.readAllBytes(dir.resolve("w.zip"));
        // The extra file is literally named w.zip?short and is one byte shorter than w.zip.
        Files.write(dir.resolve("w.zip?short"), Arrays.copyOf(b, b.length - 1));
        // Sized from w.zip?short, but the app fetches w.zip (a query is no part of the path).
        write("release.json", "{'web':{'version':3,'minNative':1,'file':'w.zip?short'}}");
        MainActivity a = Page.open(null);
        // Polls up to 50 times with one second of looper time each until the update tag has logged
        // something.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("FilmikingUpdate").isEmpty(); i++) Page.run(1000);
        assertTrue(ShadowLog.getLogsForTag("FilmikingUpdate").get(0).msg.endsWith("larger than expected"));
        // Needs native 2; the native offer's event shows the reply was read.
        write("release.json", "{'native':{'versionCode':2,'file':'w.zip'},'web':{'version':3,'minNative':2,'file':'w.zip'}}");
        Page.call(a, "FilmikingApp", "check");
        Page.waitFor("\"update\"");
        // Neither staged 3, so 2 is still newer.
        offer();
        // After this check the offer is version 2 again, and restart expects it to be served.
        Page.call(a, "FilmikingApp", "check");
        restart(a);
        // Never booted: the watchdog rolls back.
        var w = Page.web(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, START);
        // No booted call follows the load, and just over 20 seconds of looper time pass, after
        // which the index holds "Filmiking" and not "v2".
        Page.run(20_100);
        assertTrue(page(a).contains("Filmiking"));
        // and its new check skips the failed copy.
        Page.scripts.clear();
        // The real sleep gives the background check time to run; no event then reports version 2
        // ready.
        Thread.sleep(500);
        Page.run(500);
        assertFalse(Page.scripts.toString().contains("webReady\":2"));
    }

    @Test
    public void nativeUpdateOpensTheInstaller() throws Exception {
        write("app.apk", "APK");
        write("app.apk?bad", "APX");
        // minSupported 2 above the current native version makes the update required; size is 3
        // from the three bytes of "APK", and store is false because no install source is set yet.
        write("release.json", "{'native':{'versionCode':2,'versionName':'2.0','notes':'Fixes','minSupported':2,'file':'app.apk'}}");
        MainActivity a = Page.open(null);
        Page.waitFor("\"update\"");
        assertTrue(((String) Page.call(a, "FilmikingApp", "info")).contains("\"update\":{\"versionCode\":2,"
            + "\"versionName\":\"2.0\",\"notes\":\"Fixes\",\"size\":3,\"required\":true,\"store\":false"));
        var pm = shadowOf(a.getPackageManager());
        // With installs not permitted, the app opens the unknown sources setting once the download
        // is ready; after the grant, pause and resume make it open the installer with a
        // FileProvider URI.
        pm.setCanRequestPackageInstalls(false);
        Page.call(a, "FilmikingApp", "installUpdate");
        Page.waitFor("\"stage\":\"downloading\"");
        assertTrue(Page.waitFor("\"stage\":\"ready\"").contains("\"progress\":1"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started().getAction());
        pm.setCanRequestPackageInstalls(true);
        Page.activity.pause().resume();
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("com.dordalio.filmiking.updates", i.getData().getAuthority());

        // "APX" has the same length as "APK", so the check that fails below is not a size
        // mismatch.
        write("release.json", "{'native':{'versionCode':3,'file':'app.apk?bad'}}");
        a = Page.open(null);
        Page.waitFor("\"update\"");
        Page.call(a, "FilmikingApp", "installUpdate");
        assertTrue(Page.waitFor("\"stage\":\"failed\"").contains("\"error\":\"download check failed\""));
        // With the store's package as installer, installUpdate opens the store page instead of
        // downloading.
        pm.setInstallSourceInfo(a.getPackageName(), null, "com.android.vending");
        Page.call(a, "FilmikingApp", "installUpdate");
        assertEquals("market://details?id=com.dordalio.filmiking", started().getDataString());
    }

    /**
     * Expects a chooser wrapping an ACTION_SEND intent and returns the wrapped intent.
     */
    private static Intent share(MainActivity a, String poster) throws Exception {
        Page.call(a, "FilmikingShare", "share", "Dune", "Watch Dune", poster);
        Intent c = started();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        return s;
    }

    @Test
    public void shareSendsThePosterOrText() throws Exception {
        write("p.jpg", "JPEG");
        MainActivity a = Page.open(null);
        // An https poster the server has is sent as a JPEG stream with a read grant; an http URL
        // or a missing file falls back to plain text.
        Intent s = share(a, "https://www.streamhost.example/p.jpg");
        assertEquals("image/jpeg", s.getType());
        assertEquals("com.dordalio.filmiking.updates", s.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
        assertTrue((s.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("text/plain", share(a, "http://www.streamhost.example/p.jpg").getType());
        assertEquals("text/plain", share(a, "https://www.streamhost.example/none.jpg").getType());
    }

    private static boolean ready(MainActivity a, String what) throws Exception {
        // Polls the given bridge flag for up to 50 seconds of looper time.
        for (int i = 0; i < 50 && !(boolean) Page.call(a, "FilmikingAds", what); i++) Page.run(1000);
        return (boolean) Page.call(a, "FilmikingAds", what);
    }

    @Test
    public void liveAdIdsAreCachedAndUsed() throws Exception {
        // With no server, ads still become ready from the ids the app has without config.json.
        server.stop();
        assertTrue(ready(Page.open(null), "ready"));
        server = SiteServer.start(dir.toFile());
        write("config.json", "{'ads':{'interstitial':'ca-app-pub-9','rewarded':'x/1','live':true}}");
        MainActivity a = Page.open(null);
        assertTrue(ready(a, "rewardedReady"));
        // The stand-in fills only ca-app-pub-.../... ids: the live one is in use.
        assertFalse((boolean) Page.call(a, "FilmikingAds", "ready"));
        var p = a.getSharedPreferences("ads", 0);
        assertEquals("ca-app-pub-9", p.getString("interstitial", null));
        // The interstitial id from config was cached, while x/1 was not stored; yet rewardedReady
        // came true, so the rewarded slot kept an id that loads.
        assertFalse(p.contains("rewarded"));
    }
}
