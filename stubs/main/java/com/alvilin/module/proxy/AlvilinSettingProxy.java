package com.alvilin.module.proxy;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the host app's settings proxy (com.alvilin.module.proxy.AlvilinSettingProxy), through
 * which the plug-in starts the host's cloud play service. The stand-in has no cloud service: it takes
 * the request's context and answers with no play URL.
 */
public class AlvilinSettingProxy {
    private static final String TAG = "AlvilinSettingProxy";
    private static AlvilinSettingProxy sInstance;

    public static synchronized AlvilinSettingProxy getInstance() {
        if (sInstance == null) {
            sInstance = new AlvilinSettingProxy();
        }
        return sInstance;
    }

    /** params holds "context", the caller's Context. Returns the cloud play URL: none here. */
    public String getVideoPlayUrl(JSONObject params) {
        Object context = params.opt("context");
        Log.d(TAG, "getVideoPlayUrl, context: " + (context instanceof Context));
        return null;
    }
}
