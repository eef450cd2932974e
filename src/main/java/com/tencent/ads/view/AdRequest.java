/*
 * Carries one ad request from the host: vid, cid and ad type are fixed at construction, a monitor
 * is created with it, and the listener, response, request id and other fields are set as the
 * request proceeds. The static handleLoginCookie works apart from any instance and copies a login
 * cookie string into the default CookieManager.
 */
package com.tencent.ads.view;

import android.text.TextUtils;

import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdResponse;
import com.tencent.tads.service.AdConfig;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * 宿主发起的一次广告请求: vid、专辑id和广告类型(1前贴 2暂停 3后贴 4中插 5 IVB 6角标)
 */
public class AdRequest {
    private String vid;
    private String cid;
    private int adType;
    /**
     * Created with the request, so each request has its own monitor and getAdMonitor never returns
     * null.
     */
    private AdMonitor adMonitor = new AdMonitor();
    private AdListener adListener;
    private AdResponse adResponse;
    private String requestId;
    /**
     * This mutable map is returned directly by getOtherInfoMap, so callers add entries to it in
     * place.
     */
    private Map<String, String> otherInfoMap = new HashMap<String, String>();
    private int pu;
    private int live;
    private boolean needAdFlag = true;
    private String tpid;
    private String dtype;
    private int playMode;
    private boolean lviewRequested;
    private String aid;
    private String fmt;
    private String guid;
    private String platform;
    private int zcIndex;
    private boolean preload;

    public AdRequest(String vid, String cid, int adType) {
        this.vid = vid;
        this.cid = cid;
        this.adType = adType;
    }

    /**
     * 登录后的cookie加入广告接口域名, 之后的广告请求带上登录态
     */
    public static void handleLoginCookie(String cookie) {
        // Only a CookieManager exposes a cookie store; with another handler installed, or none
        // (null fails instanceof), the cookie is dropped.
        CookieHandler handler = CookieHandler.getDefault();
        if (TextUtils.isEmpty(cookie) || !(handler instanceof CookieManager)) {
            return;
        }
        // The cookies are stored against the URI from AdConfig's getOidUrl, so HTTP requests
        // through the default handler to that host can send them.
        URI uri = URI.create(AdConfig.getInstance().getOidUrl());
        // Parses "name=value; name2=value2". Values may themselves contain '=', and pairs without
        // '=' or with an empty name are skipped. Example: "a=1; b=x=y; c" adds a=1 and b=x=y.
        for (String pair : cookie.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                HttpCookie httpCookie = new HttpCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                // Path "/" and version 0 make these plain Netscape-style cookies that match every
                // path on the host.
                httpCookie.setPath("/");
                httpCookie.setVersion(0);
                ((CookieManager) handler).getCookieStore().add(uri, httpCookie);
            }
        }
    }

    public String getVid() {
        return vid;
    }

    public String getCid() {
        return cid;
    }

    public int getAdType() {
        return adType;
    }

    public AdMonitor getAdMonitor() {
        return adMonitor;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public void setAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Map<String, String> getOtherInfoMap() {
        return otherInfoMap;
    }

    public int getPu() {
        return pu;
    }

    public int getLive() {
        return live;
    }

    public boolean getNeedAdFlag() {
        return needAdFlag;
    }

    public String getTpid() {
        return tpid;
    }

    public void setTpid(String tpid) {
        this.tpid = tpid;
    }

    public String getDtype() {
        return dtype;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public int getPlayMode() {
        return playMode;
    }

    public boolean isLviewRequested() {
        return lviewRequested;
    }

    public void setLviewRequested(boolean lviewRequested) {
        this.lviewRequested = lviewRequested;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getFmt() {
        return fmt;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    public String getGuid() {
        return guid;
    }

    public String getPlatform() {
        return platform;
    }

    public int getZCIndex() {
        return zcIndex;
    }

    public boolean isPreload() {
        return preload;
    }

    @Override
    public String toString() {
        return "AdRequest{vid=" + vid + ", cid=" + cid + ", adType=" + adType + ", requestId=" + requestId + "}";
    }
}
