/*
 * Process-wide singleton that makes sure java.net has a CookieManager installed, and stores the
 * cookies for the configured livep domain in AdConfig as one "name=value; ..." string. initCookie
 * loads that string back into the cookie store, and saveCookie writes the store's current cookies
 * for that domain out. saveCookie does nothing until initCookie has run.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;

/**
 * 广告接口的cookie: 装上CookieManager, 并把livep域名的cookie保存在配置中
 */
public class AdCookie {
    private static AdCookie instance;
    private CookieManager cookieManager;

    private AdCookie() {
    }

    public static synchronized AdCookie getInstance() {
        if (instance == null) {
            instance = new AdCookie();
        }
        return instance;
    }

    private static URI livepUri() {
        return URI.create("http://" + AdConfig.getInstance().getLivepDomain() + "/");
    }

    public synchronized void initCookie() {
        // Runs only once; later calls return early, so saved cookies are not added again.
        if (cookieManager != null) {
            return;
        }
        CookieHandler handler = CookieHandler.getDefault();
        // An existing default CookieManager is reused, keeping its cookies; any other handler, or
        // none, is replaced by an accept-all manager installed as the default.
        if (handler instanceof CookieManager) {
            cookieManager = (CookieManager) handler;
        } else {
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
        String saved = AdConfig.getInstance().getCookie();
        if (!TextUtils.isEmpty(saved)) {
            for (String pair : saved.split(";")) {
                int eq = pair.indexOf('=');
                // Pairs without "=" or with an empty name (eq is 0) are skipped, so "a=1; b"
                // restores only a.
                if (eq > 0) {
                    HttpCookie cookie = new HttpCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    cookie.setPath("/");
                    cookie.setVersion(0);
                    cookieManager.getCookieStore().add(livepUri(), cookie);
                }
            }
        }
    }

    /**
     * 更新cookie文件
     */
    public synchronized void saveCookie() {
        if (cookieManager == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (HttpCookie cookie : cookieManager.getCookieStore().get(livepUri())) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        SLog.d("AdCookie", "saveCookie: " + sb);
        AdConfig.getInstance().setCookie(sb.toString());
    }
}
