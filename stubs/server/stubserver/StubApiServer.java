// Stands in for the app's real API server (api.watermark.example), which cannot be had: the same endpoints and the
// same wire format (request info = Base64(RSA_public(aesKey) + AES(json)), reply {"info": Base64(RSA_private(aesKey)
// + AES(json))}), with users kept in memory and settings read from stubs/data/data.json. HTTPS on port 443 of the address
// the hosts file gives api.watermark.example (127.0.0.1).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubApiServer {
    /** One HTTPS listener per JVM, shared through the system properties so that every class loader (Robolectric
     *  sandbox) reaches the same socket; the newest start() of another loader installs its own handlers on it. */
    private static final String SERVER_KEY = "stubserver.https";
    private static final String OWNER_KEY = "stubserver.owner";
    private static StubApiServer instance;

    public static final String BASE_URL = "https://api.watermark.example";
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern LINK = Pattern.compile("https?://[\\x21-\\x7e]+");

    public final File dataDir = new File("stubs/data");
    /** Served as BASE_URL/files/<name>; a test may drop files (e.g. a sample video) here. */
    public final File filesDir = new File(dataDir, "files");
    /** Ad space id -> show_type (1 none, 2 SDK splash ad, 3 the server's images). */
    public final Map<Integer, Integer> showType = new ConcurrentHashMap<>();
    /** Users by id. */
    public final Map<Integer, User> users = new ConcurrentHashMap<>();
    /** The newest version offered by getVersion: version_id, update_content, down_url (a file name under files/). */
    public final JsonObject version;
    /** Free saves a new user gets. */
    public volatile int newUserFreeTimes;
    /** Number of appStartStats calls. */
    public final AtomicInteger startCount = new AtomicInteger();
    /** Endpoints that answer with an error page instead of JSON, as a server that is down does. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    private final JsonObject data;
    private final PrivateKey privateKey;
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(10001);
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    public static final class User {
        public int id;
        public String username;
        public String token;
        public int loginType;
        public volatile int freeTimes;
        /** Epoch seconds; the user is VIP while it lies in the future. */
        public volatile long vipEndTime;
        /** Epoch seconds after which the token no longer counts. */
        public volatile long expiryTime;
        public volatile boolean frozen;

        public void setVipRemaining(long seconds) {
            vipEndTime = now() + seconds;
        }

        public long vipRemaining() {
            return Math.max(0, vipEndTime - now());
        }
    }

    private StubApiServer() throws Exception {
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dataDir, "data.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        version = data.getAsJsonObject("version");
        newUserFreeTimes = data.get("new_user_free_times").getAsInt();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("ad_spaces").entrySet()) {
            showType.put(Integer.valueOf(e.getKey()), e.getValue().getAsJsonObject().get("show_type").getAsInt());
        }
        String pem = new String(Files.readAllBytes(new File(dataDir, "rsa_private_key.pem").toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        privateKey = KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** Starts the server once per JVM (later calls return the same instance) on port 443. */
    public static synchronized StubApiServer start() {
        try {
            if (instance == null) {
                instance = new StubApiServer();
            }
            if (System.getProperties().get(OWNER_KEY) != instance) {
                HttpsServer server = (HttpsServer) System.getProperties().get(SERVER_KEY);
                if (server == null) {
                    server = newServer(instance.dataDir);
                    System.getProperties().put(SERVER_KEY, server);
                } else {
                    server.removeContext("/api/");
                    server.removeContext("/files/");
                }
                final StubApiServer s = instance;
                server.createContext("/api/", new HttpHandler() {
                    public void handle(HttpExchange ex) throws IOException {
                        s.api(ex);
                    }
                });
                server.createContext("/files/", new HttpHandler() {
                    public void handle(HttpExchange ex) throws IOException {
                        s.file(ex);
                    }
                });
                System.getProperties().put(OWNER_KEY, instance);
            }
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stub API server failed to start", e);
        }
    }

    private static HttpsServer newServer(File dataDir) throws Exception {
        // The default providers: under Robolectric Conscrypt comes first, and SunJSSE's handshake code then breaks
        // on Conscrypt's EC parameters.
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dataDir, "keystore.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens where the hosts file (-Djdk.net.hosts.file) points the API host: 127.0.0.1 in stubs/data/hosts.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(new URL(BASE_URL).getHost()), 443);
        final HttpsServer server;
        try {
            server = HttpsServer.create(address, 0);
        } catch (BindException e) {
            throw new BindException(address + " is taken (another test JVM?): run with -Dstub.hosts=<a hosts file that"
                    + " maps api.watermark.example to another loopback address, e.g. /tmp/hosts-3 for 127.0.0.3>");
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub API server: " + BASE_URL + " on port 443, data " + new File("stubs/data").getAbsolutePath());
        Thread.currentThread().join();
    }

    /** The last code sent to that phone, or null. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The decrypted params of each request to that endpoint (e.g. "login", "appStats"), oldest first. */
    public List<Map<String, String>> received(String endpoint) {
        List<Map<String, String>> list = received.get(endpoint);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
    }

    public User user(int id) {
        return users.get(id);
    }

    public String fileUrl(String name) {
        return BASE_URL + "/files/" + name;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- /files/<name>

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(filesDir, name);
        if (name.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : f.length());
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        }
        ex.close();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- /api/...

    private synchronized void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (failing.contains(endpoint)) {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(502, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        JsonObject reply;
        try {
            Map<String, String> p = form.containsKey("info") ? decrypt(form.get("info")) : new HashMap<String, String>();
            received.computeIfAbsent(endpoint, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>())).add(p);
            reply = handle(endpoint, p, query);
        } catch (Exception e) {
            reply = result(400, "参数错误", null);
        }
        byte[] body;
        try {
            JsonObject wrapped = new JsonObject();
            wrapped.addProperty("info", encrypt(gson.toJson(reply)));
            body = gson.toJson(wrapped).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private JsonObject handle(String endpoint, Map<String, String> p, Map<String, String> query) {
        switch (endpoint) {
            case "appStartStats":
                startCount.incrementAndGet();
                return result(200, "ok", null);
            case "getVersion":
                return getVersion(query);
            case "getAd":
                return getAd(Integer.parseInt(p.get("ad_space_id")));
            case "sendsms":
                return sendSms(p.get("phone"));
            case "login":
                return login(p.get("username"), p.get("code"), Integer.parseInt(p.get("loginType")));
            case "checkLogin": {
                User u = byToken(p);
                return u == null ? result(500, "登录已失效，请重新登录", null) : result(200, "ok", userJson(u));
            }
            case "deWatermark":
                return deWatermark(p);
            case "appStats":
                return appStats(p);
            case "getKefuQQ": {
                JsonObject info = new JsonObject();
                info.addProperty("qq", data.get("kefu_qq").getAsLong());
                return result(200, "ok", info);
            }
            case "cancelAccount": {
                User u = byToken(p);
                if (u == null) return result(500, "登录已失效，请重新登录", null);
                users.remove(u.id);
                return result(200, "注销成功", null);
            }
            default:
                return result(404, "接口不存在", null);
        }
    }

    private JsonObject getVersion(Map<String, String> query) {
        JsonObject info = new JsonObject();
        int newest = version.get("version_id").getAsInt();
        info.addProperty("version_id", newest);
        info.addProperty("update_content", version.get("update_content").getAsString());
        String current = query.get("version_id");
        // No download URL when the app already has the newest version.
        if (current == null || Integer.parseInt(current) < newest) {
            info.addProperty("down_url", fileUrl(version.get("down_url").getAsString()));
        }
        return result(200, "ok", info);
    }

    private JsonObject getAd(int space) {
        JsonObject spaceData = data.getAsJsonObject("ad_spaces").getAsJsonObject(String.valueOf(space));
        if (spaceData == null) return result(404, "广告位不存在", null);
        JsonArray ads = new JsonArray();
        for (JsonElement img : spaceData.getAsJsonArray("images")) {
            JsonObject ad = new JsonObject();
            ad.addProperty("ad_img", fileUrl(img.getAsString()));
            ads.add(ad);
        }
        JsonObject info = new JsonObject();
        info.addProperty("show_type", showType.get(space));
        info.add("ad_data", ads);
        return result(200, "ok", info);
    }

    private JsonObject sendSms(String phone) {
        if (phone == null || !PHONE.matcher(phone).matches()) return result(400, "手机号格式错误", null);
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(phone, code);
        // The SMS gateway's stand-in: the message goes to the console.
        System.out.println("[stub sms] " + phone + ": 您的验证码是" + code);
        JsonObject info = new JsonObject();
        info.addProperty("code", 0); // the gateway's result, 0 = sent
        return result(200, "验证码已发送", info);
    }

    private JsonObject login(String username, String code, int loginType) {
        if (username == null || username.isEmpty()) return result(400, "账号不能为空", null);
        if (loginType == 1) {
            if (code == null || !code.equals(smsCodes.get(username))) return result(400, "验证码错误", null);
            smsCodes.remove(username);
        } else if (loginType != 2 && loginType != 3) {
            return result(400, "登录方式错误", null);
        }
        User u = null;
        for (User x : users.values()) {
            if (x.loginType == loginType && x.username.equals(username)) u = x;
        }
        if (u == null) {
            u = new User();
            u.id = nextId.getAndIncrement();
            u.username = username;
            u.loginType = loginType;
            u.freeTimes = newUserFreeTimes;
            users.put(u.id, u);
        }
        u.token = newToken();
        u.expiryTime = now() + data.get("token_valid_days").getAsLong() * 86400;
        return result(200, "登录成功", userJson(u));
    }

    private JsonObject deWatermark(Map<String, String> p) {
        User u = byToken(p);
        int status = check(u, false);
        if (status != 1) return status(status);
        String text = p.get("url") == null ? "" : p.get("url");
        Matcher m = LINK.matcher(text);
        if (!m.find()) return result(400, "未识别到视频链接", null);
        String link = m.group();
        JsonObject info = new JsonObject();
        info.addProperty("status", 1);
        info.addProperty("source", link.replaceFirst("^https?://", "").replaceFirst("[/?#].*$", ""));
        info.addProperty("url", link);
        info.addProperty("title", (text.substring(0, m.start()) + " " + text.substring(m.end())).trim().replaceAll("\\s+", " "));
        info.addProperty("video_url", link);
        return result(200, "ok", info);
    }

    private JsonObject appStats(Map<String, String> p) {
        if (!"4".equals(p.get("stats_type"))) {
            return status(1);
        }
        return status(check(byToken(p), true));
    }

    /** 3 bad token, 4 frozen, 2 no VIP and no free saves, else 1 (a save uses up one free save unless VIP). */
    private int check(User u, boolean save) {
        if (u == null) return 3;
        if (u.frozen) return 4;
        if (u.vipRemaining() > 0) return 1;
        if (u.freeTimes <= 0) return 2;
        if (save) u.freeTimes--;
        return 1;
    }

    private JsonObject status(int status) {
        JsonObject info = new JsonObject();
        info.addProperty("status", status);
        String[] msgs = {"", "ok", "非会员且无免费次数", "未登录或token失效", "账户被冻结"};
        return result(200, msgs[status], info);
    }

    private User byToken(Map<String, String> p) {
        try {
            User u = users.get(Integer.parseInt(p.get("user_id")));
            return u != null && u.token.equals(p.get("token")) && u.expiryTime > now() ? u : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("token", u.token);
        o.addProperty("expiry_time", u.expiryTime);
        o.addProperty("vip_remaining_time", u.vipRemaining());
        o.addProperty("vip_end_time", u.vipEndTime);
        o.addProperty("free_times", u.freeTimes);
        o.addProperty("loginType", u.loginType);
        return o;
    }

    private static JsonObject result(int code, String msg, JsonObject info) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (info != null) o.add("info", info);
        return o;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- wire format

    private Map<String, String> decrypt(String info) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(info);
        int block = 256;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] aesKey = rsa.doFinal(all, 0, block);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        String json = new String(aes.doFinal(all, block, all.length - block), StandardCharsets.UTF_8);
        return gson.fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
    }

    private String encrypt(String json) throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance("AES", "SunJCE");
        gen.init(128);
        byte[] aesKey = gen.generateKey().getEncoded();
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        byte[] body = aes.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // Private-key encryption: the app opens it with the public key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(aesKey);
        byte[] out = new byte[key.length + body.length];
        System.arraycopy(key, 0, out, 0, key.length);
        System.arraycopy(body, 0, out, key.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
