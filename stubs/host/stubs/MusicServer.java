// Stand-in for the music server the app talks to: search, the start-up status POST, the probe
// GET of each server it lists, and song streams. A small HTTP server on this machine (the JDK's)
// over the catalogue in stubs/host/stubs/catalogue.json (read relative to the working directory,
// the project root), JSON through Gson. Tests and the start command start it through Host.setUp().
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MusicServer {
    private static final String CATALOGUE = "stubs/host/stubs/catalogue.json";
    private static final int CHUNKS = 30;
    private static final long CHUNK_PAUSE_MS = 50;
    private static final Map<Integer, MusicServer> RUNNING = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final int port;
    private final HttpServer server;
    private final Object shared;
    private JsonArray songs;

    private MusicServer(int port, HttpServer server, Object shared) {
        this.port = port;
        this.server = server;
        this.shared = shared;
    }

    /** Starts the server on the port, or returns the one already running there. */
    public static synchronized MusicServer start(int port) {
        try {
            // Under Robolectric each sandbox loads its own copy of this class: the servers live in
            // the copy of the system class loader, so every sandbox shares them.
            ClassLoader system = ClassLoader.getSystemClassLoader();
            if (MusicServer.class.getClassLoader() != system) {
                Class<?> c = system.loadClass(MusicServer.class.getName());
                return new MusicServer(port, null, c.getMethod("start", int.class).invoke(null, port));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MusicServer running = RUNNING.get(port);
        if (running != null) return running;
        try {
            MusicServer s = new MusicServer(port, HttpServer.create(new InetSocketAddress("localhost", port), 0), null);
            s.songs = JsonParser.parseString(Files.readString(Paths.get(CATALOGUE))).getAsJsonArray();
            s.server.createContext("/search", s::search);
            s.server.createContext("/status", s::status);
            s.server.createContext("/probe/", s::probe);
            s.server.createContext("/stream/", s::stream);
            s.server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "music-server");
                t.setDaemon(true);
                return t;
            }));
            s.server.start();
            RUNNING.put(port, s);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("music server on port " + port, e);
        }
    }

    public void stop() {
        if (shared != null) {
            try {
                shared.getClass().getMethod("stop").invoke(shared);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        synchronized (MusicServer.class) {
            if (RUNNING.remove(port) == this) server.stop(0);
        }
    }

    // GET /search?q=...: the songs where every word of q is in the song's name or a singer's name.
    private void search(HttpExchange ex) throws IOException {
        String q = query(ex).getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        JsonArray found = new JsonArray();
        for (JsonElement song : songs) {
            StringBuilder names = new StringBuilder(song.getAsJsonObject().get("songname").getAsString());
            for (JsonElement singer : song.getAsJsonObject().getAsJsonArray("singer"))
                names.append('\n').append(singer.getAsJsonObject().get("name").getAsString());
            String haystack = names.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : q.split("\\s+")) all &= haystack.contains(word);
            if (all) found.add(song);
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(found).getBytes(StandardCharsets.UTF_8));
    }

    // POST /status with the app's test data: the server list and the probe file with its key.
    private void status(HttpExchange ex) throws IOException {
        Map<?, ?> param;
        String guid, songmid, uin;
        try {
            param = (Map<?, ?>) ((Map<?, ?>) GSON.fromJson(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), Map.class).get("req")).get("param");
            guid = (String) param.get("guid");
            songmid = (String) ((List<?>) param.get("songmid")).get(0);
            uin = (String) param.get("uin");
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sip", List.of("http://" + ex.getRequestHeaders().getFirst("Host") + "/"));
        data.put("testfilewifi", "probe/C400" + songmid + ".m4a?guid=" + enc(guid) + "&vkey=" + key(guid, songmid, uin)
                + "&uin=" + enc(uin));
        data.put("testfile2g", "");
        data.put("expiration", 80400);
        data.put("thirdip", List.of());
        String body = GSON.toJson(Map.of("req", Map.of("data", data)));
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // GET /probe/C400<songmid>.m4a?guid=..&vkey=..&uin=..: 200 only with the key /status gave out.
    private void probe(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/probe/".length());
        Map<String, String> q = query(ex);
        boolean ok = file.startsWith("C400") && file.endsWith(".m4a") && q.containsKey("vkey")
                && q.get("vkey").equals(key(q.get("guid"), file.substring(4, file.length() - 4), q.get("uin")));
        send(ex, ok ? 200 : 403, "text/plain", (ok ? "ok" : "forbidden").getBytes(StandardCharsets.UTF_8));
    }

    // GET /stream/<songmid>.m4a: size128 bytes, paced in chunks, ending with an ID3v1 tag.
    private void stream(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/stream/".length());
        JsonObject song = null;
        for (JsonElement s : songs) if (file.equals(s.getAsJsonObject().get("songmid").getAsString() + ".m4a")) song = s.getAsJsonObject();
        if (song == null) {
            send(ex, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = new byte[song.get("size128").getAsInt()];
        byte[] tag = new byte[128];
        put(tag, 0, 3, "TAG");
        put(tag, 3, 30, song.get("songname").getAsString());
        put(tag, 33, 30, song.getAsJsonArray("singer").get(0).getAsJsonObject().get("name").getAsString());
        tag[127] = (byte) 255;
        System.arraycopy(tag, 0, body, body.length - 128, 128);
        ex.getResponseHeaders().set("Content-Type", "audio/mp4");
        ex.sendResponseHeaders(200, body.length);
        int chunk = (body.length + CHUNKS - 1) / CHUNKS;
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < body.length; off += chunk) {
                out.write(body, off, Math.min(chunk, body.length - off));
                out.flush();
                Thread.sleep(CHUNK_PAUSE_MS);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled download): nothing more to send.
        } finally {
            ex.close();
        }
    }

    private static void put(byte[] tag, int at, int len, String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, tag, at, Math.min(len, b.length));
    }

    private static String key(String guid, String songmid, String uin) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest((guid + ":" + songmid + ":" + uin).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
