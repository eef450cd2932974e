/*
 * Counts how many times each order's ad was shown today and keeps the counts in shared
 * preferences. Each key starts with the current date, so a new day starts from zero without any
 * cleanup.
 */
package com.tencent.tads.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.tads.utility.TadUtil;

/**
 * 各广告订单当天的展示次数, 用于pv上限判断
 */
public class TadStat {
    private static final String SP_NAME = "tads.cache.TadStat";
    private static TadStat instance;

    private TadStat() {
    }

    public static synchronized TadStat getInstance() {
        if (instance == null) {
            instance = new TadStat();
        }
        return instance;
    }

    private SharedPreferences sp() {
        return TadUtil.CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The key is today's date, an underscore, then the order id. Entries from earlier days stay in
     * the file but are no longer read.
     */
    private static String key(String oid) {
        return TadUtil.getTodayDate() + "_" + oid;
    }

    public synchronized int getAdShowTimes(String oid) {
        return sp().getInt(key(oid), 0);
    }

    public synchronized void increaseAdShowTimes(String oid) {
        // The read and the write happen inside one synchronized method on the single instance, so
        // two concurrent calls each add one.
        sp().edit().putInt(key(oid), getAdShowTimes(oid) + 1).commit();
    }

    public synchronized void resetAdShowTimes(String oid) {
        sp().edit().remove(key(oid)).commit();
    }

    /**
     * 展示次数达到pv上限, 或达到单用户频次上限(pvFcs大于0时)
     */
    public boolean hasReachLimit4GP(String oid, int pvLimit, int pvFcs) {
        int times = getAdShowTimes(oid);
        // Example: pvLimit 5, pvFcs 0 and times 3 give false. With pvFcs 3 the same count gives
        // true, because the second check applies only when pvFcs is positive.
        return times >= pvLimit || (pvFcs > 0 && times >= pvFcs);
    }
}
