package com.dordalio.filmiking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.SiteServer;

/**
 * The start: does the host's part under Robolectric and plays the page.
 * mvn -q test -Dtest=Launch [-Dsite=DIR] [-Dlink=LINK] [-Dpage=FILE] [-Daccount=EMAIL]
 * -Dsite serves DIR as the stand-in server; -Dlink is a URL (the intent's data) or a #/ route (its
 * "link" extra); each line of -Dpage is "Interface.method [JSON arguments]" or "wait MS";
 * -Daccount signs EMAIL in on the stand-in device for Continue with Google.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private int shown;

    @Test
    public void start() throws Exception {
        String site = System.getProperty("site"), link = System.getProperty("link");
        String page = System.getProperty("page");
        androidx.credentials.CredentialManager.account = System.getProperty("account");
        SiteServer server = site == null ? null : SiteServer.start(new File(site));
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (link != null && link.startsWith("#/")) intent.putExtra("link", link);
            else if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity a = Page.open(intent);
            WebView web = Page.web(a);
            String url = shadowOf(web).getLastLoadedUrl();
            WebResourceResponse r = Page.get(a, url);
            System.out.println("loaded " + url + " -> " + r.getStatusCode() + " " + r.getMimeType());
            if (r.getStatusCode() == 200) shadowOf(web).getWebViewClient().onPageFinished(web, url);
            Page.run(1000);
            print();
            if (page != null) {
                for (String line : Files.readAllLines(new File(page).toPath())) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] p = line.split("\\s+", 2);
                    if (p[0].equals("wait")) {
                        Page.run(Long.parseLong(p[1]));
                    } else {
                        JSONArray json = new JSONArray(p.length > 1 ? p[1] : "[]");
                        Object[] args = new Object[json.length()];
                        for (int i = 0; i < args.length; i++) args[i] = json.get(i);
                        String[] m = p[0].split("\\.");
                        Object ret = Page.call(a, m[0], m[1], args);
                        System.out.println(line + " -> " + ret);
                        Page.run(100);
                    }
                    print();
                }
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    private void print() {
        synchronized (Page.scripts) {
            for (; shown < Page.scripts.size(); shown++) System.out.println("js " + Page.scripts.get(shown));
        }
    }
}
