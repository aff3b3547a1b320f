/*
 * Signs request parameters. signParam adds the account key and the current time in milliseconds to
 * the caller's sorted map, then adds a SHA-256 hex signature over all entries followed by the
 * secret. The map is changed in place, so after the call the caller holds the full signed
 * parameter set.
 */
package com.easy.occlient;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.TreeMap;

public class OCAuth {
    private final String TAG = "GarreTix";
    private String key;
    private String secret;

    private final String OCKey = "ocKey";
    private final String Signature = "signature";
    private final String TimeStamp = "timestamp";

    public OCAuth(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    /**
     * Turns each byte into two lowercase hex digits, masking with 0xFF so negative bytes map to
     * 128-255. For example, bytes {10, -1} give "0aff", a 32-byte digest gives 64 characters, and
     * an empty array gives an empty string.
     */
    public static String bytes2Hex(byte[] bts) {
        String rst = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // 将每个字节与0xFF进行与运算，再借助Integer转化为16进制
            tmp = Integer.toHexString(bts[i] & 0xFF);
            // 每个字节占2个16进制位，不足时补0
            if (tmp.length() == 1) {
                rst += "0";
            }
            rst += tmp;
        }
        return rst;
    }

    /**
     * Hashes the UTF-8 bytes of content. If the platform lacks SHA-256, the exception is swallowed
     * and the result stays empty.
     */
    private String sha256Hex(String content) {
        byte[] bt = content.getBytes(Charset.forName("UTF-8"));

        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            result = bytes2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    /**
     * A TreeMap iterates keys in ascending order, so the content is each key followed by its value
     * in that order, with the secret last. For example, {a=1, ocKey=K, timestamp=T} gives
     * "a1ocKeyKtimestampT" followed by the secret.
     */
    private String generateSignature(TreeMap<String, String> param) {
        Set<String> keys = param.keySet();
        String content = new String();
        for (String k : keys) {
            content = content + k + param.get(k);
        }
        content = content + secret;

        return sha256Hex(content);
    }

    public void signParam(TreeMap<String, String> param) {
        final String time = String.valueOf(System.currentTimeMillis());
        Log.d(TAG, "time: " + time);
        param.put(OCKey, key);
        param.put(TimeStamp, time);
        // The signature is computed before its own key is put, so on a fresh map it never covers
        // itself. A map signed earlier still holds its old signature entry, which then goes into
        // the new content.
        param.put(Signature, generateSignature(param));
    }
}
