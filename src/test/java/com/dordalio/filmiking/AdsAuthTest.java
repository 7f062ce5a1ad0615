/*
 * Checks ads and Google sign-in by calling the page's FilmikingAds and FilmikingAuth methods
 * through Page and reading back the scripts the app runs in the WebView. The ad tests wait for the
 * three full-screen kinds to load, show each until it runs out, and expect replacements to load.
 * The banner test checks where one AdView sits and that it is reused. The retry test counts logged
 * load failures against the clock. CredentialManager.account is static, so it is cleared after
 * each test.
 */
package com.dordalio.filmiking;

import static org.junit.Assert.*;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.credentials.CredentialManager;
import com.google.android.gms.ads.AdView;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Ads and Continue with Google through the page's FilmikingAds and FilmikingAuth interfaces. */
@RunWith(RobolectricTestRunner.class)
public class AdsAuthTest {
    @After
    public void signOut() { CredentialManager.account = null; }

    private static void ads(MainActivity a, String method, Object... args) throws Exception {
        Page.call(a, "FilmikingAds", method, args);
    }

    /** Runs the app until the ready getter m answers true, for up to 10 s. */
    private static boolean ready(MainActivity a, String m) throws Exception {
        // Each round runs the app for 100 ms. The call after the loop reports the final state, so
        // a getter still false after 100 rounds returns false and the caller's assertTrue fails,
        // naming that getter.
        for (int i = 0; i < 100 && !(Boolean) Page.call(a, "FilmikingAds", m); i++) Page.run(100);
        return (Boolean) Page.call(a, "FilmikingAds", m);
    }

    @Test
    public void adsLoadAtLaunchShowAndLoadTheNext() throws Exception {
        MainActivity a = Page.open(null);
        String[] getters = {"ready", "rewardedReady", "riReady"};
        for (String m : getters) assertTrue(m, ready(a, m));
        // Each second call finds the ad taken by the first and the next one not loaded yet.
        ads(a, "show");
        ads(a, "show");
        ads(a, "showRewarded", "user-1", "{\"title\":7}");
        ads(a, "showRewardedInterstitial");
        ads(a, "showRewardedInterstitial");
        Page.run(100);
        // Each callback is the text after "&& window.", which is 10 characters long. The rewarded
        // ad is shown only once, so it has no failure entry. A second interstitial reports
        // unavailable, while a second rewarded interstitial reports failed.
        assertEquals("filmikingAdDone('shown') filmikingAdDone('unavailable') filmikingRewardDone('earned') "
                + "filmikingRewardDone('closed') filmikingRiDone('earned') filmikingRiDone('closed') "
                + "filmikingRiDone('failed')",
            Page.scripts.stream().filter(s -> s.contains("Done("))
                .map(s -> s.substring(s.indexOf("&& window.") + 10)).collect(Collectors.joining(" ")));
        for (String m : getters) assertTrue(m, ready(a, m));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerSitsAtTheBottomAndIsReused() throws Exception {
        MainActivity a = Page.open(null);
        ViewGroup root = (ViewGroup) Page.web(a).getParent();
        ads(a, "banner", true, 50);
        Page.run(100);
        assertEquals(2, root.getChildCount());
        AdView banner = (AdView) root.getChildAt(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, lp.gravity);
        // xhdpi is density 2, so the 50 dp passed to banner becomes a 100 px bottom margin.
        assertEquals(100, lp.bottomMargin);
        ads(a, "banner", false, 0);
        Page.run(100);
        assertEquals(View.GONE, banner.getVisibility());
        // Showing it again must reuse the hidden AdView rather than add a second view.
        ads(a, "banner", true, 0);
        Page.run(100);
        assertEquals(2, root.getChildCount());
        assertSame(banner, root.getChildAt(1));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // lp was read before the banner was hidden, so the new margin has to be set on the
        // banner's existing params.
        assertEquals(0, lp.bottomMargin);
    }

    private static long failures() {
        return ShadowLog.getLogsForTag("Filmiking").stream().filter(l -> l.msg.startsWith("ad load failed")).count();
    }

    @Test
    public void unitThatCannotLoadIsRetriedWithBackoff() throws Exception {
        // An app id (with "~") cached in place of the interstitial unit id (with "/").
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0).edit()
            .putString("interstitial", "ca-app-pub-0000000000000000~0000000000").commit();
        MainActivity a = Page.open(null);
        for (int i = 0; i < 100 && failures() == 0; i++) Page.run(100);
        assertEquals(1, failures());
        // The first failure is seen within one 100 ms step. No retry has happened 14.8 s later but
        // one has by 15.1 s, and none 29.7 s after that but one by 30.1 s, so the delay starts
        // near 15 s and doubles.
        Page.run(14_800);
        assertEquals(1, failures());
        Page.run(300);
        assertEquals(2, failures());
        Page.run(29_700);
        assertEquals(2, failures());
        Page.run(400);
        assertEquals(3, failures());
        assertFalse((Boolean) Page.call(a, "FilmikingAds", "ready"));
    }

    private static JSONObject signIn(MainActivity a) throws Exception {
        // Cleared so that waitFor matches this call's result and not an earlier sign-in's.
        Page.scripts.clear();
        Page.call(a, "FilmikingAuth", "googleSignIn", "web-client-9");
        String s = Page.waitFor("filmikingGoogleResult(");
        // Keeps what lies between "Result(" (7 characters) and the closing parenthesis, which is
        // the JSON object.
        return new JSONObject(s.substring(s.lastIndexOf("Result(") + 7, s.length() - 1));
    }

    @Test
    public void googleSignInWithAndWithoutAnAccount() throws Exception {
        MainActivity a = Page.open(null);
        CredentialManager.account = "jane.doe@example.com";
        JSONObject r = signIn(a);
        assertTrue(r.getBoolean("ok"));
        // The token must contain both the web client id passed in and the account, and the name is
        // the part of the account before "@".
        assertTrue(r.getString("idToken"), r.getString("idToken").matches(".*web-client-9.*jane\\.doe@example\\.com.*"));
        assertEquals("jane.doe@example.com", r.getString("email"));
        assertEquals("jane.doe", r.getString("name"));
        assertTrue(r.getString("picture").startsWith("https://"));
        CredentialManager.account = null;
        r = signIn(a);
        // With no account the result is an error naming NO_CREDENTIAL, not a cancellation.
        assertFalse(r.getBoolean("ok"));
        assertFalse(r.getBoolean("cancelled"));
        assertTrue(r.getString("error"), r.getString("error").contains("NO_CREDENTIAL"));
    }
}
