// Stand-in for the Valvanex app's web API server, for local runs and tests.
// It answers the app's API methods under /api/ from the JSON files of a catalogue folder,
// filters jobs, offices and events by place itself, keeps POSTed job applications and GCM
// tokens in memory, and serves catalogue/files/<name> under /files/. Plain JDK, no libraries.
// In catalogue texts "{base}" stands for this server's root, http://127.0.0.1:<port>/.
package com.valvanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    private final File dir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stub");
        t.setDaemon(true);
        return t;
    });
    private final List<Map<String, String>> applications = new CopyOnWriteArrayList<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    public ApiServer(int port, File catalogueDir) {
        dir = catalogueDir;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(pool);
        server.createContext("/api/", this::api);
        server.createContext("/files/", this::file);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return root() + "api/"; }

    public List<Map<String, String>> getApplications() { return Collections.unmodifiableList(applications); }

    public List<String> getGcmTokens() { return Collections.unmodifiableList(tokens); }

    private String root() { return "http://127.0.0.1:" + getPort() + "/"; }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---- handlers

    private void api(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestURI().getRawPath().substring("/api/".length());
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Double lat = num(q.get("lat")), lon = num(q.get("long")), rad = num(q.get("rad"));
            switch (m) {
                case "get_all_content": raw(ex, "content.json"); break;
                case "get_tags": raw(ex, "tags.json"); break;
                case "get_linkedin": raw(ex, "linkedin.json"); break;
                case "get_tweets": raw(ex, "tweets.json"); break;
                case "get_jobs":
                case "get_events": {
                    boolean jobs = m.equals("get_jobs");
                    String key = m.substring(4);
                    List<Object> out = new ArrayList<>();
                    for (Object o : list(key)) {
                        Map<?, ?> it = (Map<?, ?>) o;
                        if (lat != null && lon != null && rad != null && !(dist(it, lat, lon) <= rad)) continue;
                        if (jobs && q.containsKey("country") && !q.get("country").equalsIgnoreCase(String.valueOf(it.get("country")))) continue;
                        if (jobs && q.containsKey("job_id") && !q.get("job_id").equals(String.valueOf(it.get("sf_id")))) continue;
                        out.add(it);
                    }
                    json(ex, 200, Map.of(key, out));
                    break;
                }
                case "get_offices": {
                    List<Object> out = list("offices");
                    if (lat != null && lon != null)
                        out.sort(Comparator.comparingDouble(o -> dist((Map<?, ?>) o, lat, lon)));
                    json(ex, 200, Map.of("offices", out));
                    break;
                }
                case "apply_job": {
                    Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (!f.containsKey("sf_id")) { status(ex, 400, "sf_id missing"); break; }
                    applications.add(Collections.unmodifiableMap(f));
                    status(ex, 200, null);
                    break;
                }
                case "gcm_register": {
                    if (!q.containsKey("token")) { status(ex, 400, "token missing"); break; }
                    tokens.add(q.get("token"));
                    status(ex, 200, null);
                    break;
                }
                default: status(ex, 404, "unknown method");
            }
        } catch (Exception e) {
            status(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex) throws IOException {
        try {
            String name = dec(ex.getRequestURI().getRawPath().substring("/files/".length()));
            File f = new File(new File(dir, "files"), name);
            if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\") || !f.isFile()) {
                status(ex, 404, "no such file");
                return;
            }
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ex.getResponseHeaders().set("Content-Type", switch (ext) {
                case "epub" -> "application/epub+zip";
                case "html", "htm" -> "text/html; charset=utf-8";
                case "wav" -> "audio/x-wav";
                case "mp3" -> "audio/mpeg";
                case "mp4" -> "video/mp4";
                case "png" -> "image/png";
                case "jpg", "jpeg" -> "image/jpeg";
                case "json" -> "application/json";
                case "txt" -> "text/plain; charset=utf-8";
                default -> "application/octet-stream";
            });
            byte[] b = Files.readAllBytes(f.toPath());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(200, head ? -1 : b.length);
            if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } finally {
            ex.close();
        }
    }

    // ---- answers

    private void raw(HttpExchange ex, String name) throws IOException {
        send(ex, 200, Files.readString(new File(dir, name).toPath()));
    }

    private void status(HttpExchange ex, int code, String message) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", code == 200 ? "ok" : "error");
        if (message != null) m.put("message", message);
        json(ex, code, m);
    }

    private void json(HttpExchange ex, int code, Object o) throws IOException {
        StringBuilder b = new StringBuilder();
        write(b, o);
        send(ex, code, b.toString());
    }

    private void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.replace("{base}", root()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key) throws IOException {
        Object all = new Json(Files.readString(new File(dir, key + ".json").toPath())).value();
        return new ArrayList<>((List<Object>) ((Map<?, ?>) all).get(key));
    }

    // ---- helpers

    /** Parses k=v&k=v (split on & and the first =, values URL-decoded leniently); empty values count as absent. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            int i = part.indexOf('=');
            String k = dec(i < 0 ? part : part.substring(0, i)).trim(), v = i < 0 ? "" : dec(part.substring(i + 1)).trim();
            if (!k.isEmpty() && !v.isEmpty()) m.put(k, v);
        }
        return m;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static Double num(String s) {
        try { return s == null ? null : Double.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    /** Great-circle distance in km from (lat, lon) to the item's coordinates [lat, lon]; infinite without them. */
    private static double dist(Map<?, ?> item, double lat, double lon) {
        if (!(item.get("coordinates") instanceof List<?> c) || c.size() < 2
                || !(c.get(0) instanceof Double la) || !(c.get(1) instanceof Double lo)) return Double.POSITIVE_INFINITY;
        double r = Math.PI / 180, a = Math.pow(Math.sin((la - lat) * r / 2), 2)
                + Math.cos(lat * r) * Math.cos(la * r) * Math.pow(Math.sin((lo - lon) * r / 2), 2);
        return 12742 * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep); sep = ",";
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); write(b, l.get(i)); }
            b.append(']');
        } else if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) {
            b.append(d.longValue());
        } else {
            b.append(o); // other numbers, booleans, null
        }
    }

    /** Minimal JSON reader: objects become LinkedHashMaps, arrays Lists, numbers Doubles. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw error();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw error();
                return l;
            }
            if (c == '"') return str();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int b = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (b == i) throw error();
            return Double.valueOf(s.substring(b, i));
        }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i++);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                    default: // \" \\ \/
                }
            }
            return b.toString();
        }

        private void expect(char c) { if (s.charAt(i++) != c) throw error(); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }
    }
}
