/* Stand-in for the merchant backend (not the real one): a JDK-only, in-memory server on 127.0.0.1:80 (http)
   and :443 (https, PKCS12 keystore from -Dstub.keystore, password "changeit") that answers the app's hosts by
   Host header: the API (MerchantBackend), the STS answer, the object store and the release files. */
package com.prilaria.stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request on either port goes through the same handler, which routes it by Host header;
 * uploaded objects are kept only in in-process maps, so nothing stored survives a restart, unlike
 * a real object store.
 */
public final class StubServer {
    static final String BUCKET = "merchant-bucket";
    static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        MerchantBackend backend = new MerchantBackend();
        HttpHandler handler = exchange -> serve(backend, exchange);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null) {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        System.out.println("stub server listening on 127.0.0.1:80" + (keystore != null ? " and :443" : ""));
    }

    /** One request: its host (no port), decoded path, query and form parameters, headers and raw body. */
    static final class Request {
        String method, host, path;
        Headers headers;
        byte[] body;
        final Map<String, String> params = new HashMap<>();

        String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value.trim();
        }
    }

    static final class Response {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Response json(int code, Object value) {
            return new Response(code, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(MerchantBackend backend, HttpExchange exchange) {
        Response response;
        Request r = new Request();
        try {
            r.method = exchange.getRequestMethod();
            r.headers = exchange.getRequestHeaders();
            String host = r.headers.getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            r.path = exchange.getRequestURI().getPath();
            r.body = readAll(exchange.getRequestBody());
            parseForm(exchange.getRequestURI().getRawQuery(), r.params);
            String type = r.headers.getFirst("Content-Type");
            if ("POST".equals(r.method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
            }
            response = route(backend, r);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.json(500, MerchantBackend.fail(500, String.valueOf(e)));
        }
        System.out.println(r.method + " " + r.host + exchange.getRequestURI() + " -> " + response.code);
        try {
            exchange.getResponseHeaders().set("Content-Type", response.type);
            response.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
            exchange.getResponseBody().write(response.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static Response route(MerchantBackend backend, Request r) throws Exception {
        String key = r.path.substring(1);
        switch (r.host) {
            case "merchant-api.example":
                return r.path.equals("/oss/authorize") ? sts() : backend.handle(r);
            case "merchant.example":
                return r.path.equals("/oss/authorize") ? sts() : notFound();
            case "oss.merchant.example":
            case BUCKET + ".oss.merchant.example":
                if (key.startsWith(BUCKET + "/")) {
                    key = key.substring(BUCKET.length() + 1);
                }
                if (r.method.equals("PUT")) {
                    objects.put(key, r.body);
                    Response ok = new Response(200, "text/plain", new byte[0]);
                    byte[] md5 = MessageDigest.getInstance("MD5").digest(r.body);
                    ok.headers.put("ETag", "\"" + String.format("%032X", new BigInteger(1, md5)) + "\"");
                    ok.headers.put("x-oss-request-id", UUID.randomUUID().toString());
                    return ok;
                }
                return stored(objects.get(key), "application/octet-stream");
            case "assets.merchant-images.example":
            case "images.oss.example":
                return stored(objects.get(key), "application/octet-stream");
            case "files.example":
                return stored(files.get(key), "application/vnd.android.package-archive");
            default:
                return notFound();
        }
    }

    private static Response sts() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("StatusCode", 200);
        answer.put("AccessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
        answer.put("AccessKeySecret", UUID.randomUUID().toString().replace("-", ""));
        answer.put("SecurityToken", UUID.randomUUID().toString());
        // The expiration is fixed far in the future and each answer carries fresh random keys, so
        // credentials from this stub never expire, unlike those from a real STS, which are
        // short-lived.
        answer.put("Expiration", "2099-01-01T00:00:00Z");
        return Response.json(200, answer);
    }

    private static Response stored(byte[] bytes, String type) {
        return bytes == null ? notFound() : new Response(200, type, bytes);
    }

    static Response notFound() {
        return Response.json(404, MerchantBackend.fail(404, "not found"));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws java.io.IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (value instanceof Collection) {
            String sep = "[";
            for (Object item : (Collection<?>) value) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
