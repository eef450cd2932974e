/*
 * A lazily created singleton that remembers, for each vid, when updateLastPlayedInfo was last
 * called and the ticker list given with it. isPlayedWithin compares that time with the current
 * clock. All access is synchronized.
 */
package com.tencent.ads.view;

import com.tencent.ads.data.AdTickerInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 记录各vid最近一次播放贴片广告的时间和时间点信息
 */
public class AdPlayController {
    private static AdPlayController instance;
    private final HashMap<String, Long> playedTimes = new HashMap<String, Long>();
    private final HashMap<String, ArrayList<AdTickerInfo>> tickers = new HashMap<String, ArrayList<AdTickerInfo>>();

    private AdPlayController() {
    }

    public static synchronized AdPlayController getInstance() {
        if (instance == null) {
            instance = new AdPlayController();
        }
        return instance;
    }

    public synchronized void updateLastPlayedInfo(String vid, ArrayList<AdTickerInfo> tickerInfoList) {
        playedTimes.put(vid, System.currentTimeMillis());
        // The list reference itself is stored and replaces any earlier one.
        tickers.put(vid, tickerInfoList);
    }

    /**
     * vid的贴片广告是否在seconds秒内播放过
     */
    public synchronized boolean isPlayedWithin(String vid, int seconds) {
        Long time = playedTimes.get(vid);
        // Example: an update 90 s ago gives true for seconds 120 and false for 60; a vid never
        // updated gives false. The 1000L keeps the product in long arithmetic.
        return time != null && System.currentTimeMillis() - time < seconds * 1000L;
    }
}
