/*
 * Stand-in for the REST server, a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver). It keeps its offices (key, phone, name), checks the id the app sends
 * AES-encrypted with the office key (/uvis/alcofind/check), stores the results posted to
 * /uvis/alcofind/mobile/resultNew and to the direct-input address RESULT_PATH, and answers
 * result/errCode/errMsg/col_off_name JSON.
 */
package com.dalverio.afm.United.host;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves three JSON POST endpoints on a loopback port the system picks. Offices must be added with
 * addOffice before any request can succeed. Each request is parsed by read, matched to an office's
 * phone by check or store, and answered by answer with a result, errCode, errMsg and col_off_name
 * body. Ids, and images on the mobile endpoint, are decrypted with decrypt before the comparison,
 * and accepted results are appended to the shared results list.
 */
public class RestServer {
    public static final String RESULT_PATH = "/uvis/alcofind/result";

    /** Address of the server, such as http://127.0.0.1:40123. */
    public final String url;
    /** Every result stored, as the fields posted, with ids decrypted. */
    public final List<Map<String, String>> results = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Map<String, String[]> offices = new HashMap<>();
    private final Gson gson = new Gson();

    public RestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uvis/alcofind/check", exchange -> answer(exchange, check(read(exchange))));
        server.createContext("/uvis/alcofind/mobile/resultNew", exchange -> answer(exchange, store(read(exchange), "col_off_key", true)));
        server.createContext(RESULT_PATH, exchange -> answer(exchange, store(read(exchange), "usercode", false)));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addOffice(String key, String phone, String name) {
        offices.put(key, new String[] {phone, name});
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> check(Map<String, String> request) {
        String[] office = offices.get(request.get("col_off_key"));
        if (office == null) return reply(false, "E01", "Unknown office", "");
        if (!office[0].equals(decrypt(request.get("col_id"), request.get("col_off_key")))) return reply(false, "E02", "Unknown phone", "");
        return reply(true, "", "", office[1]);
    }

    private Map<String, Object> store(Map<String, String> request, String keyField, boolean encrypted) {
        String key = request.get(keyField);
        String[] office = offices.get(key);
        if (office == null) return reply(false, "E01", "Unknown office", "");
        String id = encrypted ? decrypt(request.get("col_id"), key) : request.get("col_id");
        if (!office[0].equals(id)) return reply(false, "E02", "Unknown phone", "");
        Map<String, String> result = new LinkedHashMap<>(request);
        result.put("col_id", id);
        String image = request.get("col_img_base64");
        if (encrypted && image != null && !image.isEmpty()) {
            result.put("col_img_base64", decrypt(image, key));
        }
        results.add(result);
        return reply(true, "", "", office[1]);
    }

    private static Map<String, Object> reply(boolean result, String errCode, String errMsg, String officeName) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", result);
        reply.put("errCode", errCode);
        reply.put("errMsg", errMsg);
        reply.put("col_off_name", officeName);
        return reply;
    }

    /** The app's AES/CBC: the key is the office key twice, cut or padded with "0" to 32, the iv its first 16. */
    private static String decrypt(String text, String officeKey) {
        if (text == null || officeKey == null) return null;
        String key = officeKey + officeKey;
        key = key.length() > 32 ? key.substring(0, 32) : String.format("%-32s", key).replace(' ', '0');
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private Map<String, String> read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = gson.fromJson(body, new TypeToken<Map<String, String>>() { }.getType());
        return request == null ? new HashMap<>() : request;
    }

    private void answer(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
