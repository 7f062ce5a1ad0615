/*
 * Lets the app's web files be updated without a new APK, and offers native APK updates. The
 * constructor reads the build and the bundled web version, then pick() chooses between the
 * downloaded copy and the APK assets, and open() serves files from whichever is active. check()
 * runs a background thread: a native offer is stored, and a web offer is downloaded, verified,
 * unpacked and staged in prefs, to be served after the next pick(). A served download stays in
 * trial until booted() records it as ok; if it is still in trial at the next pick(), it is marked
 * bad. Every state change reaches the UI as JSON through Events.
 */
package com.dordalio.filmiking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Bundle updater.
 *
 * The APK ships a copy of the web files in assets/www/ and is the fallback
 * whenever the downloaded copy is missing or lacks a file.
 *
 * Layout under filesDir/web:
 *   <version>/          the downloaded copy (index.html at its root)
 *   <version>.part/     a download in progress, renamed into place when whole
 * Prefs: web (the staged version), trial (the version that must prove itself),
 * ok (the last version that booted) and bad (versions never served again).
 */
final class Updater {

  /** What the UI hears. Emitted as the JSON state string. */
  interface Events {
    void emit(String stateJson);
  }

  private static final String TAG = "FilmikingUpdate";
  static final String API = "https://updates.example";
  /**
   * Minimum gap between unforced checks: 30 × 60 × 1000 = 1,800,000 ms.
   */
  private static final long CHECK_EVERY = 30 * 60 * 1000L;

  private final Activity act;
  private final Events events;
  private final SharedPreferences prefs;

  /** filesDir/web. */
  private final File root;

  /** The version actually being served (null = the copy inside the APK). */
  private volatile File active;
  /**
   * Version of the copy in active, or bundledWeb when active is null; it is sent with each check
   * and compared with the trial and ok prefs.
   */
  private volatile long activeWeb;

  /** The downloaded version staged for the next launch (0 = none). */
  private volatile long readyWeb;

  /** The copy inside the APK. */
  final long bundledWeb;

  /** This APK's build, sent with each check. */
  final int versionCode;
  final String versionName;

  /**
   * Not volatile: only check() reads and writes it, and it does so before the worker thread
   * starts.
   */
  private long lastCheck;
  /**
   * Makes a second check thread return from fetchWeb while one download is running.
   */
  private volatile boolean webBusy;

  /** Latest native offer, for the prompt and for re-emits. */
  private volatile JSONObject offer;
  private volatile boolean apkBusy;
  private volatile File apkFile;
  private volatile String apkStage = "";
  private volatile double apkProgress;
  private volatile String apkError = "";

  /** Set when we send the user to the "allow installs" screen. */
  private boolean waitingForPermission;

  Updater(Activity act, Events events) {
    this.act = act;
    this.events = events;
    this.prefs = act.getSharedPreferences("updates", Activity.MODE_PRIVATE);
    this.root = new File(act.getFilesDir(), "web");

    // Defaults are kept if the package lookup throws, so a versionCode of 0 makes any offered
    // native build look newer.
    int vc = 0;
    String vn = "?";
    try {
      PackageInfo pi =
          act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
      vc = pi.versionCode;
      vn = pi.versionName;
    } catch (Exception ignored) {}
    versionCode = vc;
    versionName = vn;
    // Must be known before pick(), which compares the staged version against it.
    bundledWeb = readBundled();
    pick();
  }

  private long readBundled() {
    try (InputStream in = act.getAssets().open("www/web-version.txt")) {
      // Reads one number from the first line; a missing asset, a null or empty line, or
      // non-numeric text returns 0.
      return Long.parseLong(new BufferedReader(new InputStreamReader(in)).readLine().trim());
    } catch (Exception e) {
      return 0;
    }
  }

  // ─── Which copy to serve ───

  /** Choose a copy to serve, and fail a pending trial if there is one. */
  synchronized void pick() {
    // A trial still pending here means the previous launch never reported booted().
    long trial = prefs.getLong("trial", 0);
    // markBad also resets "web" when it named the trial, so the test below falls back to the APK
    // assets.
    if (trial != 0) {
      Log.w(TAG, "web " + trial + " did not start, going back to the built-in version");
      markBad(trial);
    }
    long web = prefs.getLong("web", 0);
    File dir = new File(root, String.valueOf(web));
    // All three must hold. With bundled 5 and web 7, where 7 is not bad and has index.html, web/7
    // is served; with web 0 (nothing staged) the first test fails.
    if (web > bundledWeb && !isBad(web) && new File(dir, "index.html").isFile()) {
      active = dir;
      activeWeb = web;
      // Not yet proven. Its next launch decides.
      if (prefs.getLong("ok", 0) != web) prefs.edit().putLong("trial", web).commit();
    } else {
      active = null;
      activeWeb = bundledWeb;
      // -1 matches no folder name, so the loop below deletes every downloaded copy.
      web = -1;
    }
    // Whatever was staged is now either active or discarded.
    readyWeb = 0;
    // Keep only the copy we serve.
    File[] all = root.listFiles();
    // Also removes "<v>.part" folders left by interrupted downloads.
    if (all != null) for (File f : all) if (!f.getName().equals(String.valueOf(web))) deleteTree(f);
  }

  /** The site's boot has checked in. Retire any pending trial. */
  synchronized void booted() {
    // Acts only when the trial names the version in use. Afterwards ok equals activeWeb, so the
    // next pick() starts no new trial.
    if (prefs.getLong("trial", 0) == activeWeb) {
      prefs.edit().putLong("trial", 0).putLong("ok", activeWeb).commit();
    }
  }

  boolean inTrial() {
    // True only while a downloaded copy is served and has not reported booted().
    return active != null && prefs.getLong("trial", 0) == activeWeb;
  }

  /** The trial is over: the version that failed is never served again. */
  synchronized void failTrial() {
    if (!inTrial()) return;
    // open() reads active on every call, so the following requests already come from the assets.
    markBad(activeWeb);
    active = null;
    activeWeb = bundledWeb;
  }

  private void markBad(long web) {
    String bad = prefs.getString("bad", "");
    // The list keeps each number wrapped in commas: adding 12 to ",7," gives ",7,,12,", so isBad's
    // search for ",1," never matches inside 12.
    SharedPreferences.Editor ed = prefs.edit().putLong("trial", 0).putString("bad", bad + "," + web + ",");
    // Unstages the version so pick() will not try it again.
    if (prefs.getLong("web", 0) == web) ed.putLong("web", 0);
    ed.commit();
    deleteTree(new File(root, String.valueOf(web)));
  }

  private boolean isBad(long web) {
    return prefs.getString("bad", "").contains("," + web + ",");
  }

  /** A newer copy is staged for the next launch. */
  boolean hasReady() {
    // readyWeb is 0 after pick(), so this is true only once fetchWeb has staged a version during
    // this run.
    return readyWeb > activeWeb;
  }

  // ─── Serving ───

  /**
   * Stream one file from the active copy, or from the built-in assets when the
   * copy does not have it or the path leads outside its folder.
   */
  InputStream open(String path) throws IOException {
    File active = this.active;
    if (active != null) {
      // path is expected to begin with "/": substring(1) drops it here, while the asset lookup
      // below keeps it after "www".
      File f = new File(active, path.substring(1));
      // The canonical test turns away paths such as "/../x" that resolve outside the copy; those,
      // like missing files, fall through to the assets.
      if (f.isFile() && f.getCanonicalPath().startsWith(active.getCanonicalPath() + File.separator)) {
        return new FileInputStream(f);
      }
    }
    // Throws IOException when the asset is missing too.
    return act.getAssets().open("www" + path);
  }

  // ─── Checking ───

  /** Ask the site for offers. Everything runs on one background thread. */
  void check(boolean force) {
    long now = System.currentTimeMillis();
    // lastCheck is set before the request, so a failed check still waits the full interval.
    if (!force && now - lastCheck < CHECK_EVERY) return;
    lastCheck = now;
    new Thread(() -> {
      try {
        // The reply may hold a "native" and a "web" object; each is optional.
        JSONObject r = new JSONObject(getText(API + "/api/app/release?code="
            + versionCode + "&web=" + activeWeb));

        JSONObject n = r.optJSONObject("native");
        // offer is never cleared here, so a later reply without a native object keeps the earlier
        // offer.
        if (n != null && n.optInt("versionCode") > versionCode) {
          offer = n;
          emit();
        }

        JSONObject w = r.optJSONObject("web");
        // Runs on this same thread, which the download then blocks until it ends.
        if (w != null) fetchWeb(w);
      } catch (Exception e) {
        Log.w(TAG, "check failed " + e);
      }
    }, "update-check").start();
  }

  /** Download, verify and stage a web version. Runs on the check thread. */
  private void fetchWeb(JSONObject w) {
    long v = w.optLong("version");
    // Compares against both served and staged versions: with 7 active and 9 staged, an offer of 9
    // returns here.
    if (v <= Math.max(activeWeb, prefs.getLong("web", 0))) return;
    if (isBad(v)) return;
    if (w.optInt("minNative") > versionCode) return; // needs a newer APK
    // Tested and set under one lock, so two check threads never stage into the same folders.
    synchronized (this) { if (webBusy) return; webBusy = true; }
    File zip = new File(act.getCacheDir(), "web-" + v + ".zip");
    File part = new File(root, v + ".part");
    File dst = new File(root, String.valueOf(v));
    try {
      download(API + "/api/app/files/" + w.getString("file"), zip,
          w.optLong("size"), w.getString("sha256"), null);
      // Clears leftovers of an earlier attempt so unzip writes into an empty folder.
      deleteTree(part);
      deleteTree(dst);
      unzip(zip, part);
      if (!new File(part, "index.html").isFile()) throw new IOException("bundle has no index.html");
      // The final folder appears only through this rename, so pick() never finds a half-unpacked
      // copy under its version name.
      if (!part.renameTo(dst)) throw new IOException("rename failed");

      // Staged. It serves the next launch.
      prefs.edit().putLong("web", v).commit();
      // Set after the commit; the copy is not served until pick() runs again.
      readyWeb = v;
      Log.i(TAG, "web " + v + " ready");
      emit();
    } catch (Exception e) {
      Log.w(TAG, "web update failed " + e);
      deleteTree(part);
    } finally {
      zip.delete();
      webBusy = false;
    }
  }

  // ─── Native update ───

  /** Whether this package was installed by Google Play. */
  boolean fromPlayStore() {
    try {
      String src;
      // From API 30 the installer is read through getInstallSourceInfo instead of
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= 30) {
        src = act.getPackageManager().getInstallSourceInfo(act.getPackageName())
               .getInstallingPackageName();
      } else {
        src = act.getPackageManager().getInstallerPackageName(act.getPackageName());
      }
      // Any other installer, a null one, or a failed lookup counts as not from Play.
      return "com.android.vending".equals(src);
    } catch (Exception e) {
      return false;
    }
  }

  /** User pressed install: download the APK, verify it, hand it to the system. */
  void installApk() {
    JSONObject o = offer;
    if (o == null) return;

    if (fromPlayStore()) {
      // Play installs leave the update to the store page.
      String pkg = act.getPackageName();
      try {
        // The market: scheme opens the store app; if nothing handles it, the catch opens the
        // store's web page.
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
      } catch (Exception e) {
        act.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
      }
      return;
    }

    File dir = new File(act.getCacheDir(), "updates");
    File apk = new File(dir, "filmiking-" + o.optInt("versionCode") + ".apk");
    // Already downloaded and verified for this offer: nothing to repeat.
    if (apk.equals(apkFile) && apk.isFile()) { openInstaller(apk); return; }
    // Ignores repeat presses while a download thread runs.
    if (apkBusy) return;

    apkBusy = true;
    apkStage = "downloading";
    apkProgress = 0;
    apkError = "";
    // Emitted before the thread starts so the UI shows "downloading" at once.
    emit();

    new Thread(() -> {
      File[] old = dir.listFiles();
      // Clears earlier APKs; a stale apkFile pointing at one is only reused while isFile() holds.
      if (old != null) for (File f : old) f.delete();
      try {
        // The array lets the lambda keep the last emit time, so emits come at most every 400 ms
        // while apkProgress changes on every chunk.
        final long[] last = { 0 };
        download(API + "/api/app/files/" + o.getString("file"), apk, o.optLong("size"), o.getString("sha256"),
            p -> {
              apkProgress = p;
              long now = System.currentTimeMillis();
              if (now - last[0] > 400) { last[0] = now; emit(); }
            });
        // Set only after download() has passed the size and hash checks, so the reuse shortcut
        // never opens an unchecked file.
        apkFile = apk;
        apkStage = "ready";
        apkProgress = 1;
        emit();
        // openInstaller starts activities, so it is posted to the UI thread.
        act.runOnUiThread(() -> openInstaller(apk));
      } catch (Exception e) {
        Log.w(TAG, "apk download failed " + e);
        apkStage = "failed";
        // valueOf turns a null message into the text "null".
        apkError = String.valueOf(e.getMessage());
        emit();
      } finally {
        apkBusy = false;
      }
    }, "update-apk").start();
  }

  private void openInstaller(File apk) {
    // Android 8+: installing from this app needs that source to be allowed first.
    // Send the user to exactly that switch and finish the job when they come back.
    if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
      // onResume reads this to retry once the user returns from settings.
      waitingForPermission = true;
      act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + act.getPackageName())));
      return;
    }
    // A content:// address, never a file path: the installer is another process.
    Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".updates", apk);
    Intent i = new Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    act.startActivity(i);
  }

  /** Back from the permission screen. If it was granted, carry on. */
  void onResume() {
    if (!waitingForPermission) return;
    // Cleared first, so one resume gives at most one retry; if permission is still refused, the
    // user must press install again.
    waitingForPermission = false;
    File apk = apkFile;
    if (apk != null && apk.isFile()
        && (Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls())) {
      openInstaller(apk);
    }
  }

  // ─── State ───

  String state() {
    JSONObject s = new JSONObject();
    try {
      s.put("versionCode", versionCode)
       .put("versionName", versionName)
       // Where this build may update itself.
       .put("store", "site")
       .put("web", activeWeb)
       .put("bundledWeb", bundledWeb)
       .put("webReady", hasReady() ? readyWeb : 0);
      JSONObject o = offer;
      if (o != null) {
        s.put("update", new JSONObject()
          .put("versionCode", o.optInt("versionCode"))
          .put("versionName", o.optString("versionName"))
          .put("notes", o.optString("notes"))
          .put("size", o.optLong("size"))
          .put("required", o.optInt("minSupported") > versionCode)
          .put("store", fromPlayStore())
          .put("stage", apkStage)
          .put("progress", apkProgress)
          .put("error", apkError));
      }
    } catch (Exception ignored) {}
    return s.toString();
  }

  private void emit() {
    // Called from the UI thread and from both worker threads, so the Events receiver gets calls on
    // any of them.
    events.emit(state());
  }

  // ─── HTTP, verification, files ───

  /** GET a small text body, lines joined without separators. */
  private static String getText(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(10000);
    c.setReadTimeout(15000);
    try (InputStream in = c.getInputStream()) {
      // getInputStream itself throws for error statuses; this also rejects other non-200 replies.
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      StringBuilder sb = new StringBuilder();
      BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String line;
      while ((line = r.readLine()) != null) sb.append(line);
      return sb.toString();
    } finally {
      c.disconnect();
    }
  }

  /**
   * Download to a file, checking size and SHA-256 on the way down so a bad byte
   * fails here instead of after installation. Throws on any mismatch.
   */
  private static void download(String url, File out, long size, String sha256, Progress onProgress) throws Exception {
    // Creates the cache folder on first use.
    out.getParentFile().mkdirs();
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    long total = 0;
    try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) {
        os.write(buf, 0, n);
        md.update(buf, 0, n);
        total += n;
        // Stops as soon as more bytes than announced arrive; a size of 0 or none turns off this
        // test and progress reports.
        if (size > 0 && total > size) throw new IOException("file is larger than expected");
        // 3 MB of a 12 MB file reports 0.25.
        if (onProgress != null && size > 0) onProgress.at((double) total / size);
      }
    } finally {
      c.disconnect();
    }

    StringBuilder hex = new StringBuilder();
    // Two lowercase hex digits per byte, 64 characters for SHA-256.
    for (byte b : md.digest()) hex.append(String.format("%02x", b));
    // && binds tighter than ||, so the size is compared only when one was given, while the hash is
    // always compared.
    if (size > 0 && total != size || !hex.toString().equalsIgnoreCase(sha256)) {
      out.delete();
      throw new IOException("download check failed");
    }
  }

  private static void unzip(File zip, File dest) throws IOException {
    // The trailing separator stops a sibling such as "7.part2" from passing the prefix test.
    String root = dest.getCanonicalPath() + File.separator;
    try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
      ZipEntry e;
      byte[] buf = new byte[65536];
      while ((e = zin.getNextEntry()) != null) {
        File f = new File(dest, e.getName());
        // An entry like "../x" fails the whole unzip; fetchWeb then deletes the part folder.
        if (!f.getCanonicalPath().startsWith(root)) throw new IOException("bad path in bundle");
        // Zips without directory entries still work, because each file creates its parent below.
        if (e.isDirectory()) { f.mkdirs(); continue; }
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
          int n;
          while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
        }
      }
    }
  }

  static void deleteTree(File f) {
    File[] kids = f.listFiles();
    // listFiles returns null for plain files and missing paths, so this accepts either; failed
    // deletes are ignored.
    if (kids != null) for (File k : kids) deleteTree(k);
    f.delete();
  }

  /**
   * Receives the fraction of the announced size received so far, on the downloading thread.
   */
  interface Progress { void at(double fraction); }
}
