/*
 * Builds GET URLs for ad endpoints and fetches XML documents over HTTP, optionally with a JSON
 * POST body. All requests go through one private helper that applies a 10 s timeout and returns
 * null on any failure. httpGetXml can repeat a failed request once with retry=1 appended.
 */
package com.tencent.ads.network;

import android.text.TextUtils;

import com.tencent.ads.data.AdHttpRequest;
import com.tencent.ads.data.AdParam;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadHttpUtils;
import com.tencent.tads.utility.TadUtil;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 广告接口的HTTP访问。请求参数以明文查询串发送(加密算法未知)
 */
public class InternetService {
    private static final String TAG = "InternetService";
    private static final int TIMEOUT = 10 * 1000;

    /**
     * 把参数和请求id拼到url后面
     */
    public static String createUrl(String baseUrl, Map<String, String> params, boolean encrypt, String requestId) {
        if (baseUrl == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        boolean needSep = !(baseUrl.endsWith("?") || baseUrl.endsWith("&"));
        char sep = baseUrl.indexOf('?') >= 0 ? '&' : '?';
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A pair with a null key or value is skipped completely, separator included.
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                if (needSep) {
                    sb.append(sep);
                    sep = '&';
                }
                needSep = true;
                sb.append(TadUtil.urlEncode(e.getKey())).append('=').append(TadUtil.urlEncode(e.getValue()));
            }
        }
        if (!TextUtils.isEmpty(requestId)) {
            // With no params and a base ending in "?", the id follows directly; otherwise it is
            // preceded by "?" or "&", chosen the same way as for the params.
            if (needSep) {
                sb.append(sep);
            }
            sb.append(AdParam.REQUEST_ID).append('=').append(TadUtil.urlEncode(requestId));
        }
        return sb.toString();
    }

    public static Document httpGetXml(AdHttpRequest request) {
        String url = createUrl(request.getUrl(), request.getDataMap(), request.isNeedEncryptData(), null);
        Document doc = getXml(url, null);
        // 失败时带上重试标记再请求一次
        if (doc == null && request.isNeedRetryParam()) {
            // The retry reuses the URL already built and appends retry=1 with "&" or "?",
            // depending on whether the URL has a query; it is tried only once.
            doc = getXml(url + (url.indexOf('?') >= 0 ? "&" : "?") + "retry=1", null);
        }
        return doc;
    }

    /**
     * 以POST方式提交json, 返回的XML解析为Document
     */
    public static Document getXmlConfig(String url, String json) {
        return getXml(url, json);
    }

    private static Document getXml(String url, String postBody) {
        HttpURLConnection conn = null;
        try {
            conn = TadHttpUtils.connect(url, postBody, TIMEOUT);
            // Any status other than 200 gives null, and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SLog.d(TAG, "http " + conn.getResponseCode() + ": " + url);
                return null;
            }
            InputStream is = conn.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            } finally {
                is.close();
            }
        } catch (Throwable t) {
            SLog.e(TAG, "getXml " + url + ": " + t);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
