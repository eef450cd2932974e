/*
 * Saves ad play history in a private SharedPreferences file: the last play time for each oid,
 * today's play count and the overall last play time. AdService.preCheckAppConfig reads the count
 * and the last time. Every method goes through sp(), so Utils.CONTEXT must be set first.
 */
package com.tencent.ads.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ads.utility.Utils;
import com.tencent.tads.utility.TadUtil;

/**
 * 广告播放记录: 每个订单最后播放时间, 当天播放次数和最后一次播放时间, 保存在偏好设置中
 */
public class AppConfigController {
    private static final String SP_NAME = "ads.service.AppConfigController";
    private static final String KEY_OID = "oid_";
    private static final String KEY_AMOUNT = "amount_";
    private static final String KEY_LAST_TIME = "lastTime";
    private static AppConfigController instance;

    private AppConfigController() {
    }

    public static synchronized AppConfigController getInstance() {
        if (instance == null) {
            instance = new AppConfigController();
        }
        return instance;
    }

    private SharedPreferences sp() {
        return Utils.CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public long getAdPlayedTime(long oid) {
        // The key is "oid_" plus the oid, so oid 42 uses "oid_42"; a result of 0 means never
        // played.
        return sp().getLong(KEY_OID + oid, 0L);
    }

    public void setAdPlayedTime(long oid) {
        sp().edit().putLong(KEY_OID + oid, System.currentTimeMillis()).commit();
    }

    public void addAdPlayedAmount() {
        // The count key includes today's date, so each new day starts from 0 without any reset
        // step.
        String key = KEY_AMOUNT + TadUtil.getTodayDate();
        // commit writes synchronously before it returns.
        sp().edit().putInt(key, sp().getInt(key, 0) + 1).commit();
    }

    public int getAdPlayedAmount() {
        return sp().getInt(KEY_AMOUNT + TadUtil.getTodayDate(), 0);
    }

    public void setAdPlayedLastTime() {
        sp().edit().putLong(KEY_LAST_TIME, System.currentTimeMillis()).commit();
    }

    public long getAdPlayedLastTime() {
        return sp().getLong(KEY_LAST_TIME, 0L);
    }
}
