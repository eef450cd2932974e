package com.tencent.qqlive.mediaplayer.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The download proxy's stored configs: the httpproxy_config JSON kept by setHttpProxyConfig (read
 * back by getHttpProxyConfig) and the local p2p switches (getConfig/setConfig). null until stored.
 */
public class ConfigStorage {
    private static final String PREFS = "TencentVideo_Android_ProxyConfig";
    private static final String KEY_HTTPPROXY = "httpproxy_config";
    private static final String KEY_LOCAL = "local_config";

    /**
     * Both keys share one preferences file, and MODE_PRIVATE limits it to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getHttpProxyConfig(Context context) {
        return prefs(context).getString(KEY_HTTPPROXY, null);
    }

    public static void setHttpProxyConfig(Context context, String config) {
        // commit() writes synchronously, so the value is on disk when this returns, at the cost of
        // blocking the calling thread.
        prefs(context).edit().putString(KEY_HTTPPROXY, config).commit();
    }

    /**
     * Returns null, not "", when nothing was stored.
     */
    public static String getConfig(Context context) {
        return prefs(context).getString(KEY_LOCAL, null);
    }

    public static void setConfig(Context context, String config) {
        prefs(context).edit().putString(KEY_LOCAL, config).commit();
    }
}
