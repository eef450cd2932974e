/*
 * Stateless static helpers used across the player. They cover lenient number parsing with a
 * fallback default, lookup in "key=value;key=value" strings, a millisecond timestamp, percentage
 * sampling, a loopback-host check on URLs and ranking of definition names. Parse failures are
 * reported through MediaLog.warn rather than thrown.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.text.TextUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {
    /**
     * Null or empty input returns defValue without a warning. "abc" logs a warning and returns
     * defValue, while "12" returns 12. The long and double variants below follow the same pattern.
     */
    public static int parseIntOrDefault(String intStr, int defValue) {
        try {
            if (!TextUtils.isEmpty(intStr)) {
                defValue = Integer.parseInt(intStr);
            }
        } catch (NumberFormatException nfe) {
            MediaLog.warn("Utils", nfe);
        }
        return defValue;
    }

    public static long parseLongOrDefault(String longStr, long defValue) {
        try {
            if (!TextUtils.isEmpty(longStr)) {
                defValue = Long.parseLong(longStr);
            }
        } catch (NumberFormatException nfe) {
            MediaLog.warn("Utils", nfe);
        }
        return defValue;
    }

    public static double parseDoubleOrDefault(String doubleStr, double defValue) {
        try {
            if (!TextUtils.isEmpty(doubleStr)) {
                defValue = Double.parseDouble(doubleStr);
            }
        } catch (NumberFormatException nfe) {
            MediaLog.warn("Utils", nfe);
        }
        return defValue;
    }

    /**
     * All spaces are removed first, keys match ignoring case, and the first match wins. For
     * example, "rate = 5; mode=hd" with "MODE" returns "hd". Items that do not split into exactly
     * two parts are skipped, such as "a=b=c" or "a=" (split drops the trailing empty part).
     */
    public static String getParamValue(String params, String desiredItem) {
        if (TextUtils.isEmpty(params))
            return null;
        params = params.replace(" ", "");
        if (TextUtils.isEmpty(params))
            return null;

        String[] items = params.split(";");
        String[] keyValue;

        for (int i = 0; i < items.length; i++) {
            keyValue = items[i].split("=");
            if (2 == keyValue.length) {
                if (keyValue[0].equalsIgnoreCase(desiredItem)) {
                    return keyValue[1];
                }
            }
        }

        return null;
    }

    public static String currentTimestamp() {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        return formatter.format(new Date());
    }

    private static String dotPattern = "\\.";
    private static String emptyString = "";
    private static int defaultIndex = -1;

    /**
     * sample is a percentage. For 30, randomNum falls in 0..99 and 30 of those 100 values pass. 0
     * always fails, 100 always passes, and values outside 0..100 log a warning and return false.
     */
    public static boolean isAllowBySample(int sample) {
        boolean allowed = false;

        if (0 <= sample && 100 >= sample) {
            if (0 == sample) {
                allowed = false;
            } else if (100 == sample) {
                allowed = true;
            } else {
                int randomNum = (int) (Math.random() * 100);
                MediaLog.print("Utils.java",
                        0, 40, "Utils", "[isAllowBySample] " + "randomNum = " + randomNum);
                if (randomNum < sample) {
                    allowed = true;
                }
            }
        } else {
            MediaLog.print("Utils.java",
                    0, 20, "Utils", "[isAllowBySample] " + "the sample is illegal" + ", +" +
                    "sample = " + sample);
        }
        return allowed;
    }

    /**
     * Turns ";(" into two spaces and drops every ")", e.g. "720P;(HD)" becomes "720P  HD". Null or
     * empty text gives "".
     */
    public static String stripLabel(String text) {
        String label = "";
        if (!TextUtils.isEmpty(text)) {
            label = text.replace(";(", "  ");
            label = label.replace(")", "");
        }
        return label;
    }

    public static boolean isLocalhost(String url) {
        boolean isLocal = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                String host = new URL(url).getHost();
                if (!TextUtils.isEmpty(host)) {
                    if (host.contains("127.0")) {
                        isLocal = true;
                    }
                }
            } catch (Throwable e) {
                isLocal = false;
            }
        }
        return isLocal;
    }

    // Ranks a definition name; null ranks lowest, unknown names highest
    public static int qualityRank(String fmt) {
       // Matching is case-sensitive, so "HD" ranks 5 like any unknown name.
       if (fmt == null) return -1;
       return fmt.equals("sd") ? 0 : fmt.equals("hd") ? 1 : fmt.equals("shd") ? 2 : fmt.equals("fhd") ? 3 : fmt.equals("uhd") ? 4 : 5;
    }
    /**
     * Compares ranks, e.g. ("hd","sd") gives 1 >= 0, so true. An unknown fmta ranks 5 and passes
     * against every name, while a null fmta passes only against null.
     */
    public static boolean isQualityAtLeast(String fmta, String fmtb) {
        return qualityRank(fmta) >= qualityRank(fmtb);
    }
}
