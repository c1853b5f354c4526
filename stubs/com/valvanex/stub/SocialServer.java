// A stand-in for Twitter's and LinkedIn's sign-in (OAuth 1.0a) and posting endpoints, for local
// runs and tests: under /twitter/ and /linkedin/ it issues request tokens, shows a sign-in page
// that sends the browser back to the app's callback with a verifier, trades the verifier for an
// access token and records the texts posted with that token. Signatures are not checked.
package com.valvanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialServer {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    /** request token → verifier once signed in (null before); access token → its network */
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

    public SocialServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/twitter/", this::handle);
        server.createContext("/linkedin/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** Each post: network, token, status. */
    public List<Map<String, String>> getPosts() { return Collections.unmodifiableList(posts); }

    public static void main(String[] args) throws InterruptedException {
        SocialServer s = new SocialServer(Integer.parseInt(args[0]));
        s.start();
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            String network = path[1], step = path.length > 2 ? path[2] : "";
            Map<String, String> oauth = oauth(ex);
            switch (step) {
                case "request_token": {
                    String token = UUID.randomUUID().toString();
                    verifiers.put(token, "");
                    callbacks.put(token, oauth.getOrDefault("oauth_callback", "oob"));
                    send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                            + "&oauth_callback_confirmed=true");
                    break;
                }
                case "authorize": {
                    String token = query(ex.getRequestURI().getRawQuery()).get("oauth_token");
                    if (token == null || !verifiers.containsKey(token)) { send(ex, 400, "text/plain", "unknown request token"); break; }
                    if ("GET".equals(ex.getRequestMethod())) {
                        send(ex, 200, "text/html", "<html><body><h1>Sign in to " + network + "</h1><form method=\"post\">"
                                + "<input name=\"user\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>");
                    } else {
                        // Any user name and password posted by the sign-in form, even empty ones,
                        // are accepted without a check, so every sign-in succeeds and yields a
                        // verifier; the real networks verify the account before sending the
                        // browser back to the callback.
                        String verifier = UUID.randomUUID().toString().substring(0, 8);
                        verifiers.put(token, verifier);
                        ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                        send(ex, 302, "text/plain", "");
                    }
                    break;
                }
                case "access_token": {
                    String token = oauth.get("oauth_token"), verifier = oauth.get("oauth_verifier");
                    if (token == null || verifier == null || verifier.isEmpty() || !verifier.equals(verifiers.get(token))) {
                        send(ex, 401, "text/plain", "not signed in"); break;
                    }
                    String access = UUID.nameUUIDFromBytes((token + verifier).getBytes(StandardCharsets.UTF_8)).toString();
                    accessTokens.put(access, network);
                    send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + UUID.nameUUIDFromBytes(access.getBytes(StandardCharsets.UTF_8)));
                    break;
                }
                case "share": {
                    String token = oauth.get("oauth_token");
                    if (token == null || !network.equals(accessTokens.get(token))) { send(ex, 401, "text/plain", "not signed in"); break; }
                    String status = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("status");
                    if (status == null) { send(ex, 400, "text/plain", "no status"); break; }
                    posts.add(Map.of("network", network, "token", token, "status", status));
                    // A successful post gets only this fixed ok body, whereas the real Twitter
                    // status update answers with the created tweet as JSON.
                    send(ex, 200, "application/json", "{\"status\":\"ok\"}");
                    break;
                }
                default: send(ex, 404, "text/plain", "unknown");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> oauth(HttpExchange ex) {
        Map<String, String> m = new ConcurrentHashMap<>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) m.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> query(String s) {
        Map<String, String> m = new ConcurrentHashMap<>();
        if (s != null) {
            for (String part : s.split("&")) {
                int i = part.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
