/*
 * Process-wide holder of user and device values, plus a map of preloaded ads keyed by vid and ad
 * type. Preloaded ads are used up by getPreLoadAd, which removes them. The guid is created once
 * and saved in preferences, so later launches reuse it.
 */
package com.tencent.ads.service;

import android.content.Context;

import com.tencent.ads.data.LoadAdItem;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.utility.TadUtil;

import java.util.HashMap;

/**
 * 广告SDK运行时保存的用户和设备信息, 以及预加载的广告
 */
public class AdStore {
    private static final String PREF_GUID = "guid";
    private static AdStore instance;

    private int device;
    private String loginCookie;
    private String uin;
    private String guid;
    private String openId;
    private String consumerId;
    private String appId;
    private boolean isOS;
    /**
     * Guarded by its own monitor in both accessors.
     */
    private final HashMap<String, LoadAdItem> preLoadAds = new HashMap<String, LoadAdItem>();

    private AdStore() {
    }

    public static synchronized AdStore getInstance() {
        if (instance == null) {
            instance = new AdStore();
        }
        return instance;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    private static String preLoadKey(AdRequest req) {
        // For vid "abc" and ad type 2 the key is "abc_2", so one preloaded ad is kept per vid and
        // type.
        return req.getVid() + "_" + req.getAdType();
    }

    public boolean hasPreLoadAd(AdRequest req) {
        synchronized (preLoadAds) {
            // A null request gives false instead of failing.
            return req != null && preLoadAds.containsKey(preLoadKey(req));
        }
    }

    /**
     * 取出预加载的广告, 取出后即移除
     */
    public LoadAdItem getPreLoadAd(AdRequest req) {
        synchronized (preLoadAds) {
            // Removing on read makes each preloaded ad usable once; a second call for the same key
            // returns null.
            return req == null ? null : preLoadAds.remove(preLoadKey(req));
        }
    }

    public boolean isOS() {
        return isOS;
    }

    public String getLoginCookie() {
        return loginCookie;
    }

    public void setLoginCookie(String loginCookie) {
        this.loginCookie = loginCookie;
    }

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    /**
     * 设备guid, 首次生成后保存
     */
    public synchronized String getGuid() {
        // Returns null while Utils.CONTEXT is unset and tries again on the next call. The method
        // is synchronized, so concurrent first calls generate and store a single id.
        if (guid == null && Utils.CONTEXT != null) {
            guid = Utils.getPreference(PREF_GUID, null);
            if (guid == null) {
                guid = TadUtil.getUUID();
                Utils.putPreference(PREF_GUID, guid);
            }
        }
        return guid;
    }

    /**
     * mid由宿主的AdServiceHandler提供
     */
    public String getMid() {
        Context context = Utils.CONTEXT;
        // Null when there is no context or when the host has not set a handler.
        if (context != null && AppAdConfig.getInstance().getAdServiceHandler() != null) {
            return AppAdConfig.getInstance().getAdServiceHandler().fetchMid(context);
        }
        return null;
    }

    public String getOpenId() {
        return openId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public String getAppId() {
        return appId;
    }
}
