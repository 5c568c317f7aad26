/*
 * Stand-in (stubs/): the content server that the app's Retrofit API (com.cyrelor.base.net.ApiClient)
 * talks to, on the JDK's HTTP server. It serves the sample data in stubs/data: items by id with
 * their references resolved, search by name, users (md5 passwords, a session cookie), free
 * purchases kept per user with receipts signed by a key of its own, the cloud library, the work
 * script as a 302 to the bundle's index.json, and the bundle files encrypted as StreamDecryptor
 * reads them. Store purchases are refused: it cannot check a store's signature.
 * Run alone: java ... com.cyrelor.stub.ContentServer [port], port 8089 by default.
 */
package com.cyrelor.stub;

import com.cyrelor.base.bundle.BundleEncryptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ContentServer {

    private static final ObjectMapper mapper = new ObjectMapper();
    /** Fields that name other items, and the kind they name (null: "kind/id"). */
    private static final String[][] REFS = {{"series", "series"}, {"nextWork", "works"},
            {"related", "works"}, {"works", "works"}, {"objects", null}, {"sections", "categories"}};
    private static final String[] OWNABLE = {"works", "series", "bundles"};

    private final File data;
    private final JsonNode catalog;
    private final Map<String, ObjectNode> users = new HashMap<>();
    private final Map<String, ObjectNode> sessions = new HashMap<>();
    private final Map<String, List<ObjectNode>> purchases = new HashMap<>();
    private final KeyPair receiptKeys;
    private final HttpServer server;

    private ContentServer(File data, int port) throws IOException, GeneralSecurityException {
        this.data = data;
        catalog = mapper.readTree(new File(data, "catalog.json"));
        for (JsonNode user : catalog.path("users")) {
            users.put(user.path("email").asText(), (ObjectNode) user.deepCopy());
        }
        receiptKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts a server on the port (0: any free one) with the data in stubs/data. */
    public static ContentServer start(int port) throws IOException, GeneralSecurityException {
        return new ContentServer(new File(System.getProperty("stub.data", "stubs/data")), port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("content server on http://127.0.0.1:" + s.port() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            boolean post = "POST".equals(ex.getRequestMethod());
            JsonNode body = post ? mapper.readTree(ex.getRequestBody()) : null;
            ObjectNode user = sessionUser(ex);
            String id = path.length > 1 ? path[1] : "";
            switch (path[0]) {
                case "works":
                    if (path.length > 2 && path[2].equals("script") && catalog.path("works").has(id)) {
                        ex.getResponseHeaders().set("Location", base + "content/" + id + "/index.json");
                        ex.sendResponseHeaders(302, -1);
                        ex.close();
                        return;
                    }
                    // works/{id} and works/{id}/raw send the same JSON
                case "series":
                case "categories":
                case "collections":
                case "bundles":
                case "videos":
                    send(ex, item(path[0], id, 0), base);
                    return;
                case "search":
                    send(ex, search(query(ex, "q")), base);
                    return;
                case "users":
                    users(ex, id, body, user, base);
                    return;
                case "purchases":
                    purchases(ex, path.length > 1, body, user);
                    return;
                case "images":
                    sendFile(ex, new File(data, "images/" + id), false);
                    return;
                case "content":
                    sendFile(ex, new File(data, "content/" + id + "/" + path[path.length - 1]), true);
                    return;
                default:
                    send(ex, 404, error("not found"), base);
            }
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e)), "");
        }
    }

    private void users(HttpExchange ex, String action, JsonNode body, ObjectNode user, String base)
            throws IOException {
        ObjectNode known = body != null ? users.get(body.path("email").asText()) : null;
        switch (action) {
            case "signin":
                if (known == null) {
                    send(ex, 404, error("unknown user"), base);
                } else if (!known.path("password").asText().equals(body.path("password").asText())) {
                    send(ex, 401, error("wrong password"), base);
                } else {
                    signIn(ex, known, base);
                }
                return;
            case "signup":
                if (known != null || body.path("email").asText().isEmpty()
                        || body.path("password").asText().isEmpty()) {
                    send(ex, 400, error("bad request"), base);
                    return;
                }
                ObjectNode added = mapper.createObjectNode().put("id", "u-" + (users.size() + 1))
                        .put("email", body.path("email").asText())
                        .put("name", body.path("name").asText())
                        .put("password", body.path("password").asText());
                users.put(added.path("email").asText(), added);
                signIn(ex, added, base);
                return;
            case "reset-password":
                send(ex, known == null ? 404 : 200,
                        known == null ? error("unknown email") : mapper.createObjectNode(), base);
                return;
            case "me":
                if (user == null) {
                    send(ex, 401, error("not signed in"), base);
                    return;
                }
                ObjectNode library = mapper.createObjectNode();
                for (ObjectNode p : purchases.getOrDefault(user.path("id").asText(), new ArrayList<>())) {
                    String[] ref = p.path("item").asText().split("/");
                    ArrayNode list = library.has(ref[0]) ? (ArrayNode) library.get(ref[0]) : library.putArray(ref[0]);
                    list.add(item(ref[0], ref[1], 1));
                }
                send(ex, library, base);
                return;
            default:
                send(ex, 404, error("not found"), base);
        }
    }

    private void signIn(HttpExchange ex, ObjectNode user, String base) throws IOException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        ObjectNode reply = user.deepCopy();
        reply.remove("password");
        send(ex, reply, base);
    }

    /**
     * GET purchases?skus=a,b: the user's purchases of those skus. POST purchases: a free purchase
     * of a sku for the session's user (or the body's userId). POST purchases/{txn}: refused.
     */
    private void purchases(HttpExchange ex, boolean store, JsonNode body, ObjectNode user)
            throws IOException, GeneralSecurityException {
        if (body == null) {
            List<String> skus = List.of(query(ex, "skus").toLowerCase(Locale.US).split(","));
            ArrayNode list = mapper.createArrayNode();
            for (ObjectNode p : user == null ? new ArrayList<ObjectNode>()
                    : purchases.getOrDefault(user.path("id").asText(), new ArrayList<>())) {
                if (skus.contains(p.path("skuId").asText())) {
                    list.add(p.deepCopy().without("item"));
                }
            }
            send(ex, list, "");
            return;
        }
        if (store) {
            send(ex, 403, error("store purchases cannot be verified here"), "");
            return;
        }
        for (ObjectNode u : users.values()) {
            if (user == null && u.path("id").asText().equals(body.path("userId").asText())) {
                user = u;
            }
        }
        String sku = body.path("sku").asText().toLowerCase(Locale.US);
        String ref = itemForSku(sku);
        if (user == null || ref == null) {
            send(ex, user == null ? 401 : 404, error(user == null ? "no user" : "unknown sku"), "");
            return;
        }
        if (item(ref.split("/")[0], ref.split("/")[1], 2).path("paid").asBoolean()) {
            send(ex, 403, error("not free"), "");
            return;
        }
        String userId = user.path("id").asText();
        String json = mapper.createObjectNode().put("orderId", "free-" + UUID.randomUUID())
                .put("skuId", sku).put("userId", userId).put("purchaseTime", System.currentTimeMillis())
                .toString();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(receiptKeys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        ObjectNode purchase = mapper.createObjectNode().put("skuId", sku).put("type", "inapp")
                .put("json", json).put("receipt", Base64.getEncoder().encodeToString(signature.sign()));
        purchases.computeIfAbsent(userId, k -> new ArrayList<>()).add(purchase.deepCopy().put("item", ref));
        send(ex, purchase, "");
    }

    /** The "kind/id" of the item sold under sku: one of its skus, or its id as the app derives it. */
    private String itemForSku(String sku) {
        for (String kind : OWNABLE) {
            for (JsonNode item : catalog.path(kind)) {
                boolean listed = false;
                for (JsonNode s : item.path("skus")) {
                    listed |= s.asText().equalsIgnoreCase(sku);
                }
                if (listed || item.path("id").asText().replace('-', '_').toLowerCase(Locale.US).equals(sku)) {
                    return kind + "/" + item.path("id").asText();
                }
            }
        }
        return null;
    }

    /** The item with its references resolved; two levels down they are left out. */
    private JsonNode item(String kind, String id, int depth) {
        JsonNode found = catalog.path(kind).get(id);
        if (found == null) {
            return null;
        }
        ObjectNode item = found.deepCopy();
        for (String[] ref : REFS) {
            JsonNode value = item.remove(ref[0]);
            if (value == null || depth >= 2) {
                continue;
            }
            if (!value.isArray()) {
                item.set(ref[0], item(ref[1], value.asText(), depth + 1));
                continue;
            }
            ArrayNode list = item.putArray(ref[0]);
            for (JsonNode r : value) {
                String[] target = ref[1] != null ? new String[] {ref[1], r.asText()} : r.asText().split("/");
                list.add(item(target[0], target[1], depth + 1));
            }
        }
        return item;
    }

    /** A collection with one section of the works, series and bundles whose name holds the query. */
    private JsonNode search(String query) {
        ObjectNode result = mapper.createObjectNode().put("id", "search").put("type", "collection")
                .put("name", query);
        ArrayNode found = mapper.createArrayNode();
        for (String kind : OWNABLE) {
            for (JsonNode item : catalog.path(kind)) {
                if (!query.isEmpty() && item.path("name").asText().toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))) {
                    found.add(item(kind, item.path("id").asText(), 1));
                }
            }
        }
        ArrayNode sections = result.putArray("sections");
        if (found.size() > 0) {
            sections.addObject().put("id", "search-results").put("name", query).set("objects", found);
        }
        return result;
    }

    private ObjectNode sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith("session=")) {
                    return sessions.get(cookie.substring(8));
                }
            }
        }
        return null;
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static ObjectNode error(String message) {
        return mapper.createObjectNode().put("errorMessage", message);
    }

    private static void send(HttpExchange ex, JsonNode json, String base) throws IOException {
        send(ex, json == null ? 404 : 200, json == null ? error("not found") : json, base);
    }

    /** Sends JSON, with "{base}" in it replaced by this server's URL. */
    private static void send(HttpExchange ex, int code, JsonNode json, String base) throws IOException {
        byte[] bytes = json.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void sendFile(HttpExchange ex, File file, boolean encrypted)
            throws IOException, GeneralSecurityException {
        if (file.getPath().contains("..") || !file.isFile()) {
            send(ex, 404, error("not found"), "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (encrypted) {
            bytes = BundleEncryptor.encrypt(bytes, (byte) (file.getName().endsWith(".json") ? ' ' : 0));
        }
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
