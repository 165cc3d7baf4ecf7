// Stand-in for the Gizwits cloud's REST side on 127.0.0.1: the Open API under /app/ (bindings, group, group
// devices, scene, common_scheduler) and the user centre under /ms/usercenter/users/ (auths, auth_code,
// unbind/auth), each doing its work on CloudStore. Point the app at it with the system property eiq.cloud = url().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudServer {
    private static final String APP = "/app/";
    private static final String USER_CENTRE = "/ms/usercenter/users/";
    private final HttpServer server;

    private CloudServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static CloudServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CloudServer cloud = new CloudServer(server);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Only the token header decides access in this stub; the Gizwits Open API also requires an
     * X-Gizwits-Application-Id header on each call, and that header is never read here.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonElement reply;
        try {
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String text = read(exchange.getRequestBody());
            JsonObject body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            synchronized (CloudStore.class) {
                if (path.startsWith(USER_CENTRE)) {
                    CloudStore.User user = CloudStore.userByToken(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (user == null) throw new Fail(401, "invalid token");
                    reply = userCentre(method, path.substring(USER_CENTRE.length()), query, body, user);
                } else if (path.startsWith(APP)) {
                    CloudStore.User user = CloudStore.userByToken(exchange.getRequestHeaders().getFirst("X-Gizwits-User-token"));
                    if (user == null) throw new Fail(401, "invalid token");
                    reply = openApi(method, path.substring(APP.length()).split("/"), query, body, user);
                } else {
                    throw new Fail(404, "no such path");
                }
            }
        } catch (Fail e) {
            status = e.status;
            reply = error(e.status, e.getMessage(), path);
        } catch (RuntimeException e) {
            status = 400;
            reply = error(400, String.valueOf(e), path);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * In this stub, error_code or code carries the HTTP status itself, for example 401 for an
     * unknown token. The Gizwits Open API instead reports its own numbered error codes.
     */
    private static JsonObject error(int status, String message, String path) {
        JsonObject o = new JsonObject();
        if (path.startsWith(USER_CENTRE)) {
            o.addProperty("code", status);
            o.addProperty("message", message);
        } else {
            o.addProperty("error_code", status);
            o.addProperty("error_message", message);
        }
        return o;
    }

    private static JsonElement userCentre(String method, String path, Map<String, String> query, JsonObject body, CloudStore.User user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("message", "ok");
        if ("GET".equals(method) && path.equals("auths")) {
            JsonArray data = new JsonArray();
            for (int type : user.auths) {
                JsonObject auth = new JsonObject();
                auth.addProperty("type", type);
                data.add(auth);
            }
            reply.add("data", data);
        } else if ("POST".equals(method) && path.equals("auth_code")) {
            JsonObject data = new JsonObject();
            data.addProperty("authCode", CloudStore.newAuthCode(user, body.get("type").getAsInt()));
            reply.add("data", data);
        } else if ("DELETE".equals(method) && path.equals("unbind/auth")) {
            if (!user.auths.remove(Integer.parseInt(query.get("type")))) throw new Fail(404, "service not linked");
        } else {
            throw new Fail(404, "no such path");
        }
        return reply;
    }

    private static JsonElement openApi(String method, String[] p, Map<String, String> query, JsonObject body, CloudStore.User user) {
        String route = method + " " + p[0] + (p.length > 1 ? "/{id}" : "") + (p.length > 2 ? "/" + p[2] : "");
        String id = p.length > 1 ? p[1] : null;
        switch (route) {
            case "GET bindings": {
                // Only limit is read here, defaulting to 20, so every call returns bindings from
                // the first one on. The skip paging parameter of the Gizwits bindings call is
                // ignored in this stub.
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
                JsonArray list = new JsonArray();
                for (CloudStore.Device device : CloudStore.devices(user.uid)) {
                    if (list.size() < limit) list.add(binding(device));
                }
                JsonObject reply = new JsonObject();
                reply.add("devices", list);
                return reply;
            }
            case "PUT bindings/{id}": {
                CloudStore.Device device = CloudStore.device(id);
                if (device == null || !device.users.contains(user.uid)) throw new Fail(404, "device not bound");
                if (body.has("dev_alias")) device.alias = body.get("dev_alias").getAsString();
                if (body.has("remark")) device.remark = body.get("remark").getAsString();
                return binding(device);
            }
            case "GET group":
                return list(CloudStore.groups, user, null, null);
            case "POST group":
                return out(put(CloudStore.groups, null, body, user));
            case "PUT group/{id}":
                return out(put(CloudStore.groups, owned(CloudStore.groups, id, user), body, user));
            case "DELETE group/{id}":
                owned(CloudStore.groups, id, user);
                CloudStore.groups.remove(id);
                dropSchedulers("group_id", id);
                return new JsonObject();
            case "GET group/{id}/devices": {
                JsonArray list = new JsonArray();
                for (JsonElement did : owned(CloudStore.groups, id, user).getAsJsonArray("dids")) {
                    CloudStore.Device device = CloudStore.device(did.getAsString());
                    JsonObject o = new JsonObject();
                    o.addProperty("did", device.did);
                    o.addProperty("product_key", device.productKey);
                    o.addProperty("mac", device.mac);
                    o.addProperty("dev_alias", device.alias);
                    list.add(o);
                }
                return list;
            }
            case "POST group/{id}/devices":
            case "DELETE group/{id}/devices": {
                JsonArray dids = owned(CloudStore.groups, id, user).getAsJsonArray("dids");
                JsonArray success = new JsonArray();
                JsonArray failed = new JsonArray();
                for (JsonElement did : body.getAsJsonArray("dids")) {
                    CloudStore.Device device = CloudStore.device(did.getAsString());
                    boolean ok = device != null && device.users.contains(user.uid);
                    if (ok && method.equals("POST") && !dids.contains(did)) dids.add(did);
                    if (ok && method.equals("DELETE")) ok = remove(dids, did.getAsString());
                    (ok ? success : failed).add(did);
                }
                JsonObject reply = new JsonObject();
                reply.add("success", success);
                reply.add("failed", failed);
                return reply;
            }
            case "GET scene":
                return list(CloudStore.scenes, user, null, null);
            case "POST scene":
                return out(put(CloudStore.scenes, null, scene(body, user), user));
            case "PUT scene/{id}":
                return out(put(CloudStore.scenes, owned(CloudStore.scenes, id, user), scene(body, user), user));
            case "DELETE scene/{id}":
                owned(CloudStore.scenes, id, user);
                CloudStore.scenes.remove(id);
                dropSchedulers("scene_id", id);
                return new JsonObject();
            case "GET common_scheduler":
                if (query.containsKey("group_id")) return list(CloudStore.schedulers, user, "group_id", query.get("group_id"));
                if (query.containsKey("scene_id")) return list(CloudStore.schedulers, user, "scene_id", query.get("scene_id"));
                return list(CloudStore.schedulers, user, null, null);
            case "POST common_scheduler":
                return out(put(CloudStore.schedulers, null, scheduler(body, user), user));
            case "PUT common_scheduler/{id}":
                return out(put(CloudStore.schedulers, owned(CloudStore.schedulers, id, user), scheduler(body, user), user));
            case "DELETE common_scheduler/{id}":
                owned(CloudStore.schedulers, id, user);
                CloudStore.schedulers.remove(id);
                return new JsonObject();
            default:
                throw new Fail(404, "no such path");
        }
    }

    private static JsonObject binding(CloudStore.Device device) {
        JsonObject o = new JsonObject();
        o.addProperty("did", device.did);
        o.addProperty("gw_did", device.gwDid);
        o.addProperty("product_key", device.productKey);
        o.addProperty("mesh_id", device.meshId);
        o.addProperty("remark", device.remark);
        o.addProperty("mac", device.mac);
        o.addProperty("dev_alias", device.alias);
        return o;
    }

    /** A scene's tasks come back with their target's product key and alias, or group name. */
    private static JsonObject scene(JsonObject body, CloudStore.User user) {
        if (body.has("tasks")) {
            for (JsonElement e : body.getAsJsonArray("tasks")) {
                JsonObject task = e.getAsJsonObject();
                CloudStore.Device device = task.has("did") ? CloudStore.device(task.get("did").getAsString()) : null;
                JsonObject group = task.has("group_id") ? CloudStore.groups.get(task.get("group_id").getAsString()) : null;
                if (device != null && device.users.contains(user.uid)) {
                    task.addProperty("product_key", device.productKey);
                    task.addProperty("dev_alias", device.alias);
                } else if (group != null && user.uid.equals(group.get("uid").getAsString())) {
                    task.add("group_name", group.get("group_name"));
                } else {
                    throw new Fail(400, "task target not found");
                }
            }
        }
        return body;
    }

    /** Add sends "enable", update sends "enabled"; the target group or scene must be the user's. */
    private static JsonObject scheduler(JsonObject body, CloudStore.User user) {
        if (body.has("enable")) body.add("enabled", body.remove("enable"));
        if (body.has("group_id")) owned(CloudStore.groups, body.get("group_id").getAsString(), user);
        if (body.has("scene_id")) owned(CloudStore.scenes, body.get("scene_id").getAsString(), user);
        return body;
    }

    private static JsonObject owned(Map<String, JsonObject> table, String id, CloudStore.User user) {
        JsonObject o = table.get(id);
        if (o == null || !user.uid.equals(o.get("uid").getAsString())) throw new Fail(404, "not found: " + id);
        return o;
    }

    private static JsonObject put(Map<String, JsonObject> table, JsonObject record, JsonObject body, CloudStore.User user) {
        if (record == null) {
            record = new JsonObject();
            record.addProperty("id", CloudStore.newId(24));
            record.addProperty("uid", user.uid);
            record.addProperty("created_at", CloudStore.now());
            if (table == CloudStore.groups) record.add("dids", new JsonArray());
            if (table == CloudStore.schedulers) record.addProperty("enabled", true);
            table.put(record.get("id").getAsString(), record);
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("uid") && !e.getKey().equals("dids")) record.add(e.getKey(), e.getValue());
        }
        record.addProperty("updated_at", CloudStore.now());
        return record;
    }

    private static JsonArray list(Map<String, JsonObject> table, CloudStore.User user, String key, String value) {
        JsonArray list = new JsonArray();
        for (JsonObject o : table.values()) {
            if (user.uid.equals(o.get("uid").getAsString()) && (key == null || (o.has(key) && value.equals(o.get(key).getAsString())))) {
                list.add(out(o));
            }
        }
        return list;
    }

    private static JsonObject out(JsonObject record) {
        JsonObject o = record.deepCopy();
        o.remove("uid");
        o.remove("dids");
        return o;
    }

    private static void dropSchedulers(String key, String id) {
        Iterator<JsonObject> it = CloudStore.schedulers.values().iterator();
        while (it.hasNext()) {
            JsonObject o = it.next();
            if (o.has(key) && id.equals(o.get(key).getAsString())) it.remove();
        }
    }

    static boolean remove(JsonArray array, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(value)) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        try {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new Fail(400, "bad query");
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
