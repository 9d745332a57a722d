/*
 * Stand-in for the backend the swazzler plugin uploads to (the paths of
 * io.embrace.android.gradle.swazzler.network.EmbraceEndpoint): it keeps every file and JSON body it
 * receives under a folder, and answers the NDK handshake from the symbol files it already holds.
 * The plugin reaches it through the project property embrace.baseUrl.
 */
package stubs.embrace;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;
import org.apache.commons.codec.digest.DigestUtils;

public final class BackendStandIn implements AutoCloseable {

    private final HttpServer server;
    private final File storeDir;
    private final Map<String, String> tokens;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new Gson();

    /**
     * Listens on a free loopback port; {@code tokens} maps each app id it knows to the API token it
     * accepts for that app (uploads for other apps or with another token get 403).
     */
    public BackendStandIn(File storeDir, Map<String, String> tokens) throws IOException {
        this.storeDir = storeDir;
        this.tokens = tokens;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (EmbraceEndpoint endpoint : EmbraceEndpoint.values()) {
            server.createContext(endpoint.getUrl(), exchange -> {
                try {
                    handle(endpoint, exchange);
                } catch (Exception e) {
                    reply(exchange, 500, "{\"error\":\"" + e + "\"}");
                }
            });
        }
        server.start();
    }

    /** The value for embrace.baseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** One line per request: endpoint, app and what came with it. */
    public List<String> getReceived() {
        return new ArrayList<>(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(EmbraceEndpoint endpoint, HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(endpoint.getUrl())) {
            reply(exchange, 404, "{}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        switch (endpoint) {
            case STATIC_BUILD_DATA:
            case DYNAMIC_BUILD_DATA:
                File folder = folder(endpoint.name().toLowerCase());
                File target = new File(folder, (folder.list().length + 1) + ".json");
                Files.write(target.toPath(), body);
                received.add(endpoint + " " + target.getName() + " (" + body.length + " bytes)");
                reply(exchange, 200, "{}");
                return;
            case NDK_HANDSHAKE:
                handshake(exchange, gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
                return;
            default:
                upload(endpoint, exchange, body, contentType);
        }
    }

    private boolean authorized(String app, String token) {
        return app != null && token != null && token.equals(tokens.get(app));
    }

    private void handshake(HttpExchange exchange, JsonObject request) throws IOException {
        String app = request.has("app") ? request.get("app").getAsString() : null;
        String token = request.has("token") && !request.get("token").isJsonNull() ? request.get("token").getAsString() : null;
        if (!authorized(app, token)) {
            reply(exchange, 403, "{\"error\":\"invalid token\"}");
            return;
        }
        Map<String, List<String>> missing = new TreeMap<>();
        JsonObject archs = request.has("archs") ? request.getAsJsonObject("archs") : new JsonObject();
        for (String arch : archs.keySet()) {
            JsonObject files = archs.getAsJsonObject(arch);
            for (String name : files.keySet()) {
                if (!symbolFile(app, files.get(name).getAsString()).isFile()) {
                    missing.computeIfAbsent(arch, a -> new ArrayList<>()).add(name);
                }
            }
        }
        received.add(EmbraceEndpoint.NDK_HANDSHAKE + " app=" + app + " offered=" + archs + " asked=" + missing);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("archs", missing);
        reply(exchange, 200, gson.toJson(response));
    }

    private void upload(EmbraceEndpoint endpoint, HttpExchange exchange, byte[] body, String contentType) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        String fileName = null;
        byte[] content = null;
        String boundary = contentType == null ? null : MediaType.get(contentType).parameter("boundary");
        if (boundary == null) {
            reply(exchange, 400, "{\"error\":\"multipart body expected\"}");
            return;
        }
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(new java.io.ByteArrayInputStream(body))), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = parameter(disposition, "name");
                String partFile = parameter(disposition, "filename");
                if (partFile != null) {
                    fileName = partFile;
                    content = part.body().readByteArray();
                } else {
                    fields.put(name, part.body().readUtf8());
                }
                part.close();
            }
        }
        String app = fields.get("app");
        if (!authorized(app, fields.get("token"))) {
            reply(exchange, 403, "{\"error\":\"invalid token\"}");
            return;
        }
        if (content == null) {
            reply(exchange, 400, "{\"error\":\"no file\"}");
            return;
        }
        File target;
        if (endpoint == EmbraceEndpoint.NDK) {
            target = symbolFile(app, DigestUtils.sha1Hex(content));
        } else {
            String id = fields.getOrDefault("id", "none");
            target = new File(folder(endpoint.name().toLowerCase() + "/" + app + "/" + id), fileName);
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);
        fields.remove("token");
        received.add(endpoint + " " + fields + " file=" + fileName + " (" + content.length + " bytes) -> "
            + storeDir.toPath().relativize(target.toPath()));
        reply(exchange, 200, "{}");
    }

    /** NDK symbol files are kept by content hash, so the handshake can tell which it holds. */
    private File symbolFile(String app, String sha1) {
        return new File(storeDir, "ndk/" + app + "/" + sha1 + ".so");
    }

    private File folder(String path) {
        File folder = new File(storeDir, path);
        folder.mkdirs();
        return folder;
    }

    private static String parameter(String disposition, String key) {
        if (disposition == null) {
            return null;
        }
        for (String item : disposition.split(";")) {
            String trimmed = item.trim();
            if (trimmed.startsWith(key + "=")) {
                return trimmed.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
