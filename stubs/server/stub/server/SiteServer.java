// Stand-in for the two servers the app talks to: updates.example (its /api/app/release offer and
// /api/app/files/NAME downloads) and www.streamhost.example (its /api/app/config and plain files).
// It serves one folder over HTTPS on 127.0.0.1:443 with the key store the pom makes (-Dstub.store).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Serves the files of one folder over HTTPS from the moment it is built until stop() is called.
 * Every request goes through handle(), which maps the path to a file name under the folder and
 * answers 200 with the file's bytes or 404. Only /api/app/release is computed instead of read, by
 * release(), from release.json and the files that it names.
 */
public class SiteServer {
    private final HttpsServer server;
    private final File folder;

    /**
     * One password opens both the PKCS12 store and its key; with no stub.store property the
     * FileInputStream gets null and construction fails.
     */
    private SiteServer(File folder) throws Exception {
        this.folder = folder;
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.store"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Checked errors from loading the keys or binding the port come back as a RuntimeException.
     */
    public static SiteServer start(File folder) {
        try {
            return new SiteServer(folder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/api/app/release")) {
                body = release().getBytes(StandardCharsets.UTF_8);
            } else {
                // For example, /api/app/config gives config.json, /api/app/files/app.apk gives
                // app.apk once the 15-character prefix is cut, /logo.png gives logo.png, and /
                // gives an empty name.
                String name = path.equals("/api/app/config") ? "config.json"
                        : path.startsWith("/api/app/files/") ? path.substring(15) : path.substring(1);
                File f = new File(folder, name);
                // The name must be non-empty, be an ordinary file and resolve strictly inside the
                // folder, so a path whose .. leads out of it gets 404.
                if (!name.isEmpty() && f.isFile()
                        && f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    body = Files.readAllBytes(f.toPath());
                }
            }
            // A length of -1 means no body, as the 404 needs, while the 200 states the exact
            // length before writing.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /**
     * Without release.json the answer is {}. Otherwise only the native and web entries are kept,
     * each gaining the size and SHA-256 of the file that it names. If that file is missing, this
     * throws, and handle() then sends no response.
     */
    private String release() throws Exception {
        File f = new File(folder, "release.json");
        if (!f.isFile()) return "{}";
        JSONObject in = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        JSONObject out = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("native") && !k.equals("web")) continue;
            JSONObject o = in.getJSONObject(k);
            byte[] b = Files.readAllBytes(new File(folder, o.getString("file")).toPath());
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters.
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
            out.put(k, o.put("size", b.length).put("sha256", hex.toString()));
        }
        return out.toString();
    }
}
