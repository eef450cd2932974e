/*
 * Static getters that read device and app facts from Android system services, the package manager,
 * secure settings and Build. Most of them wrap the read in a catch of Throwable, so a null context
 * (NullPointerException), a missing permission (SecurityException) or an unknown package all end
 * in the fallback value instead of an exception. The getters keep no state and can be called in
 * any order.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device and app facts sent with requests and reports. Each getter gives "" (or 0) when the
 * context is null or the fact can't be read (no permission, no such service).
 */
public class DeviceInfoUtil {
    // the install channel of this build
    private static final int CHANNEL_ID = 0;

    /**
     * A null id and any exception both give "".
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return (null == imei) ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return (null == imsi) ? "" : imsi;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is taken through the application context; a null connection info
            // and a null MAC both fall back to "".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String mac = (null == info) ? null : info.getMacAddress();
            return (null == mac) ? "" : mac;
        } catch (Throwable e) {
            return "";
        }
    }

    public static int getMcc(Context context) {
        // Only a null context is checked here; this getter and getMnc have no catch.
        return (null == context) ? 0 : context.getResources().getConfiguration().mcc;
    }

    public static int getMnc(Context context) {
        return (null == context) ? 0 : context.getResources().getConfiguration().mnc;
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (null == info.versionName) ? "" : info.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Looks up the given packageName, not necessarily this app's own; an unknown package throws
     * NameNotFoundException and gives 0.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return (null == id) ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Needs no context: RELEASE is the version string, while getOsVersionInt gives the API level.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOsVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The context is ignored; the value is the compile-time constant.
     */
    public static int getChannelId(Context context) {
        return CHANNEL_ID;
    }

    /**
     * 0 no network, 1 wifi, 2 mobile, 3 any other kind (ethernet ...).
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The isConnected check makes a network that is still connecting count as no network.
            if (null == info || !info.isConnected()) {
                return 0;
            }
            if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                return 1;
            }
            return (ConnectivityManager.TYPE_MOBILE == info.getType()) ? 2 : 3;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Play capacity from the CPU count: 1 for a single core, 2 for two or three, 3 for four to
     * seven, 4 for eight or more.
     */
    public static int getDeviceLevel() {
        // Counts the processors the runtime reports: e.g. 6 gives 3, and 3 gives 2.
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 8) {
            return 4;
        } else if (cores >= 4) {
            return 3;
        } else if (cores >= 2) {
            return 2;
        }
        return 1;
    }
}
