/*
 * Stand-in for Facebook's sign-in and Graph service, which facebook-android-sdk 3.23.1 reaches at
 * m.<domain> and https://graph.<domain>. The run points the SDK's own Settings at DOMAIN on this
 * server's port; stubs/host/hosts (the JVM's jdk.net.hosts.file, set in the pom) resolves its
 * graph host to 127.0.0.1. Graph is an HTTPS server on 127.0.0.1 (the JDK's com.sun.net.httpserver)
 * with a certificate of its own, made with the JDK's keytool, that the run trusts. The user signs
 * in on the login dialog's page (signIn, the browser's part) and gets an access token with the
 * scopes the page asked for; Graph keeps each photo posted to me/photos with its message under
 * such a token and answers its id, and answers any other token with its OAuth error.
 */
package com.dalverio.afm.United.host;

import android.net.Uri;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class FacebookServer {
    public static final String DOMAIN = "facebook.test";

    /** The photos posted, in order, and the message posted with each. */
    public final List<byte[]> photos = Collections.synchronizedList(new ArrayList<>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    private final HttpsServer server;
    private final SSLSocketFactory defaultSockets;
    private final Set<String> accessTokens = new HashSet<>();
    private int issued;

    public FacebookServer() throws IOException, GeneralSecurityException, InterruptedException {
        SSLContext tls = tls("graph." + DOMAIN);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::graph);
        server.start();
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Settings.setFacebookDomain(DOMAIN + ":" + server.getAddress().getPort());
    }

    /** The user signs in on the login page and allows the app: the redirect the page ends on. */
    public synchronized String signIn(String loginPage) {
        Uri page = Uri.parse(loginPage);
        String token = "access-" + (++issued);
        accessTokens.add(token);
        return page.getQueryParameter("redirect_uri") + "#access_token=" + token + "&expires_in=3600&granted_scopes="
                + page.getQueryParameter("scope");
    }

    public void stop() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets);
        Settings.setFacebookDomain("facebook.com");
    }

    private void graph(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = TwitterServer.multipart(exchange);
        synchronized (this) {
            if (!accessTokens.contains(text(parts.get("access_token")))) {
                TwitterServer.answer(exchange, 400, error("Invalid OAuth access token.", "OAuthException", 190));
                return;
            }
        }
        if (!exchange.getRequestURI().getPath().endsWith("/me/photos") || !parts.containsKey("picture")) {
            TwitterServer.answer(exchange, 400, error("Unsupported post request.", "GraphMethodException", 100));
            return;
        }
        photos.add(parts.get("picture"));
        messages.add(text(parts.get("message")));
        TwitterServer.answer(exchange, 200, "{\"id\":\"" + photos.size() + "\",\"post_id\":\"4242_" + photos.size() + "\"}");
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static String error(String message, String type, int code) {
        return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"" + type + "\",\"code\":" + code + "}}";
    }

    /** A key and a self-signed certificate for host, made with the JDK's keytool, and trust in it. */
    private static SSLContext tls(String host) throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("graph", ".p12");
        store.delete();
        String password = "stand-in";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "graph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }
}
