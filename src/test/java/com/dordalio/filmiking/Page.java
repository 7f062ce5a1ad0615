package com.dordalio.filmiking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host and the page for the tests and the launcher: no page script runs under Robolectric. */
final class Page {
    /** Every script that the app evaluated since the last open(). */
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    static ActivityController<MainActivity> activity;

    /** Records each evaluateJavascript call (registered in robolectric.properties). */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static MainActivity open(Intent intent) {
        scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity.get();
    }

    static WebView web(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** Calls a method of the object registered under iface, as the page's script would. */
    static Object call(MainActivity a, String iface, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface(iface);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(iface + "." + method);
    }

    /** Lets looper time pass by ms while the background threads run. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Runs until a script holding fragment is evaluated, and returns that script. */
    static String waitFor(String fragment) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            synchronized (scripts) {
                for (String s : scripts) if (s.contains(fragment)) return s;
            }
            run(100);
        }
        fail("no script with " + fragment + " in " + scripts);
        return null;
    }

    /** The answer of the app's WebViewClient to a GET of url; headers come as name, value pairs. */
    static WebResourceResponse get(MainActivity a, String url, String... headers) {
        WebView w = web(a);
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request(url, headers));
    }

    static WebResourceRequest request(String url, String... headers) {
        Map<String, String> h = new HashMap<>();
        for (int i = 0; i + 1 < headers.length; i += 2) h.put(headers[i], headers[i + 1]);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return h; }
        };
    }
}
