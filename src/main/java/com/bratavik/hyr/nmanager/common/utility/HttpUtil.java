/*
 * Builds signed requests for the server and posts them as forms or multipart bodies. All network
 * work runs on the calling thread, which is why BaseActivity.requestHttp hands the call to
 * ThreadUtil. Every outcome of request and upload goes through reply as exactly one message to the
 * handler. An I/O failure becomes failedWhat with a fixed text, just as a non-200 status does.
 * download differs: it throws its IOException to the caller instead of using a handler.
 */
package com.bratavik.hyr.nmanager.common.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.nmanager.common.constant.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP 请求：在调用线程上发送，结果以 "response" 交给 handler。状态 200 时为 successWhat 加响应体，
 * 否则（连不上、其他状态）为 failedWhat 加一句提示。
 */
public class HttpUtil {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout of each POST.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Separates the multipart parts; it must not occur inside any value or file content of an
     * upload.
     */
    private static final String BOUNDARY = "----HyrFormBoundary7MA4YWxk";

    /**
     * The fields of a request to the server: method, app_key, clienttype, timestamp, data (params
     * as JSON, URL-encoded) and their sign. Before login the request is signed with the app's key,
     * after it with the user's id and token.
     */
    public static Map<String, String> protocolParams(Context context, String method,
                                                     Map<String, String> params, boolean beforeLogin) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("method", method);
        request.put("app_key", beforeLogin ? Constants.DEAD_APP_KEY : UserUtil.getId(context));
        request.put("clienttype", Constants.CLIENT_TYPE);
        request.put("timestamp", TimeUtils.getTime());
        try {
            // The params become a single JSON object that is URL-encoded here and then encoded
            // again by request, so the wire carries it encoded twice while the sign covers the
            // once-encoded text.
            request.put("data", URLEncoder.encode(new JSONObject(params).toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The sign is computed last, over every field put above; SignGenerator would skip a "sign"
        // key in any case.
        request.put("sign", SignGenerator.createSign(request,
                beforeLogin ? Constants.APP_KEY : UserUtil.getToken(context)));
        return request;
    }

    /**
     * Posts params as a form (each value URL-encoded).
     */
    public static void request(String url, Map<String, String> params, Handler handler,
                               int successWhat, int failedWhat) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Adds '&' only between pairs, so two params become "a=1&b=2", with no leading or
                // trailing separator.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // String.valueOf turns a null value into the text "null" rather than throwing.
                sb.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            send(url, sb.toString().getBytes("UTF-8"), "application/x-www-form-urlencoded",
                    handler, successWhat, failedWhat);
        } catch (IOException e) {
            // A failure while encoding, connecting or writing still reaches the handler, so the
            // caller always gets one reply.
            e.printStackTrace();
            reply(handler, failedWhat, "网络连接失败，请稍后再试");
        }
    }

    /**
     * Posts params and files as multipart/form-data.
     */
    public static void upload(String url, Map<String, String> params, List<FormFile> files,
                              Handler handler, int successWhat, int failedWhat) {
        try {
            // The whole body, file contents included, is built in memory before anything is sent,
            // so large files take up equal memory.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Text fields are written raw, without URL encoding, each as its own part before
                // any file part.
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                        + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (FormFile file : files) {
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                        + file.getParameterName() + "\"; filename=\"" + file.getFileName()
                        + "\"\r\nContent-Type: " + file.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file.getFile());
                copy(in, body);
                in.close();
                // The CRLF ends the file's content so that the next boundary starts on its own
                // line.
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary carries a trailing "--", which marks the end of the multipart
            // body.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            send(url, body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY,
                    handler, successWhat, failedWhat);
        } catch (IOException e) {
            e.printStackTrace();
            reply(handler, failedWhat, "网络连接失败，请稍后再试");
        }
    }

    /**
     * Saves the body of url into the file at path, on the calling thread.
     */
    public static void download(String url, String path) throws IOException {
        File file = new File(path);
        // Creates missing parent folders first, so that FileOutputStream can create the file.
        file.getParentFile().mkdirs();
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        copy(in, out);
        out.close();
        in.close();
    }

    private static void send(String url, byte[] body, String contentType, Handler handler,
                             int successWhat, int failedWhat) throws IOException {
        // The body must be written in full before getResponseCode, which waits for the server's
        // status.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                copy(in, response);
                in.close();
                reply(handler, successWhat, response.toString("UTF-8"));
            } else {
                reply(handler, failedWhat, "服务器错误（" + status + "），请稍后再试");
            }
        } finally {
            // Runs on success, on a non-200 status, and when an exception passes up to the
            // caller's catch.
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop; it returns 0 only for an empty
        // buffer, which cannot happen here.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static void reply(Handler handler, int what, String response) {
        // obtainMessage(what) sets the message code, and the Bundle key "response" is the one that
        // readers of the handler look up.
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString("response", response);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
