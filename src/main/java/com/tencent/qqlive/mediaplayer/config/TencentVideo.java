package com.tencent.qqlive.mediaplayer.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's application context and the user/device identifiers reported with each request.
 */
public class TencentVideo {
    private static Context appContext = null;
    private static String staGuid = null;
    // seconds the native stat report may take
    private static final int STA_TIMEOUT = 10;

    public static void setApplicationContext(Context context) {
        // Only the application context is kept, so the static field never holds an Activity alive.
        // A null argument clears it.
        appContext = (null == context) ? null : context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * A 32-hex-digit id made once per install and kept in the SDK's preferences (in memory only
     * while there is no context).
     */
    public static synchronized String getStaGuid() {
        // Synchronized so that two first callers cannot create two different ids.
        if (null == staGuid) {
            SharedPreferences prefs = (null == appContext) ? null
                    : appContext.getSharedPreferences("TencentVideo_Android_Sta", Context.MODE_PRIVATE);
            // An id made while there is no context stays cached in memory. It is never written to
            // preferences, even after a context is set.
            staGuid = (null == prefs) ? null : prefs.getString("guid", null);
            if (null == staGuid) {
                // Removing the four hyphens turns the 36-character UUID text into 32 hex digits.
                staGuid = UUID.randomUUID().toString().replace("-", "");
                if (null != prefs) {
                    prefs.edit().putString("guid", staGuid).commit();
                }
            }
        }
        return staGuid;
    }

    public static int getStaTimeout() {
        return STA_TIMEOUT;
    }

    public static String getQQ() {
        return "";
    }

    public static String getWxOpenID() {
        return "";
    }

    public static String getExtraInfo() {
        return "";
    }

    public static String getPackageName() {
        // Returns "" rather than null before a context is set.
        return (null == appContext) ? "" : appContext.getPackageName();
    }
}
