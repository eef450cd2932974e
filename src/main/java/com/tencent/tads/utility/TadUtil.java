/*
 * Static helpers for the ad code, most delegating to the ads SDK's Utils, SystemUtil, AdSetting,
 * AdStore and ImageCache. It also holds shared state: CONTEXT, which PingHandler uses for
 * SharedPreferences, the screen size copied by initParams, and a main-looper Handler for posting
 * to the UI thread.
 */
package com.tencent.tads.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.ImageCache;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.TadPing;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * TAD广告的公共工具方法
 */
public final class TadUtil {
    private static final String TAG = "TadUtil";
    // 设备时间早于此时间(2016-01-01)视为时间不正确
    private static final long MIN_VALID_TIME = 1451606400000L;
    /**
     * Created when the class loads and bound to the main looper, so runnables posted from any
     * thread run on the UI thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Null until the host assigns it; while it is null, PingHandler neither saves nor replays
     * failed reports.
     */
    public static Context CONTEXT;
    public static int sWidth;
    public static int sHeight;

    /**
     * 读取屏幕参数, 同时初始化广告SDK的公共参数
     */
    public static void initParams(Context context) {
        Utils.initParams(context);
        // Copied once after Utils.initParams, so later changes in Utils are not seen here, and
        // both stay 0 until this runs.
        sWidth = Utils.sWidth;
        sHeight = Utils.sHeight;
    }

    public static String getTodayDate() {
        // Locale.US keeps the digits ASCII; the date follows the default time zone and is eight
        // digits, year then month then day.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static long getTodayTimestamp() {
        // Gives today's local midnight in epoch ms, using the default time zone and calendar.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static boolean isValidDate() {
        // The time must be strictly later than the constant, so a clock reset to the epoch gives
        // false.
        return System.currentTimeMillis() > MIN_VALID_TIME;
    }

    public static boolean isSame(String a, String b) {
        // Two nulls count as equal; null against any string is unequal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isSameIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNumeric(String str) {
        return Utils.isNumeric(str);
    }

    public static boolean isHttpUrl(String url) {
        return Utils.isHttpUrl(url);
    }

    public static boolean isHttp(String url) {
        return Utils.isHttpUrl(url);
    }

    public static String urlEncode(String str) {
        // Null encodes to an empty string; URLEncoder form-encodes, so a space becomes "+".
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            // On an encoding failure the raw string is returned unencoded.
            return str;
        }
    }

    public static String urlEncode(int value) {
        return String.valueOf(value);
    }

    /**
     * 在url后加上公共参数
     */
    public static String createUrl(String url) {
        // Builds the three common parameters; how they are joined to url is left to
        // InternetService.createUrl.
        Map<String, String> params = new HashMap<String, String>();
        params.put("pf", SystemUtil.getPf());
        params.put("chid", AdSetting.getChid());
        params.put("appversion", SystemUtil.getAppVersionCode());
        return InternetService.createUrl(url, params, false, null);
    }

    public static String getEncryptDataStr() {
        return Utils.getUserData(null);
    }

    public static String getEncryptDataStr(String reqId) {
        return Utils.getUserData(reqId);
    }

    public static String getUUID() {
        // A random UUID with its hyphens removed, giving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getQq() {
        return AdStore.getInstance().getUin();
    }

    public static String getApkName() {
        return SystemUtil.getApkName();
    }

    public static void runOnUiThread(Runnable runnable, long delay) {
        // Always posts, even with delay 0 from the UI thread, so the runnable runs after the
        // current message.
        UI_HANDLER.postDelayed(runnable, delay);
    }

    public static String toMd5(String str) {
        return Utils.toMd5(str);
    }

    public static String toMd5(File file) {
        return ImageCache.getFileMD5(file);
    }

    public static boolean isLanConnected() {
        return SystemUtil.isWifiConnected() || SystemUtil.isEthernetConnected();
    }

    public static boolean isFileExist(String path) {
        // Null or empty paths give false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static InputStream fetchUrl(String url) {
        return Utils.fetchUrl(url);
    }

    /**
     * "wifi", 移动网络为"wwan", 无网络为"unavailable"
     */
    public static String getNetStatus() {
        String status = SystemUtil.getNetStatus();
        // Any other value, null included, is reported as "wwan".
        if ("wifi".equals(status) || "unavailable".equals(status)) {
            return status;
        }
        return "wwan";
    }

    public static void unignoreableException(String msg, Throwable t) {
        SLog.e(TAG, msg, t);
        TadPing.pingException(t, msg);
    }
}
