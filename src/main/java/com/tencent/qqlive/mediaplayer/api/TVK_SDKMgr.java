package com.tencent.qqlive.mediaplayer.api;

import android.text.TextUtils;

import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.report.JniReport;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;
import com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapper;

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

    public static void setDebugEnable(boolean enable) {
        TVK_PlayerWrapper.setLogEnabled(enable);
    }

    /**
     * Keeps the host JSON for ServerConfig.getConfig() and takes the vkey hosts of
     * "player_host_config" into UrlConfig and its stat hosts into JniReport; a missing host keeps
     * its default. Malformed JSON is logged and changes nothing.
     */
    public static void setHostConfigBeforeInitSDK(String hostConfig) {
        try {
            JSONObject json = new JSONObject(hostConfig);
            ServerConfig.setConfig(hostConfig);
            JSONObject hosts = json.optJSONObject("player_host_config");
            if (null != hosts) {
                String vkeyHost = hosts.optString("vkey_cgi_host");
                if (!TextUtils.isEmpty(vkeyHost)) {
                    UrlConfig.URL_GET_VKEY_NEW = vkeyHost;
                }
                String vkeyHostBk = hosts.optString("vkey_cgi_host_bk");
                if (!TextUtils.isEmpty(vkeyHostBk)) {
                    UrlConfig.URL_GET_VKEY_NEW_ALT = vkeyHostBk;
                }
                String statHost = hosts.optString("mdevstat_address");
                if (!TextUtils.isEmpty(statHost)) {
                    JniReport.statDomain = statHost;
                }
                String statHostBk = hosts.optString("mdevstat_address_bk");
                if (!TextUtils.isEmpty(statHostBk)) {
                    JniReport.statDomainBackup = statHostBk;
                }
            }
        } catch (Exception e) {
            MediaLog.warn("MediaPlayerMgr", e, "setHostConfigBeforeInitSDK");
        }
    }
}
