/*
 * Serves a CRM over HTTPS on the loopback interface, port 443, from one shared instance that
 * start() creates once and clears between tests. handle() routes by path. /files/ and
 * /app-version/crm need no token, and a path ending in /pair trades a known code for the token.
 * Every other path needs "Bearer " plus the token. /sync stores the posted calls and answers each
 * lead under SyncWorker.hashKey of its normalized phone. /recording stores the body under
 * lead_id@at. Any exception is answered with 400.
 */
package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import in.brivatix.crm.SyncWorker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the CRM server, which can't be had here (shared/CRM-SERVER.md): HTTPS on
 * 127.0.0.1:443 with the key that the build makes, reached through the /etc/hosts line for
 * crm.example, crm-server.example and portal.example. It keeps what it is given (pair codes,
 * leads, files, the version it offers) and what it receives (calls, recordings), and computes
 * every answer from them.
 */
public final class CrmServer {
    private static CrmServer running;

    public final HttpsServer server;
    // pair code -> user name
    public final Map<String, String> pairCodes = new ConcurrentHashMap<>();
    public final List<JSONObject> leads = new CopyOnWriteArrayList<>();
    public final List<JSONObject> calls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> syncBodies = new CopyOnWriteArrayList<>();
    // "lead_id@at" -> bytes
    public final Map<String, byte[]> recordings = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile String token = "tok-" + Long.toHexString(System.nanoTime());
    public volatile String salt = "s4lt";
    public volatile String homePath = "/franchise_crm/home";
    public volatile JSONObject version;

    private CrmServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("crm.keystore", "target/crm-test.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        // The JVM's first TLS handshake is slow (seconds): made here, it is none of the app's timed requests
        ((HttpURLConnection) new URL("https://crm-server.example/app-version/crm").openConnection()).getResponseCode();
    }

    /** The running server, emptied of everything an earlier test gave it or sent it. */
    public static synchronized CrmServer start() throws Exception {
        if (running == null) running = new CrmServer();
        running.pairCodes.clear();
        running.leads.clear();
        running.calls.clear();
        running.syncBodies.clear();
        running.recordings.clear();
        running.files.clear();
        running.version = null;
        return running;
    }

    public void addLead(int id, String name, String phone, String stage, String owner) {
        leads.add(new JSONObject(Map.of("id", id, "name", name, "phone", phone, "stage", stage, "owner", owner)));
    }

    /** Offers the APK stored under files[name] as the given version. */
    public void offer(long versionCode, String versionName, String name, boolean force) {
        version = new JSONObject(Map.of("version_code", versionCode, "version_name", versionName,
                "url", "https://crm-server.example/files/" + name, "force", force));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                byte[] file = files.get(path.substring("/files/".length()));
                if (file == null) send(ex, 404, "{\"error\":\"no such file\"}".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, file);
            } else if (path.equals("/app-version/crm")) {
                if (version == null) send(ex, 404, "{\"error\":\"no version\"}");
                else send(ex, 200, version.toString());
            } else if (path.endsWith("/pair")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String user = pairCodes.get(request.optString("code"));
                if (user == null) send(ex, 404, new JSONObject().put("error", "This pair code is not valid").toString());
                else send(ex, 200, new JSONObject().put("token", token).put("user_name", user)
                        .put("salt", salt).put("noun", "lead").put("lead_path", "/franchise_crm/lead/{id}?app=1")
                        .put("home_path", homePath).toString());
            } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"error\":\"unknown token\"}");
            } else if (path.endsWith("/sync")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                syncBodies.add(request);
                JSONArray got = request.getJSONArray("calls");
                for (int i = 0; i < got.length(); i++) calls.add(got.getJSONObject(i));
                JSONArray answer = new JSONArray();
                for (JSONObject lead : leads) {
                    answer.put(new JSONObject()
                            .put("h", SyncWorker.hashKey(salt, SyncWorker.normalizePhone(lead.getString("phone"))))
                            .put("id", lead.getInt("id")).put("n", lead.getString("name"))
                            .put("s", lead.getString("stage")).put("o", lead.getString("owner")));
                }
                send(ex, 200, new JSONObject().put("leads", answer).toString());
            } else if (path.endsWith("/recording")) {
                Map<String, String> query = new ConcurrentHashMap<>();
                for (String pair : uri.getQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                recordings.put(query.get("lead_id") + "@" + query.get("at"), body);
                send(ex, 200, "{}");
            } else {
                send(ex, 404, "{\"error\":\"unknown call\"}");
            }
        } catch (Exception e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}");
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
