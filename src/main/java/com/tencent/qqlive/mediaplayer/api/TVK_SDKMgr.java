package com.tencent.qqlive.mediaplayer.api;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ads.utility.AdSetting;
import com.tencent.httpproxy.facade.ProxyInitializer;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.report.JniReport;
import com.tencent.qqlive.mediaplayer.report.MtaStatConfig;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;
import com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapper;
import com.tencent.updatelib.UpdateLibHelper;

import org.json.JSONObject;

/**
 * Static entry of the video SDK: debug switch and host configuration, both set before initSdk.
 */
public class TVK_SDKMgr {

    /**
     * Receives every MediaLog entry once set through MediaLog.setLogListener, in place of logcat.
     */
    public interface OnLogListener {
        int d(String tag, String msg);

        int e(String tag, String msg);

        int i(String tag, String msg);

        int v(String tag, String msg);

        int w(String tag, String msg);
    }

    /**
     * initSdk passes the current log switch to MtaStatConfig.initStat, so call this before initSdk
     * for the statistics setup to see it.
     */
    public static void setDebugEnable(boolean enable) {
        TVK_PlayerWrapper.setLogEnabled(enable);
    }

    /**
     * Keeps the host JSON for ServerConfig.getConfig() and takes the vkey, vinfo, time and live
     * info hosts of "player_host_config" into UrlConfig, its stat hosts into JniReport and its ad
     * host into AdSetting; a missing host keeps its default. Malformed JSON is logged and changes
     * nothing.
     */
    public static void setHostConfigBeforeInitSDK(String hostConfig) {
        try {
            JSONObject json = new JSONObject(hostConfig);
            // The JSON is stored only after it parses. Malformed text therefore leaves the earlier
            // config and every host unchanged.
            ServerConfig.setConfig(hostConfig);
            JSONObject hosts = json.optJSONObject("player_host_config");
            // Without "player_host_config", only the stored JSON changes. The hosts keep their
            // current values.
            if (null != hosts) {
                UrlConfig.URL_GET_VKEY_NEW = host(hosts, "vkey_cgi_host", UrlConfig.URL_GET_VKEY_NEW);
                UrlConfig.URL_GET_VKEY_NEW_ALT = host(hosts, "vkey_cgi_host_bk", UrlConfig.URL_GET_VKEY_NEW_ALT);
                UrlConfig.URL_GET_VINFO = host(hosts, "vinfo_cgi_host", UrlConfig.URL_GET_VINFO);
                UrlConfig.URL_GET_VINFO_ALT = host(hosts, "vinfo_cgi_host_bk", UrlConfig.URL_GET_VINFO_ALT);
                UrlConfig.URL_CHECK_TIME = host(hosts, "time_cgi_host", UrlConfig.URL_CHECK_TIME);
                UrlConfig.URL_CHECK_TIME_ALT = host(hosts, "time_cgi_host_bk", UrlConfig.URL_CHECK_TIME_ALT);
                UrlConfig.URL_GET_LIVE_INFO = host(hosts, "zb_cgi_host", UrlConfig.URL_GET_LIVE_INFO);
                UrlConfig.URL_GET_LIVE_INFO_ALT = host(hosts, "zb_cgi_host_bk", UrlConfig.URL_GET_LIVE_INFO_ALT);
                JniReport.statDomain = host(hosts, "mdevstat_address", JniReport.statDomain);
                JniReport.statDomainBackup = host(hosts, "mdevstat_address_bk", JniReport.statDomainBackup);
                AdSetting.CLIENT_DOMAIN = host(hosts, "ad_host", AdSetting.CLIENT_DOMAIN);
            }
        } catch (Exception e) {
            MediaLog.warn("MediaPlayerMgr", e, "setHostConfigBeforeInitSDK");
        }
    }

    /**
     * Gives the SDK its context and the app key: the config, the download proxy, the native
     * library loader and the statistics, in that order; third is not used.
     */
    public static void initSdk(Context context, String appKey, String third) {
        // The context is set first, because TencentVideo's getters return empty values or keep the
        // guid in memory only until one is set.
        TencentVideo.setApplicationContext(context);
        UpdateLibHelper.init(context);
        ProxyInitializer.setAppInfo(context, appKey);
        ProxyInitializer.init();
        MtaStatConfig.initStat(context, TVK_PlayerWrapper.isLogEnabled());
    }

    private static String host(JSONObject hosts, String key, String current) {
        // A missing key or an empty string keeps the current value, so the config can replace a
        // host but never clear it.
        String value = hosts.optString(key);
        return TextUtils.isEmpty(value) ? current : value;
    }
}
