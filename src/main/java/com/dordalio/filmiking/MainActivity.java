/*
 * Hosts the web front end in one full-screen WebView whose pages come from a virtual https origin.
 * That origin is answered in-process by Updater for assets and by DownloadStore for /dl/ paths, so
 * no network server is involved. The page reaches native features through named JavaScript
 * interfaces for ads, sign-in, push, downloads, updates and share, which hop onto the main-thread
 * Handler before touching views or ads; results go back by calling optional window.filmiking*
 * functions through evaluateJavascript. Deep links wait in pendingLink until onPageFinished marks
 * the page ready, then are written into location.hash. onResume separates real away time from
 * quiet returns after ads or launched apps, and a 20 s watchdog rolls back a trial update that
 * never reports booted.
 */
package com.dordalio.filmiking;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// NATIVE WRAPPER (offline-first):
// - Web app: served from appassets.androidplatform.net through the Updater.
// - Updates: a ready web update is switched in on restart, or on resume after
//   more than 30 min away. If an update on trial fails to boot we roll back
//   automatically.
public class MainActivity extends Activity {
    /**
     * Virtual origin of the web app: shouldInterceptRequest answers only requests to this exact
     * host, and shouldOverrideUrlLoading keeps navigation to it inside the WebView.
     */
    private static final String HOST = "appassets.androidplatform.net";

    // Switch the WebView over to the picked web update and reload the start page.
    private void applyWebUpdate() {
        // pick() runs before the reload so the start page is read from the newly chosen update;
        // pageReady is cleared so a deep link arriving during the reload waits for onPageFinished
        // instead of going into the outgoing page.
        updater.pick();
        pageReady = false;
        web.loadUrl(START_URL);
    }
    // Rolls back a trial web update that loaded but never reported booted.
    private final Runnable bootWatchdog = () -> {
        // Posted 20 s after an asset page finishes while a trial is running; inTrial() is checked
        // again here so the rollback only happens if the trial is still open when the timer fires.
        // The reload clears pageReady like applyWebUpdate, and the forced check(true) starts a new
        // update search after the failed trial.
        if (this.updater.inTrial()) {
            this.updater.failTrial();
            pageReady = false;
            this.web.loadUrl(START_URL);
            this.updater.check(true);
        }
    };

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Static pointer to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points at that instance, so an older instance's teardown cannot clear a newer one.
     */
    static MainActivity current;

    // Hands a push token to the web side.
    void deliverPushToken(String token) {
        // Posting makes the method callable from any thread; JSONObject.quote turns the token into
        // a JavaScript string literal, and the window.filmikingPushToken && guard makes it a no-op
        // when the page has not defined the handler.
        ui.post(() -> {
            if (web != null && token != null) {
                web.evaluateJavascript(
                    "window.filmikingPushToken && window.filmikingPushToken("
                        + org.json.JSONObject.quote(token) + ")", null);
            }
        });
    }
    private WebView web;
    private Updater updater;
    private PlayBilling billing;
    private DownloadStore downloads;
    private boolean pageReady = false;   // true once our asset page has loaded
    private String pendingLink = null;   // a link waiting to be opened in the app
    // Resumes that are NOT the user coming back from being away:
    //  - quietResume: we opened another app (UPI / app store) in this hop
    //  - adShowing/rwShowing/riShowing: a full-screen ad is covering the screen
    private boolean quietResume = false;
    /**
     * Wall-clock time of the last onPause; 0 means never paused, which onResume treats as no away
     * time and never as a reason to switch updates.
     */
    private long pausedAt = 0;
    /**
     * The WebView's pending file-chooser callback; it is answered exactly once, with picked URIs
     * or null, either in onActivityResult or when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Request codes that route onActivityResult for the file picker and onRequestPermissionsResult
     * for the notification prompt.
     */
    private static final int REQ_FILES = 42;
    private static final int REQ_NOTIF = 43;
    /**
     * Entry page on the virtual origin, loaded on first launch, on an update switch and on
     * rollback.
     */
    private static final String START_URL = "https://" + HOST + "/index.html";

    // Turn a deep link into an in-app web route and hand it to the web app.
    // Accepts the explicit `link` extra, OR a site share link (/s/<id>[?ep=N])
    // handed in by Android directly.
    private void openLink(Intent i) {
        // An explicit link extra wins; the data URI is only parsed into a route when no extra was
        // given.
        String route = (i == null) ? null : i.getStringExtra("link");
        Uri d = (i == null) ? null : i.getData();
        // Share links must have this exact host and a path of /s/ plus an id of 1 to 40 letters,
        // digits, _ or -, with an optional trailing slash; e.g. /s/abc123?ep=3 becomes the route
        // #/watch/abc123/3.
        if (route == null && d != null && "www.streamhost.example".equals(d.getHost())
                && d.getPath() != null && d.getPath().matches("^/s/[A-Za-z0-9_-]{1,40}/?$")) {
            List<String> seg = d.getPathSegments();
            // The path regex guarantees exactly the segments s and the id, so index 1 is the id.
            String sid = seg.get(1);
            int ep = 1;
            // ep starts at 1 and is clamped to at least 1; a missing ep makes parseInt throw,
            // which keeps the default, so ep=0, ep=-4, ep=x and no ep all give episode 1.
            try { ep = Math.max(1, Integer.parseInt(d.getQueryParameter("ep"))); } catch (Exception ignored) {}
            route = "#/watch/" + sid + "/" + ep;
            // With the data and extra cleared, a later pass over this same Intent object finds
            // nothing and the link is opened only once.
            i.setData(null);
        }
        // Only hash routes of at most 200 characters are accepted, whether from the extra or built
        // above; anything else is dropped silently and pendingLink stays as it was.
        if (route != null && route.startsWith("#/") && route.length() <= 200) {
            i.removeExtra("link");
            pendingLink = route;
            if (pageReady) flushLink();
            // if the page isn't up yet, flushLink runs from onPageFinished
        }
    }

    /**
     * Case-insensitive match on the exact domain or a dot-separated suffix; for example.com,
     * pay.example.com matches but badexample.com does not, because the leading dot is part of the
     * suffix.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    private void flushLink() {
        // The route is taken and cleared before it is written, so one link is delivered at most
        // once even when openLink and the delayed call from onPageFinished both reach here;
        // quoting makes it a string literal for the hash assignment.
        if (pendingLink == null || web == null) return;
        String route = pendingLink;
        pendingLink = null;
        web.evaluateJavascript("location.hash = " + org.json.JSONObject.quote(route), null);
    }

    @Override
    protected void onNewIntent(Intent intent) { // tapped a link while already open
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest link before it is expanded.
        setIntent(intent);
        openLink(intent);
    }

    // ---- Push: asking for permission + getting the FCM token up to the web app.
    private String notifPermission() {
        // Below API 33 posting notifications needs no runtime permission, so the page is told
        // granted outright.
        if (Build.VERSION.SDK_INT < 33) return "granted";
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return "granted";
        return "ask"; // not decided yet - Android can still show its prompt
    }
    private void fetchPushToken() {
        try {
            // Success goes through deliverPushToken, which posts to the main thread; a failed task
            // or a throw while starting the request is only logged, so the page simply never
            // receives a token.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(t -> {
                    if (t.isSuccessful() && t.getResult() != null) deliverPushToken(t.getResult());
                    else Log.w("Filmiking", "push token failed " + t.getException());
                });
        } catch (Exception e) { Log.w("Filmiking", "push init failed " + e); }
    }
    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Whatever the user chose, a token fetch follows; the permission and grant arrays are not
        // read.
        if (code == REQ_NOTIF) fetchPushToken();
    }

    // Ads (AdMob), driven from the web app via the AdBridge JS interface.
    private InterstitialAd interstitial;
    /**
     * Each ad format keeps the same set of fields: the loaded ad (null until loaded and again once
     * taken to show), a loading flag that prevents parallel loads, a showing flag that blocks a
     * second show and makes the return from the ad a quiet resume, and a retry count for backoff.
     */
    private boolean adLoading = false, adShowing = false;
    private int adRetry = 0;
    private RewardedAd rewarded;
    private boolean rwLoading = false, rwShowing = false;
    private int rwRetry = 0;
    private RewardedInterstitialAd rewardedInter;
    private boolean riLoading = false, riShowing = false;
    private int riRetry = 0;
    /**
     * Created lazily by showBanner and destroyed by dropBanner when a new banner unit id arrives.
     */
    private AdView banner;
    /**
     * Assigned in onCreate; until then showBanner returns without doing anything.
     */
    private FrameLayout rootView;

    // Ad unit ids are fetched from the API on launch (cached), with the strings.xml
    // ids as the offline/first-run fallback.
    private SharedPreferences adPrefs() { return getSharedPreferences("ads", MODE_PRIVATE); }
    /**
     * Uses the cached id for a format only if it carries the ca-app-pub- prefix; on first run,
     * after a failed fetch or for a malformed cache entry, the given string resource is used
     * instead.
     */
    private String adUnit(String fmt, int testRes) {
        String cached = adPrefs().getString(fmt, null);
        return (cached != null && cached.startsWith("ca-app-pub-")) ? cached : getString(testRes);
    }

    /**
     * Runs on the background thread started in onCreate, with 4 s connect and read timeouts. The
     * body is one JSON object whose ads object holds one id per format; any failure, whether
     * network, bad JSON or a missing ads key, is logged and leaves the cache untouched.
     */
    private void fetchAdConfig() { // background
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.streamhost.example/api/app/config").openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(4000);
            StringBuilder sb = new StringBuilder();
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String l; while ((l = r.readLine()) != null) sb.append(l);
            } finally { c.disconnect(); }
            org.json.JSONObject a = new org.json.JSONObject(sb.toString()).getJSONObject("ads");
            SharedPreferences.Editor e = adPrefs().edit();
            for (String f : new String[]{"banner", "interstitial", "rewarded", "rewardedInterstitial"}) {
                String id = a.optString(f, "");
                // A format is overwritten only by a prefixed id that differs from the cached one;
                // adPrefs() reads the stored values, not this pending edit, so each comparison is
                // against what was cached before this fetch.
                if (id.startsWith("ca-app-pub-") && !id.equals(adPrefs().getString(f, ""))) {
                    e.putString(f, id);
                    if ("banner".equals(f)) ui.post(this::dropBanner); // rebuilt with the new id on next show
                }
            }
            // live is stored on every successful parse, as false when the key is absent; all edits
            // are applied together here, so a throw earlier in the method saves none of them.
            e.putBoolean("live", a.optBoolean("live")).apply();
        } catch (Exception ex) { Log.w("Filmiking", "ad config not loaded " + ex); }
    }

    /**
     * Removing and destroying the AdView lets the next showBanner(true) build a fresh one that
     * reads the newly cached unit id.
     */
    private void dropBanner() {
        if (banner != null) { rootView.removeView(banner); banner.destroy(); banner = null; }
    }

    /**
     * The AdView is built and loaded once, on the first show; later calls only move it, show it or
     * hide it, and hiding keeps the loaded ad for the next show.
     */
    private void showBanner(boolean show, int bottomInset) {
        if (rootView == null) return;
        if (show) {
            if (banner == null) {
                banner = new AdView(this);
                banner.setAdUnitId(adUnit("banner", R.string.admob_banner_id));
                banner.setAdSize(AdSize.BANNER);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                rootView.addView(banner, lp);
                banner.loadAd(new AdRequest.Builder().build());
            }
            // bottomInset: CSS px from the web app, converted to device px.
            int px = Math.round(Math.max(0, bottomInset) * getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
            lp.bottomMargin = px;
            banner.setLayoutParams(lp);
            banner.setVisibility(android.view.View.VISIBLE);
        } else if (banner != null) banner.setVisibility(android.view.View.GONE);
    }

    private void loadAd() {
        // At most one load is in flight and at most one ad is cached; once the activity is
        // finishing, no load starts, which also ends any pending retry chain.
        if (adLoading || interstitial != null || isFinishing()) return;
        adLoading = true;
        InterstitialAd.load(this, adUnit("interstitial", R.string.admob_interstitial_id), new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) { adLoading = false; adRetry = 0; interstitial = ad; }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    adLoading = false; interstitial = null;
                    Log.w("Filmiking", "ad load failed " + e.getCode() + " " + e.getMessage());
                    // capped exponential backoff: 15s,30s,1m,2m, then every 4m -
                    // no hot retry loop on no-fill / no-internet
                    long d = Math.min(300000L, 15000L * (1L << Math.min(adRetry++, 4)));
                    ui.postDelayed(MainActivity.this::loadAd, d);
                }
            });
    }

    /**
     * Reports an interstitial outcome to the page's optional window.filmikingAdDone handler; the
     * words passed are fixed strings from this class.
     */
    private void adResult(final String what) {
        if (web != null) web.evaluateJavascript(
            "window.filmikingAdDone && window.filmikingAdDone('" + what + "')", null);
    }

    private void showAd() {
        // With no ad loaded or one already on screen, the page gets unavailable at once rather
        // than waiting, and a preload is started for next time.
        if (interstitial == null || adShowing) {
            adResult("unavailable");
            loadAd(); // best-effort preload for next time
            return;
        }
        final InterstitialAd ad = interstitial;
        // The ad leaves the field before it is shown, so it is shown at most once and loadAd can
        // fetch the next one while it is up.
        interstitial = null;
        adShowing = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                adShowing = false; adResult("shown"); loadAd(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                adShowing = false; adResult("failed"); loadAd(); }
        });
        ad.show(this);
    }

    /**
     * A JSONObject's text is a valid JavaScript object literal, so it is spliced in as the
     * handler's argument.
     */
    private void googleResult(org.json.JSONObject result) {
        // hand the result back to the web app
        if (web != null) web.evaluateJavascript(
            "window.filmikingGoogleResult && window.filmikingGoogleResult(" + result + ")", null);
    }

    // Continue with Google, in-app via Credential Manager. The ID token and
    // profile fields are handed to the web app.
    private void googleSignIn(String serverClientId) {
        // Every path, whether success, each failure or a throw while building the request, ends in
        // exactly one googleResult call, so the page always gets an answer carrying an ok flag.
        try {
            GetSignInWithGoogleOption option =
                new GetSignInWithGoogleOption.Builder(serverClientId).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option).build();
            CredentialManager cm = CredentialManager.create(this);
            // Passing ui::post as the executor delivers the callback on the main thread, where
            // googleResult may call evaluateJavascript.
            cm.getCredentialAsync(this, request, new CancellationSignal(), ui::post,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse r) {
                        org.json.JSONObject result = new org.json.JSONObject();
                        try {
                            Credential c = r.getCredential();
                            // Only a Google ID token credential is unpacked into idToken, email,
                            // name and picture; any other credential type reports ok false.
                            if (c instanceof CustomCredential && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                                    .equals(c.getType())) {
                                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) c).getData());
                                result.put("ok", true).put("idToken", g.getIdToken())
                                  .put("email", g.getId()).put("name", g.getDisplayName())
                                  .put("picture", g.getProfilePictureUri() == null ? null : g.getProfilePictureUri().toString());
                            } else {
                                result.put("ok", false).put("error", "Unexpected credential type");
                            }
                        } catch (Exception e) {
                            // A failure while unpacking keeps the ok false shape; the inner catch
                            // only guards the JSON puts themselves.
                            try { result.put("ok", false).put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
                        }
                        googleResult(result);
                    }
                    @Override public void onError(GetCredentialException e) {
                        Log.w("Filmiking", "google sign-in " + e.getType() + " " + e.getMessage());
                        org.json.JSONObject err = new org.json.JSONObject();
                        // cancelled lets the page tell a user dismissing the sign-in sheet apart
                        // from a real error.
                        try { err.put("ok", false).put("cancelled", (e instanceof GetCredentialCancellationException))
                               .put("error", e.getType() + ": " + e.getMessage()); } catch (Exception ignored) {}
                        googleResult(err);
                    }
                });
        } catch (Exception e) {
            org.json.JSONObject err = new org.json.JSONObject();
            try { err.put("ok", false).put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            googleResult(err);
        }
    }

    private void loadRewarded() {
        // Same guard, finishing check and 15 s doubling backoff as loadAd, with its own retry
        // counter.
        if (rwLoading || rewarded != null || isFinishing()) return;
        rwLoading = true;
        RewardedAd.load(this, adUnit("rewarded", R.string.admob_rewarded_id), new AdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd ad) { rwLoading = false; rwRetry = 0; rewarded = ad; }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    rwLoading = false; rewarded = null;
                    Log.w("Filmiking", "rewarded load failed " + e.getCode() + " " + e.getMessage());
                    ui.postDelayed(MainActivity.this::loadRewarded,
                        Math.min(300000L, 15000L * (1L << Math.min(rwRetry++, 4))));
                }
            });
    }

    private void rewardResult(final String what) {
        if (web != null) web.evaluateJavascript(
            "window.filmikingRewardDone && window.filmikingRewardDone('" + what + "')", null);
    }

    private void showRewarded(String userId, String customData) {
        // A missing or busy ad answers unavailable and starts a preload, as the interstitial path
        // does.
        if (rewarded == null || rwShowing) { rewardResult("unavailable"); loadRewarded(); return; }
        final RewardedAd ad = rewarded;
        // Taking the ad out of the field first means it is shown at most once and a new load can
        // begin.
        rewarded = null; rwShowing = true;
        // server-side verification: the user id and custom data ride along
        // with Google's reward callback
        ad.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
            .setUserId(userId).setCustomData(customData).build());
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                rwShowing = false; rewardResult("closed"); loadRewarded(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                rwShowing = false; rewardResult("failed"); loadRewarded(); }
        });
        // earned comes from the reward listener, separate from the closed or failed result, so a
        // rewarded view reaches the page as two calls.
        ad.show(this, reward -> rewardResult("earned"));
    }

    private void loadRewardedInter() {
        // Same guard and 15 s doubling backoff as the other two formats, with its own retry
        // counter.
        if (riLoading || rewardedInter != null || isFinishing()) return;
        riLoading = true;
        RewardedInterstitialAd.load(this, adUnit("rewardedInterstitial", R.string.admob_rewarded_interstitial_id),
            new AdRequest.Builder().build(),
            new RewardedInterstitialAdLoadCallback() {
                @Override public void onAdLoaded(RewardedInterstitialAd ad) { riLoading = false; riRetry = 0; rewardedInter = ad; }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    riLoading = false; rewardedInter = null;
                    Log.w("Filmiking", "rewarded interstitial load failed " + e.getCode() + " " + e.getMessage());
                    ui.postDelayed(MainActivity.this::loadRewardedInter,
                        Math.min(300000L, 15000L * (1L << Math.min(riRetry++, 4))));
                }
            });
    }

    // Result <-> JS bridge for the rewarded interstitial - same shape as the
    // rewarded path.
    private void riResult(final String what) {
        if (web != null) web.evaluateJavascript(
            "window.filmikingRiDone && window.filmikingRiDone('" + what + "')", null);
    }

    private void showRewardedInter() {
        // A missing or busy ad is reported as failed here, not unavailable as with the other two
        // formats.
        if (rewardedInter == null || riShowing) { riResult("failed"); loadRewardedInter(); return; }
        final RewardedInterstitialAd ad = rewardedInter;
        rewardedInter = null; riShowing = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                riShowing = false; riResult("closed"); loadRewardedInter(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                riShowing = false; riResult("failed"); loadRewardedInter(); }
        });
        ad.show(this, reward -> riResult("earned"));
    }

    private class AdBridge {
        /**
         * The ready getters read the fields directly on the bridge thread; every action is posted
         * to the main thread, where loading, showing and view changes take place.
         */
        @JavascriptInterface public boolean ready() { return interstitial != null; }
        @JavascriptInterface public void preload() { ui.post(MainActivity.this::loadAd); }
        @JavascriptInterface public void show() { ui.post(MainActivity.this::showAd); }
        // the rewarded ad - results arrive via window.filmikingRewardDone
        @JavascriptInterface public boolean rewardedReady() { return rewarded != null; }
        @JavascriptInterface public void preloadRewarded() { ui.post(MainActivity.this::loadRewarded); }
        @JavascriptInterface public void showRewarded(String userId, String customData) {
            ui.post(() -> MainActivity.this.showRewarded(userId, customData)); }
        // the rewarded interstitial - results arrive via window.filmikingRiDone
        @JavascriptInterface public boolean riReady() { return rewardedInter != null; }
        @JavascriptInterface public void preloadRewardedInterstitial() { ui.post(MainActivity.this::loadRewardedInter); }
        @JavascriptInterface public void showRewardedInterstitial() { ui.post(MainActivity.this::showRewardedInter); }
        // the static bottom banner; bottomInset: CSS px above the bottom edge.
        @JavascriptInterface public void banner(boolean show, int bottomInset) {
            ui.post(() -> showBanner(show, bottomInset)); }
    }

    // Offline downloads, owned by DownloadStore. Progress/done events arrive via
    // window.filmikingDownloadEvent.
    private class DownloadBridge {
        @JavascriptInterface public void start(String batchJson) {
            // These calls pass straight to DownloadStore on the JavaScript bridge thread without
            // posting to the main thread.
            downloads.start(batchJson);
        }
        @JavascriptInterface public String list() {
            return downloads.list();
        }
        @JavascriptInterface public void remove(String batchId) {
            downloads.remove(batchId);
        }
        @JavascriptInterface public void setExpiry(String batchId, double expiresAt) {
            // JavaScript numbers arrive as double; the cast truncates any fraction, e.g.
            // 1700000000000.9 becomes 1700000000000.
            downloads.setExpiry(batchId, (long) expiresAt);
        }
    }

    // In-app updates. Updater state changes arrive via window.filmikingAppUpdate.
    private class AppBridge {
        @JavascriptInterface public String info() {
            // info, booted and check call the updater directly on the bridge thread; restart and
            // installUpdate are posted to the main thread, restart because it reloads the WebView.
            return updater.state();
        }
        // sent by the web app once it has booted: disarms the auto-rollback watchdog
        @JavascriptInterface public void booted() {
            updater.booted();
        }
        @JavascriptInterface public void restart() {
            ui.post(MainActivity.this::applyWebUpdate);
        }
        @JavascriptInterface public void installUpdate() {
            ui.post(() -> updater.installApk());
        }
        @JavascriptInterface public void check() {
            // true is the forced form, also used at launch and after a rollback; onResume uses
            // false.
            updater.check(true);
        }
    }

    // Native share sheet: pass title+text+posterUrl; we fetch the poster to a
    // cache file, serve it via FileProvider (<id>.updates), and hand
    // the chooser text + image. Blocked/failed image fetch degrades to
    // text-only so share never breaks.
    private class ShareBridge {
        @JavascriptInterface public void share(final String title, final String text, final String posterUrl) {
            // The poster download is network I/O, so the work runs on a new thread and only the
            // chooser launch is posted back to the main thread.
            new Thread(() -> {
                Uri image = null;
                // Only https poster URLs are fetched; any other URL or any error while downloading
                // leaves image null, and the share goes out as plain text.
                if (posterUrl != null && posterUrl.startsWith("https://")) {
                    try {
                        File dir = new File(getCacheDir(), "share");
                        dir.mkdirs();
                        // Every share writes the same cache file, overwriting the previous poster.
                        File f = new File(dir, "poster.jpg");
                        HttpURLConnection c = (HttpURLConnection) new URL(posterUrl).openConnection();
                        c.setConnectTimeout(8000); c.setReadTimeout(10000);
                        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                            byte[] b = new byte[16384]; int n;
                            while ((n = in.read(b)) > 0) out.write(b, 0, n);
                        } finally { c.disconnect(); }
                        // getUriForFile throws if this authority or cache path is not configured
                        // for the provider, and the catch then turns the share into a text-only
                        // one.
                        image = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".updates", f);
                    } catch (Exception e) {
                        Log.w("Filmiking", "share poster failed " + e);
                    }
                }
                Intent send = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_SUBJECT, title);
                if (image != null) {
                    send.setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, image)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    send.setType("text/plain");
                }
                Intent chooser = Intent.createChooser(send, "Share " + title);
                // The URI is also set as the chooser's clip data so the read grant reaches
                // whichever target is picked from it.
                if (image != null) chooser.setClipData(ClipData.newRawUri("poster", image));
                ui.post(() -> {
                    // This is the class's own startActivity override, so sharing sets quietResume
                    // and the return from the chooser is not counted as away time.
                    try { MainActivity.this.startActivity(chooser); }
                    catch (Exception e) { Log.w("Filmiking", "share failed " + e); }
                });
            }, "share").start();
        }
    }

    // Push opt-in: the web app reads the current permission state and asks to
    // enable; the device token then arrives via window.filmikingPushToken
    // (see deliverPushToken).
    private class PushBridge {
        @JavascriptInterface public String permission() {
            return notifPermission();
        }
        @JavascriptInterface public void enable() {
            // requestPermissions is asynchronous, so the fetch just after it can run before the
            // user answers; onRequestPermissionsResult fetches again once they do.
            ui.post(() -> {
                if ("ask".equals(notifPermission()))
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                fetchPushToken(); // also refreshes after a fresh grant
            });
        }
    }

    // Continue with Google (in-app Credential Manager). Result arrives via
    // window.filmikingGoogleResult.
    private class AuthBridge {
        @JavascriptInterface public void googleSignIn(String serverClientId) {
            // Posted so the credential sheet is started from the main thread.
            ui.post(() -> MainActivity.this.googleSignIn(serverClientId));
        }
    }

    // Hands a billing event to the web side.
    private void billingEvent(String s) {
        ui.post(() -> {
            if (web != null) web.evaluateJavascript(
                "window.filmikingBilling && window.filmikingBilling(" + s + ")", null);
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startActivity(Intent intent) {
        quietResume = true; // about to leave the app (payment / store)
        super.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every way this activity launches another one marks the next resume as quiet, including
        // the file picker and the share chooser.
        quietResume = true;
        super.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, android.os.Bundle options) {
        quietResume = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Multiple picks come back as ClipData and a single pick as the data URI; a cancel or an
        // empty result hands null, which tells the WebView that no file was chosen.
        if (requestCode == REQ_FILES && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) results[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new Uri[]{ data.getData() };
                }
            }
            fileCallback.onReceiveValue(results);
            // Cleared after answering so nothing can answer this callback a second time.
            fileCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app theme background behind the system bars
        getWindow().setStatusBarColor(0xFF0B0B10);
        getWindow().setNavigationBarColor(0xFF0B0B10);
        WebView.setWebContentsDebuggingEnabled(false); // no remote inspection
        web = new WebView(this);
        web.setBackgroundColor(0xFF0B0B10);

        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are needed by the web app, and media playback may start
        // without a tap.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // <input type=file> opens the phone picker with our own chooser title.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An unanswered earlier chooser is completed with null first, since the WebView
                // expects each callback to be answered.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                // whatever mime the input asks for goes to the picker as-is;
                // */* is only the fallback for unlabeled inputs.
                String[] types = params.getAcceptTypes();
                String mime = (types != null && types.length > 0 && types[0] != null
                    && !types[0].isEmpty()) ? types[0] : "*/*";
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType(mime);
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // If no app can show the picker, the callback is dropped and false hands the
                // request back to the WebView's default handling.
                try { startActivityForResult(Intent.createChooser(picker,
                    mime.startsWith("image") ? "Select poster image" : "Select episode videos"), REQ_FILES); }
                catch (Exception e) { fileCallback = null; return false; }
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Requests for other hosts return null and go to the network unchanged.
                Uri u = req.getUrl();
                // only serve our own origin
                if (!HOST.equals(u.getHost())) return null;
                String path = u.getPath();
                // offline downloads: owned by DownloadStore
                if (path != null && path.startsWith("/dl/")) {
                    // Paths under /dl/ are answered by DownloadStore along with the request
                    // headers and never reach the updater.
                    return downloads.serve(path, req.getRequestHeaders());
                }
                // The bare origin maps to the start page.
                if (path == null || path.equals("/")) path = "/index.html";
                try {
                    InputStream in = updater.open(path); // throws -> 404
                    // JS/CSS must be served as JS/CSS or the WebView won't use them
                    String ext = MimeTypeMap.getFileExtensionFromUrl(path);
                    String mime;
                    if ("js".equals(ext)) mime = "application/javascript";
                    else if ("css".equals(ext)) mime = "text/css";
                    else if ("html".equals(ext)) mime = "text/html";
                    else mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    // Fully read the file before answering.
                    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    in.close();
                    Map<String, String> hdr = new HashMap<>();
                    hdr.put("Access-Control-Allow-Origin", "*");
                    hdr.put("Cache-Control", "no-cache"); // asset fixes must show instantly
                    // Every asset is labelled UTF-8 whatever its type.
                    return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", 200, "OK", hdr, new java.io.ByteArrayInputStream(buf.toByteArray()));
                } catch (Exception e) {
                    Log.e("Filmiking", "asset fail " + path + " " + e);
                    // Null headers and a null body give an empty 404.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) { // asset page reached
                // boot-watchdog: while an update is on trial, give the web app
                // 20s to call FilmikingApp.booted(); if it doesn't, roll back.
                if (url != null && url.startsWith("https://" + HOST)) {
                    // Any page on the asset origin marks the page ready and schedules flushLink
                    // 600 ms later; removing the watchdog before re-posting it keeps only one 20 s
                    // countdown alive across reloads.
                    pageReady = true;
                    ui.postDelayed(MainActivity.this::flushLink, 600);
                    ui.removeCallbacks(bootWatchdog);
                    if (updater.inTrial()) ui.postDelayed(bootWatchdog, 20_000);
                }
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, android.webkit.WebResourceError err) {
                Log.e("Filmiking", "load error " + err.getErrorCode() + " " + err.getDescription() + " url=" + req.getUrl());
            }
            // Our own origin and Razorpay web pages load in the WebView;
            // everything else is handed to the OS.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Exact host match, so only the virtual origin loads as the app itself.
                if (HOST.equals(u.getHost())) return false; // ours - load normally

                String scheme = u.getScheme() == null ? "" : u.getScheme();

                // Razorpay checkout pages stay in-app.
                if (("https".equals(scheme) || "http".equals(scheme)) && u.getHost() != null
                        && (isHostOrSubdomain(u.getHost(), "razorpay.com") || isHostOrSubdomain(u.getHost(), "razorpay.in")))
                    return false;

                // Anything else (upi:, intent:, tel:, market:, other web links,
                // other app deep links) - hand to the OS.
                try {
                    if ("intent".equals(scheme)) {
                        // intent: URIs carry the target package + fallback URL;
                        // startActivity needs a parsed Intent, not the raw string.
                        Intent parsed = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                        // Adding BROWSABLE and clearing the component and selector limits the
                        // parsed intent to activities that accept browsable links.
                        parsed.addCategory(Intent.CATEGORY_BROWSABLE);
                        parsed.setComponent(null);
                        parsed.setSelector(null);
                        try {
                            startActivity(parsed);
                        } catch (Exception noApp) {
                            // App not installed: fall back if the intent names one, else the store page.
                            String fb = parsed.getStringExtra("browser_fallback_url");
                            if (fb != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
                            else if (parsed.getPackage() != null)
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + parsed.getPackage())));
                        }
                    } else {
                        // http, tel, market, upi and other deep links all go out as ACTION_VIEW
                        // through this class's startActivity, so coming back counts as a quiet
                        // resume.
                        startActivity(new Intent(Intent.ACTION_VIEW, u));
                    }
                } catch (Exception e) {
                    // A failure to launch is swallowed; only upi links show the user a message.
                    if ("upi".equals(scheme))
                        ui.post(() -> android.widget.Toast.makeText(MainActivity.this,
                            "No UPI app found on this phone", android.widget.Toast.LENGTH_SHORT).show());
                }
                // Returning true stops the WebView from loading any of these URLs itself.
                return true;
            }
        });
        // The interface names are the globals the page calls, e.g. FilmikingAds.show().
        web.addJavascriptInterface(new AdBridge(), "FilmikingAds");
        web.addJavascriptInterface(new AuthBridge(), "FilmikingAuth");
        web.addJavascriptInterface(new PushBridge(), "FilmikingPush");
        // DownloadStore and Updater report through callbacks that post to the main thread and hand
        // their JSON text to optional window handlers; both are created before the first loadUrl,
        // since shouldInterceptRequest uses them.
        downloads = new DownloadStore(this, evt -> ui.post(() -> {
            if (web != null) web.evaluateJavascript(
                "window.filmikingDownloadEvent && window.filmikingDownloadEvent(" + evt + ")", null);
        }));
        web.addJavascriptInterface(new DownloadBridge(), "FilmikingDownloads");
        updater = new Updater(this, info -> ui.post(() -> {
            if (web != null) web.evaluateJavascript(
                "window.filmikingAppUpdate && window.filmikingAppUpdate(" + info + ")", null);
        }));
        web.addJavascriptInterface(new AppBridge(), "FilmikingApp");
        web.addJavascriptInterface(new ShareBridge(), "FilmikingShare");
        billing = new PlayBilling(this, this::billingEvent);
        web.addJavascriptInterface(billing.bridge(), "FilmikingBilling");
        // The first update check is forced at launch.
        updater.check(true);

        current = this;
        FcmService.ensureChannel(this); // notification channel exists before first push
        // This runs before the first load, so pageReady is still false and the link waits for
        // onPageFinished.
        openLink(getIntent()); // launched by tapping a link
        // The config fetch blocks this thread, so MobileAds initialization and the first preloads
        // of all three formats start only after the cached ids are updated or the fetch has
        // failed.
        new Thread(() -> {
            fetchAdConfig(); // live unit ids (fallback is strings.xml)
            MobileAds.initialize(this, status -> ui.post(() -> { loadAd(); loadRewarded(); loadRewardedInter(); }));
        }).start();

        // Static banner needs a layout owner; the page itself stays full-bleed.
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(0xFF0B0B10);
        rootView.addView(web);
        // From API 35 the window draws edge to edge, so the root is padded by the system bar and
        // cutout insets, and consuming them means the WebView gets none.
        if (Build.VERSION.SDK_INT >= 35) {
            // edge-to-edge: pad the root so content clears the system bars and cutout
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                android.graphics.Insets b = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return android.view.WindowInsets.CONSUMED;
            });
        }
        setContentView(rootView);
        // On API 33 and up, back walks the WebView history and finishes the activity at its start;
        // older versions use onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                () -> { if (web.canGoBack()) web.goBack(); else finish(); });
        }
        // A restored WebView state resumes its previous page instead of loading the start page,
        // and pageReady becomes true when that page finishes loading.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl(START_URL);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() { super.onPause(); web.onPause(); pausedAt = System.currentTimeMillis(); }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        updater.onResume();
        // e.g. a resume 45 s after onPause gives away 45000, which is reported to the page since
        // it is at least 30 s.
        long away = pausedAt > 0 ? System.currentTimeMillis() - pausedAt : 0;
        // A resume that only follows an ad or another app we opened is not
        // real away time, so it is not reported to the page.
        if (quietResume || adShowing || rwShowing || riShowing) away = 0;
        // Reset on every resume so one launched app only quiets the next return.
        quietResume = false;
        if (away >= 30_000 && web != null) {
            web.evaluateJavascript("window.filmikingAppResumed && window.filmikingAppResumed(" + away + ")", null);
        }
        // A pending update: apply it now when the app was really away for over 30 min.
        if (updater.hasReady() && away > 30 * 60_000L) {
            applyWebUpdate();
        }
        updater.check(false);
    }

    @Override
    protected void onDestroy() {
        // Pending watchdog, retry and bridge posts are dropped before the WebView is destroyed, so
        // none of them run against a destroyed view.
        if (current == this) current = null;
        ui.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }
}
