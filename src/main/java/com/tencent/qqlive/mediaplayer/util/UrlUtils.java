/*
 * URL and HTTP helpers: strip a JSON wrapper prefix, check a URL scheme, resolve a host to an IP,
 * read a query parameter and send HTTP requests. sendRequest uses the async client when the
 * calling thread has a Looper. Otherwise it runs the sync client on TaskScheduler.executor, so the
 * callback is invoked from a pool thread. Both clients are created lazily and shared by all
 * callers.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.qqlive.mediaplayer.http.AsyncRequestClient;
import com.tencent.qqlive.mediaplayer.http.HttpRequestParams;
import com.tencent.qqlive.mediaplayer.http.HttpResponseCallback;
import com.tencent.qqlive.mediaplayer.http.SyncRequestClient;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.Header;

public class UrlUtils {
    /**
     * Only a leading prefix is removed, e.g. "QZOutputJson={...};" becomes "{...};". Any trailing
     * text stays, and null passes through.
     */
    public static String stripJsonPrefix(String inputJson) {
        if ((null != inputJson) && (inputJson.startsWith("QZOutputJson="))) {
            int removeLength = "QZOutputJson=".length();
            inputJson = inputJson.substring(removeLength);
        }
        return inputJson;
    }

    public static boolean isUrl(String url) {
        boolean matches = false;
        if (!TextUtils.isEmpty(url)) {
            String[] parts = url.split(":", -1);
            if (parts != null) {
                matches = parts[0].matches("^((https|http|ftp|rtsp|mms)?)");
            }
        }
        return matches;
    }

    private static AsyncRequestClient asyncClient = null;
    private static SyncRequestClient syncClient = null;

    /**
     * Synchronized, so concurrent first calls still create a single shared client.
     */
    private static synchronized AsyncRequestClient getAsyncClient() {
        if (asyncClient == null) {
            asyncClient = new AsyncRequestClient();
        }
        return asyncClient;
    }

    private static synchronized SyncRequestClient getSyncClient() {
        if (syncClient == null) {
            syncClient = new SyncRequestClient();
        }
        return syncClient;
    }

    public static void sendRequest(final Context context, final String url, final Header[] headers, final HttpRequestParams entity, final String clsName,
                                   final HttpResponseCallback cb) {
        // An async request needs a Looper on the calling thread, so threads without one use the
        // blocking client instead.
        if (null != Looper.myLooper()) {
            getAsyncClient().request(context, url, headers, entity, clsName, cb);
        }
        else {
            // Without a looper on this thread, run the request on a pool thread
            TaskScheduler.executor.execute(new Runnable() {
                @Override
                public void run() {
                    getSyncClient().request(context, url, headers, entity, clsName, cb);
                }
            });
        }
    }

    /**
     * Resolves the URL's host with a synchronous DNS lookup. The method returns "" when url is
     * null, has no host, or resolution fails, and each failure is logged through MediaLog.warn.
     */
    public static String resolveIp(String url) {
        String ipAddress = "";

        if (null != url) {
            try {
                Uri uriUrl = Uri.parse(url);
                String domainString = uriUrl.getHost();
                if (!TextUtils.isEmpty(domainString)) {
                    InetAddress inetAddress = InetAddress.getByName(domainString);
                    ipAddress = inetAddress.getHostAddress();
                }
            }
            catch (IllegalStateException ex) {
                MediaLog.warn("MediaPlayerMgr", ex, "regex parser failed");
            }
            catch (UnknownHostException uhe) {
                MediaLog.warn("MediaPlayerMgr", uhe, "Convert IP failed");
            }
            catch (Exception ex) {
                MediaLog.warn("MediaPlayerMgr", ex, "ChangeDomain");
            }
        }
        return ipAddress;
    }

    /**
     * Walks the '&'-separated parts, URL-decodes each value and returns the first value whose key
     * equals paramName exactly. For "a=1&b=x%20y" and "b", the first part is "a=1" and index moves
     * to 4. The last part "b=x%20y" then decodes to "x y". Returns "" when nothing matches.
     */
    public static String getQueryParam(String query, String paramName) {
        String paramValue = "";
        String targetPart = null;
        try {
            if (!(query == null || query.length() <= 0)) {
                int index = 0;
                int i;
                do {
                    i = query.indexOf('&', index) + 1;
                    if (i > 0) {
                        targetPart = query.substring(index, i - 1);
                        index = i;
                    } else {
                        targetPart = query.substring(index);
                    }
                    // Only the text between the first and second '=' is kept, so "k=a=b" yields
                    // "a". A part with no '=' gets the value "".
                    String[] kvs = targetPart.split("=");
                    String key = kvs[0];
                    String value = (kvs.length == 1) ? "" : kvs[1];
                    try {
                        // Decoding runs before the key check, and a malformed escape gives "" for
                        // that part instead of aborting the walk.
                        paramValue = URLDecoder.decode(value, "utf-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        paramValue = "";
                    }
                    if (!TextUtils.isEmpty(key) && key.equals(paramName)) {
                        return paramValue;
                    }
                } while (i > 0);
            }

        } catch (Exception e) {
            MediaLog.warn("MediaPlayerMgr", e, "ChangeDomain");
        }
        return "";
    }
}
