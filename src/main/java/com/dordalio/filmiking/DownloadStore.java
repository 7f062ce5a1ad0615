/*
 * Keeps batches of files offline and serves them at /dl/ID/FILE. start() records a batch in its own
 * folder under filesDir/downloads and fetches its items one after another on a background thread,
 * each into a temporary file renamed into place when whole, so a file under its own name is always
 * complete. Nothing else is stored about progress: done, bytes and the state in list() are read
 * from the folder and from whether a thread still runs, so they survive a restart. serve() answers
 * the WebView's requests, with Range support for the video player's seeks.
 */
package com.dordalio.filmiking;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline downloads.
 *
 * A batch, as the page gives it: {"id", "items":[{"url","file"},...], any other fields}. The id
 * and each file must be plain names (no "/", no leading "."), since they become paths.
 *
 * Layout under filesDir/downloads/ID:
 *   .batch.json     the batch as given, plus "expiresAt" (epoch ms, 0 = none) once set
 *   FILE            a whole item
 *   .FILE.part      an item being fetched, renamed to FILE when whole
 *
 * Events: {"type":"progress","id","done","total","bytes"} at most every 400 ms while data
 * arrives, {"type":"done","id"}, {"type":"error","id","message"}.
 * list(): [{...the batch's own fields, "state":"downloading"|"done"|"failed", "done", "total",
 * "bytes", "expiresAt", "expired"}, ...]
 */
final class DownloadStore {

  /** What the page hears: one event as JSON object text. */
  interface Events {
    void emit(String json);
  }

  private final Events events;

  /** filesDir/downloads. */
  private final File root;

  /** Recorded batches by id, and the threads of those downloading. Guarded by this. */
  private final Map<String, JSONObject> records = new TreeMap<>();
  private final Map<String, Thread> workers = new HashMap<>();

  DownloadStore(Context ctx, Events events) {
    this.events = events;
    this.root = new File(ctx.getFilesDir(), "downloads");
    File[] dirs = root.listFiles();
    // An unreadable record is skipped; its folder stays until a start with that id rewrites it.
    if (dirs != null) for (File d : dirs) {
      try {
        File f = new File(d, ".batch.json");
        byte[] b = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) { in.readFully(b); }
        records.put(d.getName(), new JSONObject(new String(b, "UTF-8")));
      } catch (Exception ignored) {}
    }
  }

  // ─── Batches ───

  /** Record a batch and fetch what it lacks. A batch already downloading is left alone. */
  void start(String batchJson) {
    String id = "";
    try {
      JSONObject b = new JSONObject(batchJson);
      id = b.getString("id");
      JSONArray items = b.getJSONArray("items");
      boolean ok = plain(id) && items.length() > 0;
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        ok &= plain(it.getString("file")) && !it.getString("url").isEmpty();
      }
      if (!ok) throw new JSONException("not a batch");
      synchronized (this) {
        if (workers.containsKey(id)) return;
        // A new start keeps an expiry set earlier, so restarting never lifts it.
        JSONObject old = records.get(id);
        if (old != null && !b.has("expiresAt")) b.put("expiresAt", old.optLong("expiresAt"));
        save(id, b);
        records.put(id, b);
        String bid = id;
        Thread t = new Thread(() -> fetch(bid, items), "download-" + id);
        workers.put(id, t);
        t.start();
      }
    } catch (Exception e) {
      emit("error", id, "message", String.valueOf(e.getMessage()));
    }
  }

  /** Every batch with its state, as a JSON array. */
  synchronized String list() {
    JSONArray a = new JSONArray();
    try {
      for (Map.Entry<String, JSONObject> e : records.entrySet()) {
        JSONObject b = new JSONObject(e.getValue().toString());
        JSONArray items = b.getJSONArray("items");
        int done = 0;
        long bytes = 0;
        for (int i = 0; i < items.length(); i++) {
          File f = new File(new File(root, e.getKey()), items.getJSONObject(i).getString("file"));
          if (f.isFile()) { done++; bytes += f.length(); }
        }
        a.put(b.put("state", workers.containsKey(e.getKey()) ? "downloading"
              : done == items.length() ? "done" : "failed")
            .put("done", done).put("total", items.length()).put("bytes", bytes)
            .put("expiresAt", b.optLong("expiresAt")).put("expired", expired(b)));
      }
    } catch (JSONException ignored) {}
    return a.toString();
  }

  /** Stop the batch's download if one runs, then delete its files and record. */
  void remove(String batchId) {
    Thread t;
    synchronized (this) {
      // Only recorded ids name a folder, so other text never reaches deleteTree.
      if (records.remove(batchId) == null) return;
      t = workers.remove(batchId);
    }
    // Joined outside the lock, which the worker takes when it ends. It stops after its current
    // read, so no write lands in the folder after it is deleted.
    if (t != null) {
      t.interrupt();
      try { t.join(); } catch (InterruptedException ignored) {}
    }
    Updater.deleteTree(new File(root, batchId));
  }

  /** Keep an expiry time (epoch ms, 0 = none) on the batch. */
  synchronized void setExpiry(String batchId, long expiresAt) {
    JSONObject b = records.get(batchId);
    if (b == null) return;
    try {
      b.put("expiresAt", expiresAt);
      save(batchId, b);
    } catch (Exception ignored) {}
  }

  private static boolean expired(JSONObject b) {
    long at = b.optLong("expiresAt");
    return at > 0 && System.currentTimeMillis() >= at;
  }

  /** The batch's thread: fetch each missing item in turn, then report done or the error. */
  private void fetch(String id, JSONArray items) {
    File dir = new File(root, id);
    String err = null;
    long bytes = 0, last = 0;
    try {
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        File f = new File(dir, it.getString("file"));
        // Whole items from an earlier run are kept, so a restart fetches only what is missing.
        if (f.isFile()) { bytes += f.length(); continue; }
        File part = new File(dir, "." + f.getName() + ".part");
        HttpURLConnection c = (HttpURLConnection) new URL(it.getString("url")).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        try {
          if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
          try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
              // Set by remove().
              if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("removed");
              os.write(buf, 0, n);
              bytes += n;
              long now = System.currentTimeMillis();
              if (now - last > 400) {
                last = now;
                emit("progress", id, "done", i, "total", items.length(), "bytes", bytes);
              }
            }
          }
        } finally {
          c.disconnect();
        }
        if (!part.renameTo(f)) throw new IOException("rename failed");
      }
    } catch (Exception e) {
      err = String.valueOf(e.getMessage());
    }
    synchronized (this) {
      // False once remove() has taken the batch: a removed batch reports nothing.
      if (!workers.remove(id, Thread.currentThread())) return;
    }
    // Emitted after the thread is off the list, so list() already shows done or failed.
    if (err == null) emit("done", id);
    else emit("error", id, "message", err);
  }

  // ─── Serving ───

  /** Answer /dl/ID/FILE from the batch's folder, whole or the requested range. */
  WebResourceResponse serve(String path, Map<String, String> requestHeaders) {
    String[] p = path.split("/", 4); // "", "dl", ID, FILE
    try {
      File f = null;
      synchronized (this) {
        JSONObject b = p.length == 4 ? records.get(p[2]) : null;
        // Only a batch's item names are served, and they are plain names, so "../x" or a
        // temporary ".x.part" never matches; an item not yet whole has no file under its name.
        JSONArray items = b == null || expired(b) ? new JSONArray() : b.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          if (items.getJSONObject(i).getString("file").equals(p[3])) f = new File(new File(root, p[2]), p[3]);
        }
      }
      if (f == null || !f.isFile()) return notFound();

      long len = f.length(), from = 0, to = len - 1;
      String range = null;
      if (requestHeaders != null) {
        for (Map.Entry<String, String> h : requestHeaders.entrySet()) {
          if ("range".equalsIgnoreCase(h.getKey())) range = h.getValue();
        }
      }
      Map<String, String> hdr = new HashMap<>();
      hdr.put("Access-Control-Allow-Origin", "*");
      hdr.put("Cache-Control", "no-cache");
      hdr.put("Accept-Ranges", "bytes");
      if (range != null) {
        // "bytes=A-B" or "bytes=A-"; any other form, or A past the end, cannot be satisfied.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m.matches()) {
          from = Long.parseLong(m.group(1));
          if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
        }
        if (!m.matches() || from >= len || from > to) {
          hdr.put("Content-Range", "bytes */" + len);
          return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", hdr, null);
        }
        hdr.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
      }
      hdr.put("Content-Length", String.valueOf(to - from + 1));
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          p[3].substring(p[3].lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));

      InputStream in = new FileInputStream(f);
      in.skip(from);
      long count = to - from + 1;
      InputStream body = new FilterInputStream(in) {
        long left = count;

        @Override public int read() throws IOException {
          return left-- > 0 ? super.read() : -1;
        }

        @Override public int read(byte[] buf, int off, int n) throws IOException {
          if (left <= 0) return -1;
          int got = super.read(buf, off, (int) Math.min(n, left));
          if (got > 0) left -= got;
          return got;
        }
      };
      return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null,
          range == null ? 200 : 206, range == null ? "OK" : "Partial Content", hdr, body);
    } catch (Exception e) {
      return notFound();
    }
  }

  private static WebResourceResponse notFound() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
  }

  // ─── Helpers ───

  private static boolean plain(String name) {
    return !name.isEmpty() && !name.startsWith(".") && !name.contains("/");
  }

  /** Write the batch's record, creating its folder. */
  private void save(String id, JSONObject b) throws IOException {
    File dir = new File(root, id);
    dir.mkdirs();
    try (OutputStream os = new FileOutputStream(new File(dir, ".batch.json"))) {
      os.write(b.toString().getBytes("UTF-8"));
    }
  }

  private void emit(String type, String id, Object... more) {
    try {
      JSONObject o = new JSONObject().put("type", type).put("id", id);
      for (int i = 0; i < more.length; i += 2) o.put((String) more[i], more[i + 1]);
      events.emit(o.toString());
    } catch (JSONException ignored) {}
  }
}
