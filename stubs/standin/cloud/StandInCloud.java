package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud account service (a sign-in service that can't be had here) and its connection-log
 * server. JSON in, always HTTP 200 with {"code":…} out (200 ok, 400 parameter error, 401 bad login or token,
 * 409 ID taken, 501 MAC address error). It keeps accounts, tokens, each account's cameras (DVRs), the phones
 * registered for push and the push messages, in memory.
 * <pre>
 * POST /j_spring_security_check      {j_username,j_password} -> data.X-AUTH-TOKEN
 * POST /service/user/token/info      {deviceToken,deviceType,deviceName,scheme} -> data.tokenIdx
 * POST /service/user/signup          {userId,email,password}   (chosen here)
 * POST /service/user/password/find   {userId} -> data.email    (chosen here)
 * POST /service/user/logout          token ends, the phone's push registration goes (chosen here)
 * POST /service/ucg/info             add a camera; PUT: edit it; DELETE /service/ucg/info/{camIdx}
 * POST /service/ucg/infos/user       the account's cameras
 * POST /service/v2/push/list         {pageNo,pageSize} or {msgIdx}
 * POST /admin/account                {userId,password,email}
 * POST /admin/push                   {userId,camIdx,channel (1-based),type,time (unix s)} -> data.msgIdx
 * POST /log/client/connection        connection log (any body), kept in {@link #logs}
 * </pre>
 * Start: {@code java standin.cloud.StandInCloud <port> [setup file]}; the file's lines are
 * {@code account <id> <password> <email>}, {@code camera <id> <name> <mac> <url> <httpPort> <rtspPort>},
 * {@code push <id> <camIdx> <channel> <type> <unixtime>}.
 */
public class StandInCloud {
    static class Account {
        String id, password, email;
        List<JsonObject> cameras = new ArrayList<>();
        List<JsonObject> phones = new ArrayList<>();
        List<JsonObject> pushes = new ArrayList<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final List<String> logs = new ArrayList<>();
    private int nextCamIdx = 1, nextTokenIdx = 1, nextMsgIdx = 1;
    private final HttpServer server;
    private static StandInCloud shared;

    public StandInCloud(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** One instance per JVM on an ephemeral port; points the app's cloud and log hosts at it. */
    public static synchronized StandInCloud shared() throws IOException {
        if (shared == null) {
            shared = new StandInCloud(0);
            System.setProperty("dvrviewer.cloud.host", "http://127.0.0.1:" + shared.port());
            System.setProperty("dvrviewer.ima.host", "http://127.0.0.1:" + shared.port());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StandInCloud cloud = new StandInCloud(Integer.parseInt(args[0]));
        if (args.length > 1)
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("account"))
                    cloud.addAccount(f[1], f[2], f[3]);
                else if (f[0].equals("camera"))
                    cloud.addCamera(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6]));
                else if (f[0].equals("push"))
                    cloud.addPush(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], Long.parseLong(f[5]));
            }
        System.out.println("stand-in cloud on http://127.0.0.1:" + cloud.port());
    }

    public synchronized boolean addAccount(String id, String password, String email) {
        if (accounts.containsKey(id))
            return false;
        Account a = new Account();
        a.id = id;
        a.password = password;
        a.email = email;
        accounts.put(id, a);
        return true;
    }

    public synchronized int addCamera(String userId, String name, String mac, String url, int http, int rtsp) {
        JsonObject cam = new JsonObject();
        cam.addProperty("camIdx", nextCamIdx++);
        cam.add("contractNo", JsonNull.INSTANCE);
        cam.addProperty("https", false);
        cam.addProperty("advanced", "a");
        setCamera(cam, name, mac, url, http, rtsp);
        accounts.get(userId).cameras.add(cam);
        return cam.get("camIdx").getAsInt();
    }

    private static void setCamera(JsonObject cam, String name, String mac, String url, int http, int rtsp) {
        cam.addProperty("camName", name);
        cam.addProperty("camMacAddress", mac);
        cam.addProperty("url", url);
        cam.addProperty("httpPort", http);
        cam.addProperty("rtspPort", rtsp);
    }

    /** @param channel 1-based; returns the message's msgIdx */
    public synchronized int addPush(String userId, int camIdx, int channel, String type, long unixTime) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        JsonArray params = new JsonArray();
        params.add(channel - 1);
        msg.add("params", params);
        msg.addProperty("unixtimestamp", unixTime);
        JsonObject alert = new JsonObject();
        alert.addProperty("body", type + " on CH" + channel);
        JsonObject push = new JsonObject();
        push.addProperty("msgIdx", nextMsgIdx++);
        push.addProperty("camIdx", camIdx);
        push.addProperty("message", msg.toString());
        push.addProperty("alert", alert.toString());
        accounts.get(userId).pushes.add(0, push);
        return push.get("msgIdx").getAsInt();
    }

    public synchronized List<JsonObject> cameras(String userId) {
        return accounts.get(userId).cameras;
    }

    public synchronized List<JsonObject> phones(String userId) {
        return accounts.get(userId).phones;
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"), body);
            }
        } catch (RuntimeException e) { // unreadable JSON or a missing field
            reply = code(400);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String method, String path, String token, String body) {
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path.equals("/log/client/connection")) {
            logs.add(body);
            return code(200);
        }
        if (path.equals("/j_spring_security_check")) {
            Account a = accounts.get(in.get("j_username").getAsString());
            if (a == null || !a.password.equals(in.get("j_password").getAsString()))
                return code(401);
            String t = UUID.randomUUID().toString();
            tokens.put(t, a.id);
            JsonObject data = new JsonObject();
            data.addProperty("X-AUTH-TOKEN", t);
            return code(200, data);
        }
        if (path.equals("/service/user/signup")) {
            String id = in.get("userId").getAsString(), pw = in.get("password").getAsString();
            String email = in.get("email").getAsString();
            if (id.isEmpty() || pw.isEmpty() || !email.contains("@"))
                return code(400);
            return code(addAccount(id, pw, email) ? 200 : 409);
        }
        if (path.equals("/service/user/password/find")) {
            Account a = accounts.get(in.get("userId").getAsString());
            if (a == null)
                return code(400);
            JsonObject data = new JsonObject();
            data.addProperty("email", a.email);
            return code(200, data);
        }
        if (path.equals("/admin/account"))
            return code(addAccount(in.get("userId").getAsString(), in.get("password").getAsString(),
                    in.get("email").getAsString()) ? 200 : 409);
        if (path.equals("/admin/push")) {
            Account a = accounts.get(in.get("userId").getAsString());
            if (a == null || camera(a, in.get("camIdx").getAsInt()) == null)
                return code(400);
            JsonObject data = new JsonObject();
            data.addProperty("msgIdx", addPush(a.id, in.get("camIdx").getAsInt(), in.get("channel").getAsInt(),
                    in.get("type").getAsString(), in.get("time").getAsLong()));
            return code(200, data);
        }

        Account a = token == null ? null : accounts.get(tokens.get(token));
        if (a == null)
            return code(401);
        if (path.equals("/service/user/logout")) {
            tokens.remove(token);
            a.phones.clear();
            return code(200);
        }
        if (path.equals("/service/user/token/info")) {
            JsonObject phone = in.deepCopy();
            phone.addProperty("tokenIdx", nextTokenIdx++);
            a.phones.add(phone);
            JsonObject data = new JsonObject();
            data.addProperty("tokenIdx", phone.get("tokenIdx").getAsInt());
            return code(200, data);
        }
        if (path.equals("/service/ucg/infos/user")) {
            JsonArray list = new JsonArray();
            a.cameras.forEach(list::add);
            return code(200, list);
        }
        if (path.startsWith("/service/ucg/info/") && method.equals("DELETE")) {
            JsonObject cam = camera(a, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            return code(cam != null && a.cameras.remove(cam) ? 200 : 400);
        }
        if (path.equals("/service/ucg/info")) {
            String mac = in.get("camMacAddress").getAsString();
            JsonObject cam = method.equals("PUT") ? camera(a, in.get("camIdx").getAsInt()) : new JsonObject();
            if (cam == null)
                return code(400);
            if (!mac.replaceAll("[:-]", "").matches("[0-9A-Fa-f]{12}") || macTaken(mac, cam))
                return code(501);
            if (method.equals("POST")) {
                cam.addProperty("camIdx", nextCamIdx++);
                cam.add("contractNo", JsonNull.INSTANCE);
                cam.addProperty("https", false);
                a.cameras.add(cam);
            }
            setCamera(cam, in.get("camName").getAsString(), mac, in.get("url").getAsString(),
                    in.get("httpPort").getAsInt(), in.get("rtspPort").getAsInt());
            if (in.has("advanced"))
                cam.addProperty("advanced", in.get("advanced").getAsString());
            else if (!cam.has("advanced"))
                cam.addProperty("advanced", "a");
            JsonObject data = cam.deepCopy();
            data.add("localHttpPort", cam.get("httpPort"));
            data.add("localRtspPort", cam.get("rtspPort"));
            return code(200, data);
        }
        if (path.equals("/service/v2/push/list")) {
            JsonArray list = new JsonArray();
            if (in.has("msgIdx")) {
                for (JsonObject p : a.pushes)
                    if (p.get("msgIdx").getAsString().equals(in.get("msgIdx").getAsString()))
                        list.add(pushItem(a, p));
            } else {
                int size = in.get("pageSize").getAsInt(), from = in.get("pageNo").getAsInt() * size;
                for (int i = from; i < Math.min(from + size, a.pushes.size()); i++)
                    list.add(pushItem(a, a.pushes.get(i)));
            }
            return code(200, list);
        }
        return code(400);
    }

    private JsonObject pushItem(Account a, JsonObject push) {
        JsonObject item = push.deepCopy();
        JsonObject cam = camera(a, push.get("camIdx").getAsInt());
        if (cam != null) {
            item.add("camName", cam.get("camName"));
            item.add("camUrl", cam.get("url"));
            item.addProperty("camHttpPort", cam.get("httpPort").getAsString());
            item.addProperty("camRtspPort", cam.get("rtspPort").getAsString());
            item.add("camMacAddress", cam.get("camMacAddress"));
            item.add("camAdvanced", cam.get("advanced"));
        }
        return item;
    }

    private static JsonObject camera(Account a, int camIdx) {
        for (JsonObject c : a.cameras)
            if (c.get("camIdx").getAsInt() == camIdx)
                return c;
        return null;
    }

    private boolean macTaken(String mac, JsonObject self) {
        for (Account o : accounts.values())
            for (JsonObject c : o.cameras)
                if (c != self && c.get("camMacAddress").getAsString().equalsIgnoreCase(mac))
                    return true;
        return false;
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static JsonObject code(int code, JsonElement data) {
        JsonObject o = code(code);
        o.add("data", data);
        return o;
    }
}
