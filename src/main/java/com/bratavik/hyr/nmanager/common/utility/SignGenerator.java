/*
 * Computes the sign field that HttpUtil.protocolParams adds to every request, from the other
 * fields and a secret token.
 */
package com.bratavik.hyr.nmanager.common.utility;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：除 sign 外的参数按键排序，拼成 key=value&amp;...，末尾加上令牌，取 MD5（小写十六进制）
 */
public class SignGenerator {

    public static String createSign(Map<String, String> params, String token) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the keys by natural String order, so {method=a, app_key=k}
        // with token t hashes "app_key=k&method=a&t".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        sb.append(token);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from being sign-extended, and %02x pads
                // each byte to two digits, so 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure in MD5 lookup or encoding is thrown unchecked instead of returning a
            // partial sign.
            throw new IllegalStateException(e);
        }
    }
}
