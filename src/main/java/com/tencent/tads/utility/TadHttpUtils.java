/*
 * connect opens the connection and, for a POST, writes the JSON body before it returns;
 * getHttpJson builds on it, reads the whole reply as UTF-8 text and turns non-200 codes and any
 * Throwable into null.
 */
package com.tencent.tads.utility;

import com.tencent.tads.main.SLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 广告接口的JSON请求: 有正文时POST, 否则GET; 返回应答正文, 失败返回null
 */
public class TadHttpUtils {

    /**
     * 打开连接并设好超时: postJson不为null时以POST发送JSON正文, 否则为GET
     */
    public static HttpURLConnection connect(String url, String postJson, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The same timeout, in ms, bounds connecting and each read separately.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (postJson != null) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(postJson.getBytes("UTF-8"));
            os.close();
        }
        return conn;
    }

    public static String getHttpJson(String url, String postJson, int timeout) {
        HttpURLConnection conn = null;
        try {
            conn = connect(url, postJson, timeout);
            // Only exactly 200 passes; other 2xx codes such as 204 also give null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            SLog.e("TadHttpUtils", "getHttpJson " + url + ": " + t);
            return null;
        } finally {
            // disconnect runs on every path, including the early null return and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
