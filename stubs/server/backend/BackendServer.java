/* Backend stand-in: the HTTP server (/api.php protocol, /files/, the push cloud's /push/<user id>, the lottery page), the in-process API for tests, and main(). */
package backend;

import backend.Methods.Reply;
import backend.Methods.Upload;
import backend.State.User;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {
    static final String DEAD_KEY = "YOUR_DEAD_APP_KEY";
    static final String DEAD_SECRET = "YOUR_APP_KEY";

    private final State st;
    private final Methods methods;
    private final HttpServer http;
    private final ExecutorService pool;
    private final PositionSocket socket;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger fileSeq = new AtomicInteger();
    private final byte[] lotteryPage;

    private BackendServer(int httpPort, int socketPort, boolean print) throws IOException {
        System.setProperty("java.awt.headless", "true");
        st = State.fromSeed();
        methods = new Methods(st, this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        makeFiles();
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("lottery.html")) {
            lotteryPage = in.readAllBytes();
        }
        socket = new PositionSocket(st, socketPort, print);
        http.start();
    }

    // ---- in-process API ----

    /** Starts the server on 127.0.0.1; a port of 0 picks a free one. */
    public static BackendServer start(int httpPort, int socketPort) {
        try {
            return new BackendServer(httpPort, socketPort, false);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in", e);
        }
    }

    public String url() {
        return base() + "/api.php";
    }

    /** The operator's lottery page (stubs/data/lottery.html). */
    public String lotteryUrl() {
        return base() + "/raffle/lottery.html";
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.port();
    }

    public List<String> socketMessages() {
        return socket.messages();
    }

    /** The last captcha made for the phone, or null. */
    public String captcha(String phone) {
        synchronized (st) {
            return st.captchas.get(phone);
        }
    }

    public void setAppVersion(int versionCode, String versionName) {
        synchronized (st) {
            st.versionCode = versionCode;
            st.versionName = versionName;
        }
        files.put("ts_mgr.apk", apk(versionName));
    }

    /** The complaints saved so far (copies), in order. */
    public List<Map<String, String>> complaints() {
        synchronized (st) {
            List<Map<String, String>> out = new ArrayList<>();
            st.complaints.forEach(c -> out.add(new LinkedHashMap<>(c)));
            return out;
        }
    }

    public void stop() {
        http.stop(0);
        socket.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 9903;
        BackendServer s = new BackendServer(httpPort, socketPort, true);
        System.out.println("backend stand-in at " + s.url());
        System.out.println("position socket on port " + s.socketPort());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ---- files ----

    String base() {
        return "http://127.0.0.1:" + httpPort();
    }

    String fileUrl(String name) {
        return base() + "/files/" + name;
    }

    /** Stores an uploaded file under /files/ and answers its URL. */
    String storeFile(String prefix, Upload up) {
        String fn = up.filename() == null ? "" : up.filename().toLowerCase();
        String ext = fn.matches(".*\\.[a-z0-9]{1,5}") ? fn.substring(fn.lastIndexOf('.'))
                : up.contentType() != null && up.contentType().contains("png") ? ".png" : ".jpg";
        String name = prefix + "_" + fileSeq.incrementAndGet() + ext;
        files.put(name, up.bytes());
        return fileUrl(name);
    }

    private void makeFiles() {
        List<User> drivers = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u.driver) {
                drivers.add(u);
            }
        }
        for (int k = 0; k < drivers.size(); k++) {
            float hue = (float) k / drivers.size();
            files.put("head_" + drivers.get(k).id + ".png", png(96, 96, Color.getHSBColor(hue, 0.6f, 0.9f)));
            files.put("card_" + drivers.get(k).id + ".png", png(180, 108, Color.getHSBColor(hue + 0.5f, 0.4f, 0.8f)));
        }
        files.put("ts_mgr.apk", apk(st.versionName));
        files.put("ts_driver.apk", apk("driver"));
    }

    private static byte[] png(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] apk(String version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("stand-in package " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("/api.php".equals(path)) {
                send(ex, 200, "application/json; charset=UTF-8", api(ex, body).getBytes(StandardCharsets.UTF_8));
            } else if ("/raffle/lottery.html".equals(path)) {
                send(ex, 200, "text/html; charset=UTF-8", lotteryPage);
            } else if (path.startsWith("/push/")) {
                send(ex, 200, "application/json; charset=UTF-8", pushed(path.substring(6)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                String name = path.substring(7);
                send(ex, 200, contentType(name), files.get(name));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The push cloud: hands out (and forgets) the messages queued for a push user id, as a JSON array of strings. */
    private String pushed(String pushUserId) {
        JsonArray out = new JsonArray();
        synchronized (st) {
            List<String> queued = st.pushQueue.remove(pushUserId);
            if (queued != null) {
                queued.forEach(out::add);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String api(HttpExchange ex, byte[] body) {
        Map<String, String> f = new HashMap<>();
        Map<String, Upload> uploads = new HashMap<>();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        try {
            parseForm(ex.getRequestURI().getRawQuery(), f);
            if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, ctype, f, uploads);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), f);
            }
        } catch (IllegalArgumentException e) {
            return reply(new Reply(1, "请求格式错误", new JsonObject()));
        }
        return reply(handle(f, uploads));
    }

    private Reply handle(Map<String, String> f, Map<String, Upload> uploads) {
        String method = f.get("method");
        String appKey = f.get("app_key");
        User user = null;
        String secret;
        synchronized (st) {
            if (DEAD_KEY.equals(appKey)) {
                secret = DEAD_SECRET;
            } else {
                user = appKey == null ? null : st.users.get(appKey);
                secret = user == null ? null : user.token;
            }
        }
        String sign = f.get("sign");
        if (secret == null || sign == null || !sign.equalsIgnoreCase(DriverClient.sign(f, secret))) {
            return new Reply(2, "签名错误，请重新登录", new JsonObject());
        }
        if (method == null || !Methods.KNOWN.contains(method)) {
            return new Reply(1, "未知的接口：" + method, new JsonObject());
        }
        if (user == null && !Methods.ANONYMOUS.contains(method)) {
            return new Reply(2, "请先登录", new JsonObject());
        }
        Map<String, String> params = new HashMap<>();
        String data = f.get("data");
        try {
            if (data != null && !data.isBlank()) {
                JsonElement json = JsonParser.parseString(URLDecoder.decode(data, StandardCharsets.UTF_8));
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (!v.isJsonNull()) {
                        params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            }
        } catch (RuntimeException e) {
            return new Reply(1, "参数格式错误", new JsonObject());
        }
        return methods.call(method, user, params, uploads);
    }

    private static String reply(Reply r) {
        JsonObject o = new JsonObject();
        o.addProperty("code", r.code());
        o.addProperty("message", r.message());
        o.add("data", r.data() == null ? new JsonObject() : r.data());
        return new GsonBuilder().disableHtmlEscaping().create().toJson(o);
    }

    /** Adds the fields of an x-www-form-urlencoded text, each URL-decoded once. */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: text parts become fields as they are, file parts uploads. */
    private static void parseMultipart(byte[] body, String ctype, Map<String, String> into, Map<String, Upload> uploads) {
        String boundary = null;
        for (String part : ctype.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new IllegalArgumentException("no boundary");
        }
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename == null) {
                into.put(name, new String(bytes, StandardCharsets.UTF_8));
            } else {
                String type = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                uploads.put(name, new Upload(new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), type, bytes));
            }
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
