/*
 * Checks offline downloads end to end: setUp writes two episode files into a temporary folder and
 * serves it through SiteServer, and each test opens MainActivity through Page. Tests drive the
 * FilmikingDownloads bridge as the page's script would, then wait for the event scripts the app
 * evaluates. They read the batch record back through list() and fetch /dl/ URLs through the app's
 * request interception, checking status codes, headers and bodies. Batch id s1 is shared by every
 * test, which is why list() is read at index 0.
 */
package com.dordalio.filmiking;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.SiteServer;

/** Offline downloads: FilmikingDownloads and the /dl/ answers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String DL = "https://appassets.androidplatform.net/dl/s1/";
    /**
     * EP1 is filled with a repeating byte pattern, so a reordered or truncated body fails
     * assertArrayEquals; EP2 is ten ASCII digits, so a byte range reads as text, e.g. bytes 2-5
     * give "2345".
     */
    private static final byte[] EP1 = new byte[200_000], EP2 = "0123456789".getBytes();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SiteServer server;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // The cast wraps every 256, e.g. i = 300 stores 44.
        for (int i = 0; i < EP1.length; i++) EP1[i] = (byte) i;
        Files.write(tmp.getRoot().toPath().resolve("ep1.mp4"), EP1);
        Files.write(tmp.getRoot().toPath().resolve("ep2.mp4"), EP2);
        server = SiteServer.start(tmp.getRoot());
        a = Page.open(null);
    }

    @After
    public void tearDown() { server.stop(); }

    /**
     * second is only the URL path of the second item, and its saved file name stays ep2.mp4;
     * passing a path the server lacks makes that item fail.
     */
    private void start(String second) throws Exception {
        Page.call(a, "FilmikingDownloads", "start", "{\"id\":\"s1\",\"title\":\"Show\",\"items\":["
            + "{\"url\":\"https://www.streamhost.example/ep1.mp4\",\"file\":\"ep1.mp4\"},"
            + "{\"url\":\"https://www.streamhost.example/" + second + "\",\"file\":\"ep2.mp4\"}]}");
    }

    private JSONObject listed() throws Exception {
        return new org.json.JSONArray((String) Page.call(a, "FilmikingDownloads", "list")).getJSONObject(0);
    }

    private static byte[] body(WebResourceResponse r) throws Exception {
        return r.getData().readAllBytes();
    }

    private int status(String file, String... headers) {
        return Page.get(a, DL + file, headers).getStatusCode();
    }

    @Test
    public void aBatchIsDownloadedListedAndPlayed() throws Exception {
        start("ep2.mp4");
        // The first progress event must already carry the batch id.
        assertTrue(Page.waitFor("\"type\":\"progress\"").contains("\"id\":\"s1\""));
        Page.waitFor("{\"type\":\"done\",\"id\":\"s1\"}");
        JSONObject b = listed();
        assertEquals("Show", b.getString("title"));
        assertEquals("done", b.getString("state"));
        assertEquals(2, b.getInt("done"));
        // 200_000 + 10 = 200_010 bytes in all.
        assertEquals(EP1.length + EP2.length, b.getLong("bytes"));
        assertFalse(b.getBoolean("expired"));

        WebResourceResponse whole = Page.get(a, DL + "ep1.mp4");
        assertEquals(200, whole.getStatusCode());
        assertEquals("video/mp4", whole.getMimeType());
        assertEquals("bytes", whole.getResponseHeaders().get("Accept-Ranges"));
        assertArrayEquals(EP1, body(whole));
        // Ranges are inclusive: 2-5 is four bytes, and the total after the slash is the file's
        // length.
        WebResourceResponse part = Page.get(a, DL + "ep2.mp4", "Range", "bytes=2-5");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-5/10", part.getResponseHeaders().get("Content-Range"));
        assertEquals("4", part.getResponseHeaders().get("Content-Length"));
        assertArrayEquals("2345".getBytes(), body(part));
    }

    @Test
    public void rangesPathsExpiryAndRemoval() throws Exception {
        start("ep2.mp4");
        Page.waitFor("\"type\":\"done\"");
        // The header name arrives in lower case here and in upper case below, so the app must
        // match it regardless of case; bytes=7- runs to the last byte, 9.
        WebResourceResponse tail = Page.get(a, DL + "ep2.mp4", "range", "bytes=7-");
        assertEquals("bytes 7-9/10", tail.getResponseHeaders().get("Content-Range"));
        assertArrayEquals("789".getBytes(), body(tail));
        // Start 10 equals the length, one past the last byte, so 416.
        assertEquals(416, status("ep2.mp4", "RANGE", "bytes=10-"));

        // Only the batch's whole items are served: not its record, nor files outside its folder.
        Files.write(new File(a.getFilesDir(), "secret.txt").toPath(), EP2);
        assertEquals(404, status("../../secret.txt"));
        assertEquals(404, status(".batch.json"));
        assertEquals(404, status("ep3.mp4"));

        // The expiry is one millisecond in the past, passed as a double because Page.call hands
        // the arguments to a reflective invoke unchanged.
        Page.call(a, "FilmikingDownloads", "setExpiry", "s1", (double) System.currentTimeMillis() - 1);
        assertEquals(404, status("ep1.mp4"));
        assertTrue(listed().getBoolean("expired"));
        // A new start keeps the expiry.
        start("ep2.mp4");
        // Gives the new start looper time to run before checking that the item is still refused.
        Page.run(500);
        assertEquals(404, status("ep1.mp4"));

        Page.call(a, "FilmikingDownloads", "remove", "s1");
        assertEquals("[]", Page.call(a, "FilmikingDownloads", "list"));
        assertFalse(new File(a.getFilesDir(), "downloads/s1").exists());
    }

    @Test
    public void aFailingItemFailsTheBatchAndAStartAgainFetchesWhatIsMissing() throws Exception {
        // A start without title or items ends in an error event and records no batch.
        Page.call(a, "FilmikingDownloads", "start", "{\"id\":\"s1\"}");
        assertTrue(Page.waitFor("\"type\":\"error\"").contains("\"id\":\"s1\""));
        assertEquals("[]", Page.call(a, "FilmikingDownloads", "list"));

        // Clearing the scripts stops the next waitFor from matching the earlier error event.
        Page.scripts.clear();
        start("nothing.mp4");
        // ep1 arrives and ep2 gets 404, so the batch is failed with one item done, and only ep1 is
        // served.
        assertTrue(Page.waitFor("\"type\":\"error\"").contains("HTTP 404"));
        JSONObject b = listed();
        assertEquals("failed", b.getString("state"));
        assertEquals(1, b.getInt("done"));
        assertEquals(200, status("ep1.mp4"));
        assertEquals(404, status("ep2.mp4"));

        // ep1 is gone from the server, so only ep2 may be fetched.
        Files.delete(tmp.getRoot().toPath().resolve("ep1.mp4"));
        // The second item's path now exists, but ep1 is no longer on the server, so this start
        // succeeds only if the ep1 already on disk is not fetched again.
        Files.write(tmp.getRoot().toPath().resolve("nothing.mp4"), EP2);
        start("nothing.mp4");
        Page.waitFor("\"type\":\"done\"");
        assertEquals("done", listed().getString("state"));
    }
}
