/* Backend stand-in: the drivers' side of the protocol (signing, and the signed goodsSnatch request a driver's app sends). */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class DriverClient {
    private DriverClient() {
    }

    /** MD5 (lowercase hex) of "k1=v1&k2=v2&...secret" over every field but sign, sorted by key. */
    public static String sign(Map<String, String> fields, String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('&');
            }
        }
        sb.append(secret);
        return md5(sb.toString());
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Builds the form body of a signed request: data is the JSON URL-encoded once (that text is
     * signed), and every field is URL-encoded once more for the form.
     */
    public static String signedBody(String method, String appKey, String secret, String clientType, String json) {
        Map<String, String> f = new TreeMap<>();
        f.put("method", method);
        f.put("app_key", appKey);
        f.put("clienttype", clientType);
        f.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        f.put("data", enc(json));
        f.put("sign", sign(f, secret));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return body.toString();
    }

    /** POSTs a form body and returns the reply body. */
    public static String post(String serverUrl, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(out);
                }
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException("request to " + serverUrl + " failed", e);
        }
    }

    /** A driver bids on a load: hyr.mobile.goodsSnatch {goods_id}, signed with the driver's token. */
    public static String snatch(String serverUrl, String driverId, String token, String goodsId) {
        com.google.gson.JsonObject data = new com.google.gson.JsonObject();
        data.addProperty("goods_id", goodsId);
        return post(serverUrl, signedBody("hyr.mobile.goodsSnatch", driverId, token, "citydriver", data.toString()));
    }
}
