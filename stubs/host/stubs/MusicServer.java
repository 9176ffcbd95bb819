// Stand-in for the music server the app talks to: search, the start-up status POST, the probe
// GET of each server it lists, and song streams. A small HTTP server on this machine (JDK only)
// over the catalogue in stubs/host/stubs/catalogue.json (read relative to the working directory,
// the project root). Tests start it through Host.setUp(); `java stubs/host/stubs/MusicServer.java
// [port]` runs it alone (default port 8787).
package stubs;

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
import java.util.ArrayList;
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

    private final int port;
    private final HttpServer server;
    private final Object shared;
    private List<Map<String, Object>> songs;

    private MusicServer(int port, HttpServer server, Object shared) {
        this.port = port;
        this.server = server;
        this.shared = shared;
    }

    /** Starts the server on the port, or returns the one already running there. */
    @SuppressWarnings("unchecked")
    public static synchronized MusicServer start(int port) {
        try {
            // Under Robolectric each sandbox loads its own copy of this class: the servers live in
            // the copy of the system class loader, so every sandbox shares them.
            ClassLoader system = ClassLoader.getSystemClassLoader();
            if (MusicServer.class.getClassLoader() != system) {
                Class<?> c = system.loadClass(MusicServer.class.getName());
                return new MusicServer(port, null, c.getMethod("start", int.class).invoke(null, port));
            }
        } catch (ClassNotFoundException e) {
            // Run from its source file: this copy is the only one.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MusicServer running = RUNNING.get(port);
        if (running != null) return running;
        try {
            MusicServer s = new MusicServer(port, HttpServer.create(new InetSocketAddress("localhost", port), 0), null);
            s.songs = (List<Map<String, Object>>) Json.parse(Files.readString(Paths.get(CATALOGUE)));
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

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("Music server on http://localhost:" + port + "/");
    }

    // GET /search?q=...: the songs where every word of q is in the song's name or a singer's name.
    private void search(HttpExchange ex) throws IOException {
        String q = query(ex).getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> song : songs) {
            StringBuilder names = new StringBuilder(String.valueOf(song.get("songname")));
            for (Object singer : (List<?>) song.get("singer")) names.append('\n').append(((Map<?, ?>) singer).get("name"));
            String haystack = names.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : q.split("\\s+")) all &= haystack.contains(word);
            if (all) found.add(song);
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(found).getBytes(StandardCharsets.UTF_8));
    }

    // POST /status with the app's test data: the server list and the probe file with its key.
    private void status(HttpExchange ex) throws IOException {
        Map<?, ?> param;
        String guid, songmid, uin;
        try {
            param = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) Json.parse(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8))).get("req")).get("param");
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
        String body = Json.write(Map.of("req", Map.of("data", data)));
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
        Map<String, Object> song = null;
        for (Map<String, Object> s : songs) if (file.equals(s.get("songmid") + ".m4a")) song = s;
        if (song == null) {
            send(ex, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = new byte[((Number) song.get("size128")).intValue()];
        byte[] tag = new byte[128];
        put(tag, 0, 3, "TAG");
        put(tag, 3, 30, (String) song.get("songname"));
        put(tag, 33, 30, (String) ((Map<?, ?>) ((List<?>) song.get("singer")).get(0)).get("name"));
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

    /** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip('}')) return m;
                do {
                    ws();
                    String k = string();
                    if (!skip(':')) throw new IllegalArgumentException("':' expected at " + i);
                    m.put(k, value());
                } while (skip(','));
                if (!skip('}')) throw new IllegalArgumentException("'}' expected at " + i);
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (skip(']')) return l;
                do l.add(value()); while (skip(','));
                if (!skip(']')) throw new IllegalArgumentException("']' expected at " + i);
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("value expected at " + start);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: b.append(c);
                    }
                } else b.append(c);
            }
            i++;
            return b.toString();
        }

        private boolean skip(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<?>) v) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(o));
                }
                return b.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
