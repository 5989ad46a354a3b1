package com.dorrotix.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement for the app's backend (a test-side server, not part of the app): routes on the path alone,
 * keeps users, sessions, carts, orders, topics... in memory, reads its catalogue from
 * stubs/server/data/catalogue.json and serves the pictures, videos and package its answers name.
 */
public final class BackendServer {
    /** A route: computes the whole answer (envelope included) from the request and the state. */
    interface Route { JsonObject handle(Req r) throws Exception; }

    /** A refusal: answered with this code and message in the status. */
    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final Gson GSON = new Gson();
    static final String DATA_FILE = "stubs/server/data/catalogue.json";

    final Map<String, Route> routes = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Model db;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    private BackendServer(HttpServer http) {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        this.db = new Model(this, loadCatalogue());
        AccountRoutes.register(this);
        ShopRoutes.register(this);
        CircleRoutes.register(this);
        CourseRoutes.register(this);
        SysRoutes.register(this);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code issued for this mobile and type (1 register, 2 reset), or null. */
    public String lastCode(String mobile, int type) {
        synchronized (db) {
            Model.Code c = db.codes.get(mobile + "/" + type);
            return c == null ? null : c.code;
        }
    }

    /** The last customer question stored (sys/createCustomerQuestion.json) as JSON, or null. */
    public String lastQuestion() {
        synchronized (db) { return db.questions.isEmpty() ? null : GSON.toJson(db.questions.get(db.questions.size() - 1)); }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("BackendServer listening at " + s.baseUrl());
    }

    // ---- http ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] b = file(path.substring(7));
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, type(path), b);
                return;
            }
            Req r = new Req(this, ex);
            Route route = routes.get(path.replaceAll("/+$", ""));
            JsonObject answer;
            try {
                if (route == null) throw new ApiError(404, "接口不存在: " + path);
                synchronized (db) { answer = route.handle(r); }
            } catch (ApiError e) {
                answer = status(e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                answer = status(500, "服务器错误: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static String type(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- envelope ----

    static JsonObject status(int code, String msg) {
        JsonObject st = new JsonObject();
        st.addProperty("respCode", code);
        st.addProperty("respMsg", msg);
        JsonObject o = new JsonObject();
        o.add("status", st);
        return o;
    }

    /** Success with the payload under "body" (shop calls) or "data" (course calls). */
    static JsonObject ok(String key, Object payload) {
        JsonObject o = status(200, "ok");
        if (payload != null) o.add(key, payload instanceof JsonElement ? (JsonElement) payload : GSON.toJsonTree(payload));
        return o;
    }

    static JsonObject ok(Object body) { return ok("body", body); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Shop-style page: pageIndex 0-based, pageSize (default 20); the rows under key, the total in totalCount. */
    static <T> JsonObject page(Req r, String key, List<T> all, Function<T, Object> row) {
        int size = Math.max(1, r.num("pageSize", 20)), from = Math.max(0, r.num("pageIndex", 0)) * size;
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) a.add(GSON.toJsonTree(row.apply(all.get(i))));
        JsonObject o = new JsonObject();
        o.add(key, a);
        o.addProperty("totalCount", all.size());
        return o;
    }

    static void check(boolean cond, int code, String msg) { if (!cond) throw new ApiError(code, msg); }

    // ---- request ----

    static final class Req {
        final BackendServer server;
        final Map<String, String> p = new HashMap<>();

        Req(BackendServer server, HttpExchange ex) throws IOException {
            this.server = server;
            parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                byte[] body = in.readAllBytes();
                if (body.length > 0) parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (Exception e) {
                    p.put(k, v);
                }
            }
        }

        /** The parameter, trimmed; "" when absent. */
        String str(String name) { String v = p.get(name); return v == null ? "" : v.trim(); }

        boolean has(String name) { return p.containsKey(name); }

        int num(String name, int def) {
            try { return Integer.parseInt(str(name)); } catch (NumberFormatException e) { return def; }
        }

        /** A required number: bad input otherwise. */
        int id(String name) {
            int v = num(name, Integer.MIN_VALUE);
            check(v != Integer.MIN_VALUE, 400, "参数错误: " + name);
            return v;
        }

        /** The user of the sessionId parameter; an unknown session is refused. */
        Model.User user() {
            Integer uid = server.db.sessions.get(str("sessionId"));
            check(uid != null, 401, "登录已失效，请重新登录");
            return server.db.users.get(uid);
        }
    }

    // ---- files: generated pictures, uploads, videos, the update package ----

    String img(String name) { return base + "/files/img/" + name + ".png"; }

    String video(String name) { return base + "/files/video/" + name + ".mp4"; }

    String pkg(String name) { return base + "/files/app/" + name + ".apk"; }

    private byte[] file(String rel) throws IOException {
        byte[] b = files.get(rel);
        if (b != null) return b;
        String name = rel.substring(rel.indexOf('/') + 1).replaceAll("\\.[a-z0-9]+$", "");
        if (rel.startsWith("img/")) b = png(name);
        else if (rel.startsWith("video/")) b = placeholderVideo(name);
        else if (rel.startsWith("app/")) b = placeholderPackage(name);
        else return null;
        files.put(rel, b);
        return b;
    }

    /** A solid-colour PNG, one colour per name; a name ending in -WxH gives that size (else 160x160). */
    static byte[] png(String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d{1,4})x(\\d{1,4})$").matcher(name);
        int w = 160, h = 160;
        if (m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); }
        int hash = name.hashCode(), rgb = 0;
        for (int k = 0; k < 3; k++) rgb = rgb << 8 | 60 + ((hash >>> (8 * k)) & 0xff) * 170 / 255; // mid-tone channels
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) { d.write(raw); }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A tiny MP4-style placeholder (ftyp and free boxes, no media). */
    static byte[] placeholderVideo(String name) {
        byte[] b = new byte[2048];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, b, 0, head.length);
        int free = b.length - head.length;
        b[24] = (byte) (free >>> 24); b[25] = (byte) (free >>> 16); b[26] = (byte) (free >>> 8); b[27] = (byte) free;
        b[28] = 'f'; b[29] = 'r'; b[30] = 'e'; b[31] = 'e';
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, b, 32, Math.min(n.length, free - 8));
        return b;
    }

    /** The update package: a stand-in archive (nothing is installed here). */
    static byte[] placeholderPackage(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(("Stand-in update package " + name + " from the replacement backend.\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // ---- catalogue ----

    /** Reads the catalogue from -Ddorrotix.data, or stubs/server/data/ in the working dir or a parent, or the class path. */
    private static Model.Catalogue loadCatalogue() {
        try {
            String prop = System.getProperty("dorrotix.data");
            File f = prop != null ? new File(prop) : null;
            for (File dir = new File("").getAbsoluteFile(); f == null && dir != null; dir = dir.getParentFile()) {
                if (new File(dir, DATA_FILE).isFile()) f = new File(dir, DATA_FILE);
            }
            InputStream in = f != null ? Files.newInputStream(f.toPath()) : BackendServer.class.getResourceAsStream("/catalogue.json");
            if (in == null) throw new IllegalStateException("catalogue not found: " + DATA_FILE);
            try (Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(rd, Model.Catalogue.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
