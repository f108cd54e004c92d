/*
 * Stand-in for Twitter's API, an HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that
 * twitter4j reaches through its own configuration (the twitter4j.* system properties set here).
 * It issues request tokens, takes the user's sign-in on its login page (signIn, the browser's
 * part), exchanges the verifier for an access token, shows the user, and keeps each status posted
 * with its photo.
 */
package com.dalverio.afm.United.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an OAuth flow and two API endpoints on a loopback port, and points twitter4j at them
 * through system properties that stop clears again. A request token maps to its callback, and
 * signIn plays the browser by recording a verifier and returning the redirect. accessToken trades
 * a matching token and verifier for an access token, which signedIn requires before showUser or
 * update answers; posted statuses and photos accumulate in order.
 */
public class TwitterServer {
    private static final String[] PROPERTIES = {"restBaseURL", "oauth.requestTokenURL", "oauth.authorizationURL",
            "oauth.accessTokenURL", "oauth.authenticationURL"};

    public final String url;
    public final long userId = 4242;
    public final String userName = "Breath Tester";
    /** The statuses posted, in order, and the photo posted with each. */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> photos = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final List<String> accessTokens = new ArrayList<>();
    private int issued;

    public TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/users/show.json", this::showUser);
        server.createContext("/1.1/statuses/update_with_media.json", this::update);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        String[] paths = {"/1.1/", "/oauth/request_token", "/oauth/authorize", "/oauth/access_token", "/oauth/authenticate"};
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty("twitter4j." + PROPERTIES[i], url + paths[i]);
        }
    }

    /** The user signs in on the login page and allows the app: the redirect the browser follows. */
    public synchronized String signIn(String loginPage) {
        String token = loginPage.substring(loginPage.indexOf("oauth_token=") + "oauth_token=".length());
        String verifier = "verifier-" + token;
        verifiers.put(token, verifier);
        return callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
    }

    public void stop() {
        server.stop(0);
        for (String property : PROPERTIES) {
            System.clearProperty("twitter4j." + property);
        }
    }

    private synchronized void requestToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauth(exchange);
        String token = "request-" + (++issued);
        callbacks.put(token, oauth.get("oauth_callback"));
        answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
    }

    private synchronized void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauth(exchange);
        String token = oauth.get("oauth_token");
        if (token == null || !verifiers.containsKey(token) || !verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
            answer(exchange, 401, "Invalid request token or verifier");
            return;
        }
        verifiers.remove(token);
        String access = userId + "-access" + (++issued);
        accessTokens.add(access);
        answer(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=secret-" + access
                + "&user_id=" + userId + "&screen_name=breathtester");
    }

    /**
     * Any user_id or screen_name in the query is ignored and the one fixed user is returned,
     * whereas Twitter's users/show looks up the user that the query names.
     */
    private void showUser(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange)) return;
        answer(exchange, 200, user());
    }

    private void update(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange)) return;
        Map<String, byte[]> parts = multipart(exchange);
        String status = new String(parts.getOrDefault("status", new byte[0]), StandardCharsets.UTF_8);
        statuses.add(status);
        photos.add(parts.get("media[]"));
        // The created_at value is fixed, unlike Twitter, which gives each tweet the time it was
        // posted.
        answer(exchange, 200, "{\"id\":" + statuses.size() + ",\"text\":\"" + status.replace("\"", "\\\"")
                + "\",\"created_at\":\"Thu Dec 17 12:00:00 +0000 2026\",\"user\":" + user() + "}");
    }

    private String user() {
        return "{\"id\":" + userId + ",\"name\":\"" + userName + "\",\"screen_name\":\"breathtester\"}";
    }

    /**
     * Only the token is checked here: no signature, consumer key or token secret is verified,
     * unlike Twitter, which rejects OAuth 1.0a requests whose signature does not match.
     */
    private synchronized boolean signedIn(HttpExchange exchange) throws IOException {
        if (accessTokens.contains(oauth(exchange).get("oauth_token"))) return true;
        answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        return false;
    }

    /** The OAuth parameters of the Authorization header and of a form body. */
    private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (pair.find()) {
                params.put(pair.group(1), URLDecoder.decode(pair.group(2), StandardCharsets.UTF_8));
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
                parts.put(name.group(1), content.toByteArray());
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
