/*
 * Exercises MainActivity as a whole under Robolectric: the responses for bundled assets, deep
 * links from the "link" extra and from view URLs, which navigations leave the WebView, file
 * chooser results, back navigation and the report made on resume. The checks read what the app did
 * through shadows (last loaded URL, next started activity, latest toast) or through Page.scripts,
 * the JavaScript the app ran. hashFor and navigate invoke the WebViewClient callbacks by hand,
 * since no real page loads.
 */
package com.dordalio.filmiking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** The jobs that the first commit holds whole: start page, deep links, leaving the app, files, back, resume. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dordalio.filmiking")
public class AppTest {
    private static final String START = "https://appassets.androidplatform.net/index.html";

    @Test
    public void servesStartPageAndAssets() throws Exception {
        MainActivity a = Page.open(null);
        assertEquals(START, shadowOf(Page.web(a)).getLastLoadedUrl());
        // The bare root is answered as HTML and a missing asset as 404, while a URL on another
        // host gets null from the app.
        assertEquals("text/html", Page.get(a, "https://appassets.androidplatform.net/").getMimeType());
        assertEquals("text/plain", Page.get(a, "https://appassets.androidplatform.net/web-version.txt").getMimeType());
        assertEquals(404, Page.get(a, "https://appassets.androidplatform.net/missing.js").getStatusCode());
        assertNull(Page.get(a, "https://other.example/index.html"));
    }

    private static String hashFor(Intent i) throws Exception {
        MainActivity a = Page.open(i);
        // No hash may be set before onPageFinished, which is fired by hand next. The 700 ms run
        // lets any delayed hash script appear.
        assertTrue(Page.scripts.toString(), Page.scripts.stream().noneMatch(s -> s.startsWith("location.hash")));
        WebView w = Page.web(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, START);
        Page.run(700);
        // substring(16) drops "location.hash = " and the escaped slashes are restored, so the
        // quoted value is left. The result is null if no hash was set.
        return Page.scripts.stream().filter(s -> s.startsWith("location.hash = "))
            .map(s -> s.substring(16).replace("\\/", "/")).findFirst().orElse(null);
    }

    private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    @Test
    public void deepLinksWaitForThePage() throws Exception {
        assertEquals("\"#/movie/7\"", hashFor(new Intent().putExtra("link", "#/movie/7")));
        // A view URL on the app's link host maps /s/ID?ep=N to #/watch/ID/N. Both ep=0 and a
        // missing ep give episode 1, and a trailing slash is accepted.
        assertEquals("\"#/watch/ab_1/3\"", hashFor(view("https://www.streamhost.example/s/ab_1?ep=3")));
        assertEquals("\"#/watch/ab_1/1\"", hashFor(view("https://www.streamhost.example/s/ab_1?ep=0")));
        assertEquals("\"#/watch/ab_1/1\"", hashFor(view("https://www.streamhost.example/s/ab_1/")));
        // Another host, another path, or a link without a leading "#" sets nothing.
        assertNull(hashFor(view("https://other.example/s/ab_1?ep=3")));
        assertNull(hashFor(view("https://www.streamhost.example/x/ab_1")));
        assertNull(hashFor(new Intent().putExtra("link", "/movie/7")));
        // A link tapped while the page is up arrives through onNewIntent and goes in at once.
        Page.activity.newIntent(new Intent().putExtra("link", "#/show/9"));
        // The value is written as a JSON string, with each "/" escaped.
        assertEquals("location.hash = \"#\\/show\\/9\"", Page.scripts.get(Page.scripts.size() - 1));
    }

    /**
     * True means the app took the URL away from the WebView; false means the WebView loads it
     * itself.
     */
    private static boolean navigate(MainActivity a, String url) {
        WebView w = Page.web(a);
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, Page.request(url));
    }

    @Test
    public void leavesTheAppForOtherLinks() throws Exception {
        MainActivity a = Page.open(null);
        assertFalse(navigate(a, "https://appassets.androidplatform.net/#/home"));
        // The host is matched ignoring case. A host that only ends in the same letters does not
        // match, so it is opened with ACTION_VIEW.
        assertFalse(navigate(a, "https://api.RAZORPAY.com/pay"));
        assertTrue(navigate(a, "https://badrazorpay.com/pay"));
        assertEquals("https://badrazorpay.com/pay", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(navigate(a, "tel:123"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // With no app for it, an intent: link opens its fallback and upi: shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that nothing resolves fails, so only this
        // fallback URL has a handler.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(view("https://fallback.example/x"),
            ShadowResolveInfo.newResolveInfo("Browser", "browser", "Browser"));
        navigate(a, "intent://scan/#Intent;scheme=zxing;package=com.missing;"
            + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2Fx;end");
        // The fallback was percent-encoded inside the intent: link and arrives decoded.
        assertEquals("https://fallback.example/x", shadowOf(a).getNextStartedActivity().getDataString());
        navigate(a, "upi://pay?pa=x@y");
        Page.run(100);
        assertEquals("No UPI app found on this phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnswersOnce() throws Exception {
        MainActivity a = Page.open(null);
        WebView w = Page.web(a);
        AtomicReference<Uri[]> got = new AtomicReference<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // True tells the WebView that the app will answer the callback.
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, got::set, params));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The pick intent is built from the accept types and the multiple mode; createIntent
        // returns null here.
        assertEquals("video/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("a", Uri.parse("content://x/1")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, data);
        assertEquals(2, got.get().length);
        // Set to a non-null value first, so the null checked below comes from the cancelled
        // callback and not from the earlier answer.
        got.set(new Uri[0]);
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, got::set, params);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    @Test
    public void backWalksHistoryThenFinishes() {
        MainActivity a = Page.open(null);
        shadowOf(Page.web(a)).pushEntryToHistory("https://appassets.androidplatform.net/#/a");
        shadowOf(Page.web(a)).pushEntryToHistory("https://appassets.androidplatform.net/#/b");
        // The first back steps to the earlier history entry. With no earlier entry left, the
        // second back finishes the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(Page.web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void reportsAwayTimeButNotQuietReturns() throws Exception {
        MainActivity a = Page.open(null);
        Page.activity.pause();
        Page.run(31_000);
        Page.activity.resume();
        // The away time is in milliseconds, so the 31 000 ms pause makes the argument start with
        // 310.
        assertTrue(Page.waitFor("filmikingAppResumed(").contains("(310"));
        Page.scripts.clear();
        // Leaving through the app's own startActivity is a quiet return, so nothing is reported
        // even after the same pause.
        a.startActivity(view("https://elsewhere.example/"));
        Page.activity.pause();
        Page.run(31_000);
        Page.activity.resume();
        Page.run(100);
        assertTrue(Page.scripts.stream().noneMatch(s -> s.contains("filmikingAppResumed(")));
    }
}
