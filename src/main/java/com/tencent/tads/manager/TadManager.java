/*
 * Keeps the ad SDK's in-memory splash and channel ad state and hands matching orders to loaders.
 * start reads splash data from the disk cache, then fetches config, channel cache and fresh ads on
 * a background thread. stop writes the channel data back. Loaders ask getCacheSplashAd,
 * getSplashAd, getStreamAd or getFocusAd for orders. These pick from per-channel order-id arrays
 * by a rotating play round, skip orders over their show limit, and otherwise record an empty item
 * or a fill code. A change of calendar day, seen through the shared today field, clears channel
 * data and gates request throttling.
 */
package com.tencent.tads.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ads.service.AdCookie;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.tads.base.AppSwitchObserver;
import com.tencent.tads.cache.TadCache;
import com.tencent.tads.cache.TadStat;
import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.data.TadCacheChannel;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.data.TadPlayRound;
import com.tencent.tads.fodder.TadH5Manager;
import com.tencent.tads.fodder.TadImageManager;
import com.tencent.tads.fodder.TadVideoManager;
import com.tencent.tads.http.TadHttpService;
import com.tencent.tads.lview.RealTimeLview;
import com.tencent.tads.lview.SplashLview;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.Dp3FillItem;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadImpressionUtil;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Only static members and a private constructor, so every caller shares one set of maps, rounds
 * and preferences.
 */
public class TadManager {

    private static final String TAG = "AdManager";
    private static final String SP_KEY_CACHE_DATE = "cache_date";
    private static final String SP_KEY_SPLASH_ROUND = "splash_round";
    private static final String SP_NAME = "AD_MANAGER";

    /**
     * Taken from TadUtil.CONTEXT on start; used for preferences, receiver registration and the
     * patch ping.
     */
    private static Context mContext;
    /**
     * Date string from TadUtil.getTodayDate, set on start and on a detected day change; it also
     * serves as the splash lookup key in getSplashAd.
     */
    private static String today;

    /**
     * Splash ad items keyed by the string getCacheSplashAd passes as the loader channel, or by
     * today in getSplashAd; each item holds an array of order ids.
     */
    private static Hashtable<String, TadItem> splashIndexMap = new Hashtable<String, TadItem>();
    private static Hashtable<String, ChannelAdItem> channelIndexMap = new Hashtable<String, ChannelAdItem>();
    /**
     * Channel orders keyed by order id, shared by stream and focus lookups.
     */
    private static Hashtable<String, TadOrder> channelOrders = new Hashtable<String, TadOrder>();
    /**
     * Splash orders keyed by order id; addSplashAd replaces the whole set.
     */
    private static Hashtable<String, TadOrder> splashOrders = new Hashtable<String, TadOrder>();
    /**
     * Splash rotation counter, kept in 0..9999 and persisted to preferences on each advance.
     */
    private static int splashRound;

    /**
     * Set only at the end of a start that did not throw, and cleared by stop; both methods are
     * synchronized on the class.
     */
    private static boolean isRunning = false;
    /**
     * Per-channel focus rotation counters; replaced by the cached copy when the day's channel
     * cache is read.
     */
    private static TadPlayRound channelPlayRound = new TadPlayRound();
    private static SharedPreferences sSp;

    /**
     * Last request time in milliseconds per channel or per "splash", read by shouldRequest to
     * throttle fetches.
     */
    private static Hashtable<String, Long> requestMap = new Hashtable<String, Long>();

    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Not instantiable; all access goes through static methods.
     */
    private TadManager() {

    }

    /**
     * Loads the persisted splash round and the cached splash items and orders into the in-memory
     * maps, merging over what is already there.
     */
    private static void readSplashCache() {
        SLog.d(TAG, "readSplashCache start Read");
        // With no stored round the counter starts at a random value in 0..9999, so devices do not
        // all begin rotation on the same order.
        splashRound = sSp.getInt(SP_KEY_SPLASH_ROUND, (int) (Math.random() * 10000));
        TadCacheSplash adData;
        // Locked on TadCache.class, like getSplashAd and cacheSplashAd, so a read never sees a
        // half-written splash cache.
        synchronized (TadCache.class) {
            adData = TadCache.readSplashCache();
            SLog.d(TAG, "readSplashCache end read: " + adData);
        }
        {
            if (adData != null) {
                HashMap<String, TadItem> splash = adData.getSplashAdMap();
                if (!TadUtil.isEmpty(splash)) {
                    // Hashtable throws NullPointerException on a null key, so any null key is
                    // dropped before putAll.
                    splash.remove(null);
                    synchronized (splashIndexMap) {
                        splashIndexMap.putAll(splash);
                    }
                }
                HashMap<String, TadOrder> orders = adData.getOrderMap();
                if (!TadUtil.isEmpty(orders)) {
                    orders.remove(null);
                    synchronized (splashOrders) {
                        splashOrders.putAll(orders);
                    }
                }
            }
        }
    }

    /**
     * Restores channel orders, channel items and focus rounds, but only if the cache was written
     * on the current day.
     */
    private static void readChannelCache() {
        String date = sSp.getString(SP_KEY_CACHE_DATE, null);
        SLog.d("channelCache:" + date + "-" + today);
        // cacheChannelAd stores today's date under SP_KEY_CACHE_DATE, so a cache from an earlier
        // day is ignored and channel data starts empty.
        if (TadUtil.isSame(date, today)) {
            SLog.d(TAG, "readChannelCache start Read");
            TadCacheChannel adData = TadCache.readChannelCache();
            SLog.d(TAG, "readChannelCache end read: " + adData);
            if (adData != null) {
                HashMap<String, TadOrder> orders = adData.getOrderMap();
                if (!TadUtil.isEmpty(orders)) {
                    orders.remove(null);
                    synchronized (channelOrders) {
                        channelOrders.putAll(orders);
                    }
                }

                HashMap<String, ChannelAdItem> channels = adData.getChannelMap();
                if (!TadUtil.isEmpty(channels)) {
                    // Null key removed for the same Hashtable reason as in readSplashCache.
                    channels.remove(null);
                    synchronized (channelIndexMap) {
                        channelIndexMap.putAll(channels);
                    }
                }

                TadPlayRound round = adData.getPlayRound();
                if (round != null) {
                    // A cached round object replaces the default one, so rotation carries on from
                    // where it was saved.
                    channelPlayRound = round;
                }
            }
        }
    }

    /**
     * Compares against the stored day so callers can detect midnight passing while the app runs.
     */
    private static boolean isToday() {
        return TadUtil.getTodayDate().equals(today);
    }

    /**
     * Drops only channel items and moves today forward; orders, splash data and request times
     * stay.
     */
    private static void clearAdDataForDayChanged() {
        channelIndexMap.clear();
        today = TadUtil.getTodayDate();
    }

    public synchronized static boolean isRunning() {
        return isRunning;
    }

    /**
     * Does nothing while already running, and swallows any Throwable after logging it; if it
     * throws, isRunning stays false and a later call repeats the setup.
     */
    public synchronized static void start(boolean isLaunch) {
        try {
            if (!isRunning) {
                SLog.d(TAG, "start");

                mContext = TadUtil.CONTEXT;
                TadUtil.initParams(mContext);
                SLog.d(TAG, "start initParams");

                // Fixes the day before any cache read, because readChannelCache compares the
                // stored cache date with it.
                today = TadUtil.getTodayDate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Cookie setup is skipped below API level 9.
                    AdCookie.getInstance().initCookie();
                }
                SLog.d(TAG, "start initCookie");

                // Shared preferences, the splash cache, the app switch listener and the background
                // fetch are only set up on a real launch. A foreground switch with isLaunch false
                // relies on them from earlier; the network receiver, which stop unregisters, is
                // registered on every start.
                if (isLaunch) {
                    // Must be set before readSplashCache, addPlayRound and cacheChannelAd, which
                    // all dereference sSp.
                    sSp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

                    readSplashCache();
                    SLog.d(TAG, "start readSplashCache");

                    AppSwitchObserver.register(mFrontBackgroundSwitchListener);

                    // Network-bound work runs off the calling thread so start returns quickly;
                    // this order matters because shouldUseAdSdk and the splash settings are read
                    // only after the config update.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            SLog.d(TAG, "start Config");
                            // Refreshes AdConfig first, so the feature checks below use current
                            // settings.
                            AdConfig.getInstance().update(false);
                            SLog.d(TAG, "start update");

                            // Reads the channel cache only after the config update, on this
                            // background thread.
                            readChannelCache();

                            SLog.d(TAG, "start readChannelCache");

                            if (AdConfig.getInstance().shouldUseAdSdk()) {
                                if (AdSetting.getApp() != AdSetting.APP.TV) {
                                    // Passes a new mutable list because updateStreamAd removes
                                    // throttled channels from the list it is given.
                                    updateStreamAd(new ArrayList<String>(Arrays.asList("stock_msg_top")));
                                }
                                SLog.d(TAG, "start updateStreamAd");
                                if (AdConfig.getInstance().useAdvertSplash()) {
                                    // Schedules a splash preload delayed by the configured splash
                                    // wait plus 1000; for a wait of 3000 the preload runs at 4000.
                                    preloadSplashAd(AdConfig.getInstance().getSplashWait() + 1000);
                                }
                            }
                        }
                    };
                    t.start();
                }
                // A failed receiver registration is ignored so the rest of start still runs; stop
                // unregisters the same receiver.
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(CONNECTIVITY_CHANGE_ACTION);
                    mContext.registerReceiver(mAppStatusReceiver, filter);
                } catch (Throwable t) {
                }
                SLog.d(TAG, "start registerReceiver");
                TadPing.start();
                SLog.d(TAG, "start TadPing.start");
                // Reports the patch id and injection state through TadPing, which has just been
                // started.
                doPatchPing();

                TadImpressionUtil.start();
                SLog.d(TAG, "start TadImpressionUtil.start");
                SLog.d(TAG, "Start FINISH");
                // Set only after every step above finished without throwing.
                isRunning = true;
            }
        } catch (Throwable t) {
            SLog.d(TAG, "start failed: " + Log.getStackTraceString(t));
        }
    }

    /**
     * Sends one ping with the current patch id and whether the patch is injected.
     */
    private static void doPatchPing() {
        String patchId = AdPatchManager.getInstance(mContext).getPatchId();
        boolean isInjected = AdPatchManager.isInjected();
        TadPing.pingPatch(patchId, isInjected);
    }

    /**
     * Refreshes the cached network status on each connectivity broadcast; other actions are
     * ignored.
     */
    private static BroadcastReceiver mAppStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CONNECTIVITY_CHANGE_ACTION.equals(action)){
                SLog.d(TAG, "network connection change");
                SystemUtil.updateNetworkStatus();
            }
        }
    };

    /**
     * Ties SDK state to app visibility: going to the foreground calls start(false) and going to
     * the background calls stop(false), so maps survive and only receivers, pings and caches are
     * cycled.
     */
    private static AppSwitchObserver.IFrontBackgroundSwitchListener mFrontBackgroundSwitchListener = new AppSwitchObserver.IFrontBackgroundSwitchListener() {

        @Override
        public void onSwitchFront(Context context) {
            SLog.d(TAG, "enter forground");
            start(false);
        }

        @Override
        public void onSwitchBackground(Context context) {
            SLog.d(TAG, "enter background");
            stop(false);
        }
    };

    /**
     * Posts a preload request to the UI thread after the given delay, using a fresh UUID as load
     * id.
     */
    public static void preloadSplashAd(long wait) {
        TadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SplashLview lview = new SplashLview(TadUtil.getUUID(), RealTimeLview.PLAY_ROUND_SDK_PRE_LOAD);
                lview.sendRequest();
            }
        }, wait);
    }

    /**
     * Sends a real-time splash request seeded with copies of the current splash orders and items,
     * so the request does not share the live Hashtables; it does nothing unless the SDK and advert
     * splash are both enabled and a loader is given.
     */
    public static void getRealTimeSplashAd(SplashAdLoader splashAd) {
        SLog.d(TAG, "getRealTimeSplashAd");
        if (AdConfig.getInstance().shouldUseAdSdk() && AdConfig.getInstance().useAdvertSplash() && (splashAd != null)) {
            SplashLview lview = new SplashLview(splashAd.loadId, RealTimeLview.PLAY_ROUND_LVIEW_PRE_LOAD);
            TadCacheSplash adData = new TadCacheSplash();
            adData.setOrderMap(new HashMap<String, TadOrder>(splashOrders));
            adData.setSplashAdMap(new HashMap<String, TadItem>(splashIndexMap));
            lview.setCacheData(adData);
            SLog.d(TAG, "getRealTimeSplashAd:" + splashAd.toString() + "--" + adData.toString());
            lview.setLoader(splashAd);
            lview.sendRequest();
        } else {
            SLog.d(TAG, "getRealTimeSplashAd not use ad sdk");
        }
    }

    /**
     * Fills the loader from cached splash data without a network call: on success it sets the
     * order, on a missing order it attaches an empty item, and when a check fails it adds a fill
     * item with a code.
     */
    public static void getCacheSplashAd(SplashAdLoader splashAd) {
        SLog.d(TAG, "getCacheSplashAd");
        if (splashAd != null) {
            if (AdConfig.getInstance().shouldUseAdSdk() && AdConfig.getInstance().useAdvertSplash()) {
                // If the device date is not valid, no lookup happens and fill code 913 is added
                // instead.
                if (TadUtil.isValidDate()) {
                    TadEmptyItem emptyItem = new TadEmptyItem();

                    // The loader's channel string is the splash map key here.
                    TadItem adItem = splashIndexMap.get(splashAd.channel);
                    TadOrder adOrder = getNextOrder(0, adItem, splashAd, emptyItem);
                    if (adOrder == null) {
                        // getNextOrder fills emptyItem only when the chosen id has no cached
                        // order; an empty oid means the failure was recorded as a fill code
                        // instead.
                        if (!TextUtils.isEmpty(emptyItem.oid)) {
                            splashAd.emptyItem = emptyItem;
                        }
                    } else {
                        getSplashOrder(splashAd, adOrder);
                    }
                } else {
                    SLog.d(TAG, "no splash ad due to incorrect date");
                    Dp3FillItem dp3 = new Dp3FillItem(0, splashAd.channel, "", "", "",
                            "",
                            913);
                    splashAd.addDp3Item(dp3);
                }
            } else {
                SLog.d(TAG, "getCacheSplashAd not use ad sdk");
                Dp3FillItem dp3 = new Dp3FillItem(0, splashAd.channel, "", "", "",
                        "",
                        907);
                splashAd.addDp3Item(dp3);
            }
        }
    }

    /**
     * Records the request time before asking the executor, so calls within the splash interval are
     * dropped even while a request is in flight.
     */
    private static void updateSplashAd() {
        if (shouldRequest("splash", AdConfig.getInstance().getSplashInterval())) {
            updateReqTag("splash");
            TadExecutor.requestSplashAd();
        }
    }

    /**
     * Requests stream ads for the channels whose interval has passed and removes the other
     * channels from the caller's list, so the caller's list is changed.
     */
    public static void updateStreamAd(ArrayList<String> channelList) {
        if (!isToday()) {
            clearAdDataForDayChanged();
        }
        if (AdConfig.getInstance().shouldUseAdSdk()) {
            if (channelList != null && !channelList.isEmpty()) {
                // Iterator.remove is used so entries can be dropped while iterating without a
                // ConcurrentModificationException.
                for (Iterator<String> it = channelList.iterator(); it.hasNext();) {
                    String channel = it.next();
                    if (shouldRequest(channel, AdConfig.getInstance().getChannelInterval())) {
                        updateReqTag(channel);
                    } else {
                        it.remove();
                    }
                }

                if (!channelList.isEmpty()) {
                    TadExecutor.requestStreamAd(channelList);
                }
            } else {
                SLog.d(TAG, "channelList is null or empty");
            }
        } else {
            SLog.d(TAG, "no ad due to not use ad sdk");
        }
    }

    /**
     * Not throttled: it always stamps the request time and asks for the channel's ads with the
     * given callback.
     */
    private static void updateChannelAd(String channel, Runnable callback) {
        updateReqTag(channel);
        TadExecutor.requestChannelAd(channel, callback);
    }

    /**
     * Clearing a channel's entry makes the next shouldRequest for it return true.
     */
    public static void removeReqTag(String channel) {
        requestMap.remove(channel);
    }

    public static void updateReqTag(String channel) {
        requestMap.put(channel, System.currentTimeMillis());
    }

    /**
     * Returns true when the channel was never requested, when the clock has moved back, or when
     * more than interval seconds have passed; for interval 600 a request made 300000 ms ago
     * returns false, and one made 600001 ms ago returns true.
     */
    public static boolean shouldRequest(String channel, long interval) {
        // Also acts as the day-change check for every throttled request.
        if (!isToday()) {
            clearAdDataForDayChanged();
        }

        boolean result = true;
        if (!requestMap.containsKey(channel)) {
            result = true;
        } else {
            long curTime = System.currentTimeMillis();
            long lastReqTime = requestMap.get(channel);
            long duration = curTime - lastReqTime;
            // interval is in seconds and duration in milliseconds, hence the factor 1000; a
            // negative duration means the system clock went backwards.
            if (duration < 0 || duration > interval * 1000) {
                result = true;
            } else {
                result = false;
            }

        }

        return result;
    }

    /**
     * Merges new channel items into existing ones through ChannelAdItem.merge instead of replacing
     * them; null items are skipped.
     */
    public static void addChannelAd(HashMap<String, ChannelAdItem> aItem) {
        if (!TadUtil.isEmpty(aItem)) {
            for (String channel : aItem.keySet()) {
                ChannelAdItem cAd = aItem.get(channel);
                if (cAd != null) {
                    ChannelAdItem old = channelIndexMap.get(channel);
                    if (old == null) {
                        channelIndexMap.put(channel, cAd);
                    } else {
                        old.merge(cAd);
                    }
                }
            }
        }
    }

    /**
     * Replaces the splash items and orders wholesale, but only for a non-empty argument; an empty
     * or null map leaves the current contents in place. Orders are re-keyed by their own oid, and
     * their show counts are reset before everything is written to the disk cache.
     */
    public static void addSplashAd(HashMap<String, TadItem> map, HashMap<String, TadOrder> orders) {
        if (!TadUtil.isEmpty(map)) {
            synchronized (splashIndexMap) {
                splashIndexMap.clear();
                splashIndexMap.putAll(map);
            }
        }
        if (!TadUtil.isEmpty(orders)) {
            synchronized (splashOrders) {
                splashOrders.clear();
                for (TadOrder order : orders.values()) {
                    if (order != null && !TextUtils.isEmpty(order.oid)) {
                        splashOrders.put(order.oid, order);
                        TadStat.getInstance().resetAdShowTimes(order.oid);
                    }
                }
            }
        }
        cacheSplashAd();
    }

    /**
     * Adds channel orders without clearing older ones, keyed by oid, and resets each added order's
     * show count; entries with a null order or empty oid are skipped.
     */
    public static void addOrder(HashMap<String, TadOrder> map) {
        if (map != null && map.size() != 0) {
            for (TadOrder order : map.values()) {
                if (order != null && !TextUtils.isEmpty(order.oid)) {
                    channelOrders.put(order.oid, order);
                    TadStat.getInstance().resetAdShowTimes(order.oid);
                }
            }
        }
    }

    /**
     * Looks in splash orders first, so if an id appears in both maps the splash order wins.
     */
    public static TadOrder getOrderByOid(String oid) {
        TadOrder order = null;
        synchronized (splashOrders) {
            if (splashOrders != null) {
                order = splashOrders.get(oid);
            }
        }
        if (order == null && channelOrders != null) {
            order = channelOrders.get(oid);
        }
        return order;
    }

    /**
     * Only type 0 (splash) and type 4 (focus) advance a round; other types are ignored.
     */
    public static void addPlayRound(int adType, String channel) {
        switch (adType) {
            case 0:
                // Wraps at 10000, so 9999 becomes 0; the value is then committed to preferences at
                // once, so rotation survives a restart.
                splashRound++;
                if (splashRound >= 10000) {
                    splashRound -= 10000;
                }
                sSp.edit().putInt(SP_KEY_SPLASH_ROUND, splashRound).commit();
                break;
            case 4:
                channelPlayRound.addChannelFocusRound(channel);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 for any ad type other than 0 or 4.
     */
    public static int getPlayRound(int adType, String channel) {
        int round = 0;
        switch (adType) {
            case 0:
                round = splashRound;
                break;
            case 4:
                round = channelPlayRound.getChannelFocusRound(channel);
                break;
            default:
                break;
        }
        return round;
    }

    /**
     * Picks the splash order for today, advances and persists the splash round on every call,
     * pings any empty result and reports the fill items; any Throwable makes it return null.
     */
    public static SplashAdLoader getSplashAd() {
        SplashAdLoader splashAd = null;
        try {
            if (AdConfig.getInstance().shouldUseAdSdk() && AdConfig.getInstance().useAdvertSplash()) {
                splashAd = new SplashAdLoader();
                // Splash items here are looked up by the current date string, not by a channel
                // name.
                TadItem adItem = splashIndexMap.get(today);
                SLog.d("getSplashAd: " + adItem);
                TadEmptyItem emptyItem = new TadEmptyItem();
                splashAd.channel = today;
                TadOrder adOrder = getNextOrder(0, adItem, splashAd, emptyItem);

                // The round is advanced even when no order is found, and the stored splash cache
                // is rewritten with the new round under the TadCache.class lock used by
                // readSplashCache.
                synchronized (TadCache.class) {
                    TadCacheSplash adData = TadCache.readSplashCache();
                    addPlayRound(0, today);
                    if (adData != null) {
                        adData.setPlayRound(splashRound);
                        TadCache.cacheSplashAd(adData);
                    }
                }

                if (adOrder != null) {
                    getSplashOrder(splashAd, adOrder);
                } else {
                    if (!TextUtils.isEmpty(emptyItem.oid)) {
                        // The empty item is pinged twice, once with true and once with false.
                        TadPing.pingEmpty(emptyItem, true);
                        TadPing.pingEmpty(emptyItem, false);
                    }
                }
                splashAd.reportDp3();
            } else {
                SLog.d(TAG, "getSplashAd not use ad sdk");
            }
        } catch (Throwable t) {
            SLog.d(TAG, Log.getStackTraceString(t));
            splashAd = null;
        }
        return splashAd;
    }

    /**
     * Sets the order on the loader only if at least one of its resources is present on disk. Video
     * (subType 1) and H5 (subType 2) orders try their own resource first and fall back to the
     * image; when that check fails, it records a fill code.
     */
    private static void getSplashOrder(SplashAdLoader splashAd, TadOrder order) {
        boolean isImage = true;
        int splashType = 0;
        boolean hasDownloadResource = false;
        // For example, a subType 1 order on a device that cannot play video records 950, keeps
        // splashType 0 and is then judged by its image alone.
        if (order.subType == 1) {
            if (!TadVideoManager.get().canPlayVideo()) {
                TadPing.recordDp3FillItem(order, 950);
            } else if (!TadVideoManager.get().validateFile(order.playVid)) {
                TadPing.recordDp3FillItem(order, 951);
            } else {
                splashType = 1;
                hasDownloadResource = true;
            }
        }

        if (order.subType == 2) {
            if (!TadH5Manager.get().canPlayH5()) {
                TadPing.recordDp3FillItem(order, 960);
            } else if (!TadH5Manager.get().validateFile(TadUtil.toMd5(order.resourceUrl1))) {
                TadPing.recordDp3FillItem(order, 961);
            } else {
                splashType = 2;
                hasDownloadResource = true;
            }
        }

        // Once a video or H5 resource is accepted, a missing image no longer records 904, because
        // the order is not shown as an image.
        if (splashType != 0) {
            isImage = false;
        }

        if (!TadImageManager.get().validateFile(order.resourceUrl0)) {
            if (isImage) {
                TadPing.recordDp3FillItem(order, 904);
            }
        } else {
            hasDownloadResource = true;
        }
        // splashType 0 with a valid image still sets the order, as an image splash.
        if (hasDownloadResource) {
            splashAd.setOrder(order, splashType);
        }
    }

    /**
     * Builds stream orders for the loader's channel from the item's order and sequence arrays.
     * Each id with a cached order under its show limit becomes a copy tagged with position data,
     * an id with no cached order becomes an empty item, and a missing item or empty array becomes
     * a fill code.
     */
    public static void getStreamAd(ChannelAdLoader ad) {
        if (!AdConfig.getInstance().shouldUseAdSdk()) {
            SLog.d(TAG, "no ad due to not use ad sdk");
            return;
        }

        if (ad == null) {
            return;
        }

        // With no channel item nothing is recorded at all, unlike the missing stream item case
        // below, which adds code 900.
        ChannelAdItem item = channelIndexMap.get(ad.channel);
        if (item == null) {
            return;
        }
        TadItem adItem = item.getStreamAd();

        String[] array;
        if (adItem == null) {
            Dp3FillItem dp3Fill = new Dp3FillItem(IAdUtil.LOID_NEWS_FLOW, ad.channel, "", "", ad.loadId, "",
                    900);
            ad.addDp3Item(dp3Fill);
        } else {
            array = adItem.getOrderArray();
            if (!adItem.isValidStream() || array == null || array.length == 0) {
                Dp3FillItem dp3Fill = new Dp3FillItem(IAdUtil.LOID_NEWS_FLOW, ad.channel, "", "", ad.loadId, "",
                        901);
                ad.addDp3Item(dp3Fill);
            } else {
                // The sequence array is read by the same position as the order array.
                int[] seqArr = adItem.getSeqArray();

                int index = 0;
                // index counts only the orders and empty items handed to the loader, starting at
                // 1; for ids [a, b, c] with b over its limit, a gets index 1 and c gets index 2.
                for (int i = 0; i < array.length; i++) {
                    String oid = array[i];
                    int seq = seqArr[i];
                    TadOrder order = channelOrders.get(oid);
                    if (order != null) {
                        // A copy is made so the per-request fields set below do not change the
                        // shared cached order.
                        TadOrder streamOrder = new TadOrder(order);
                        streamOrder.seq = seq;
                        streamOrder.reqId = adItem.getReqId();
                        streamOrder.loadId = ad.loadId;
                        streamOrder.channel = ad.channel;
                        streamOrder.loid = IAdUtil.LOID_NEWS_FLOW;
                        streamOrder.loc = adItem.getLoc();


                        // An order over its limit keeps its raw array position as index and is
                        // only reported with code 903.
                        if (hasOrderReachLimit(streamOrder)) {
                            streamOrder.index = i;
                            TadPing.recordDp3FillItem(streamOrder, 903);

                        } else {
                            index++;
                            streamOrder.index = index;
                            streamOrder.serverData = adItem.getServerData(i);
                            ad.addOrder(streamOrder);
                            SLog.d(TAG,
                                    "addStreamOrder channel:" + ad.channel + " seq:" + seq + " oid:" + oid);
                        }

                    } else {
                        // Blank ids are skipped without taking an index.
                        if (!TextUtils.isEmpty(oid)) {
                            index++;
                            TadEmptyItem emptyItem = new TadEmptyItem();
                            emptyItem.oid = oid;
                            emptyItem.channel = ad.channel;
                            emptyItem.loid = IAdUtil.LOID_NEWS_FLOW;
                            emptyItem.loadId = ad.loadId;
                            emptyItem.loc = adItem.getLoc();
                            emptyItem.index = index;
                            emptyItem.seq = seq;
                            emptyItem.serverData = adItem.getServerData(i);
                            emptyItem.requestId = adItem.getReqId();
                            ad.addEmpty(emptyItem);
                            SLog.d(TAG,
                                    "addStreamOrder channel:" + ad.channel + " seq:" + seq + " oid:" + oid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Optionally triggers an unthrottled refresh for the channel, then adds the current rotation's
     * focus order, or an empty item, to the loader from cached data.
     */
    public static void getFocusAd(ChannelAdLoader channelAd, Runnable refreshRunnable) {
        if (channelAd != null) {
            if (refreshRunnable != null) {
                updateChannelAd(channelAd.channel, refreshRunnable);
            }

            String channel = channelAd.channel;
            SLog.d(TAG, "getFocusAd channel: " + channel);
            ChannelAdItem channelAdItem = channelIndexMap.get(channel);
            TadItem adItem = null;
            if (channelAdItem != null) {
                adItem = channelAdItem.getFocusAd();
            }

            TadEmptyItem emptyItem = new TadEmptyItem();
            TadOrder adOrder = getNextOrder(4, adItem, channelAd, emptyItem);

            if (adOrder != null) {
                channelAd.addOrder(adOrder);
            } else {
                if (!TextUtils.isEmpty(emptyItem.oid)) {
                    channelAd.addEmpty(emptyItem);
                }
            }
        }
    }

    /**
     * Walks the order array from the current play round. It returns a copy of the first order
     * under its show limit, fills emptyItem and returns null at the first id with no cached order,
     * or adds code 903 when every tried order is over its limit. For a missing item or an empty
     * array it adds code 900.
     */
    private static TadOrder getNextOrder(int adType, TadItem adItem, TadLoader loadItem, TadEmptyItem emptyItem) {
        TadOrder order = null;
        if (loadItem == null) {
            return order;
        }

        String channel = loadItem.channel;
        if (adItem == null) {
            Dp3FillItem dp3Fill = new Dp3FillItem(adType, channel, "", "", loadItem.loadId, "",
                    900);
            loadItem.addDp3Item(dp3Fill);

            return order;
        }

        String[] orderArray = adItem.getOrderArray();

        if (orderArray == null || orderArray.length == 0) {
            Dp3FillItem dp3Fill = new Dp3FillItem(adType, channel, "", "", loadItem.loadId, adItem.getReqId(),
                    900);
            loadItem.addDp3Item(dp3Fill);
            return order;
        }

        boolean isSplash = adType == 0;
        int len = orderArray.length;
        // At most len attempts; each skipped over-limit order advances the stored round, so the
        // next attempt reads a new position.
        for (int i = 0; i < len; i++) {
            // Re-read each pass because addPlayRound below changes it.
            int curRound = getPlayRound(adType, channel);
            int adRound;
            String oid;
            TadOrder cachedOrder;
            if (isSplash) {
                // Splash uses the round directly: round 7 over 3 ids picks position 1.
                adRound = curRound % len;
                oid = orderArray[adRound];

                synchronized (splashOrders) {
                    cachedOrder = splashOrders.get(oid);
                }
            } else {
                // Focus ads use the round plus one: round 7 over 3 ids picks position 2, so the
                // slot after the current round is shown.
                adRound = (curRound + 1) % len;
                oid = orderArray[adRound];
                cachedOrder = channelOrders.get(oid);
            }

            SLog.d(TAG, "ChannelAdRound channel: " + channel + " adType: " + adType + " adRound: "
                    + adRound);
            // A missing order stops the search at once instead of trying the next id, and the id
            // is recorded as an empty result.
            if (cachedOrder == null) {
                emptyItem.seq = 1;
                emptyItem.index = 1;
                emptyItem.oid = oid;
                emptyItem.channel = channel;
                emptyItem.loid = adType;
                emptyItem.loc = adItem.getLoc();
                emptyItem.loadId = loadItem.loadId;
                emptyItem.serverData = adItem.getServerData(adRound);
                emptyItem.requestId = adItem.getReqId();
                SLog.d(TAG, "getNextOrder channel:" + channel + " adType:" + adType +
                        " oid:" + oid);
                return null;
            } else if (hasOrderReachLimit(cachedOrder)) {
                addPlayRound(adType, channel);
                continue;
            } else {
                // Copied so the per-request fields do not change the cached order.
                order = new TadOrder(cachedOrder);
                order.seq = 1;
                order.index = 1;
                order.oid = oid;
                order.channel = channel;
                order.loid = adType;
                order.loadId = loadItem.loadId;
                order.loc = adItem.getLoc();
                order.reqId = adItem.getReqId();
                order.serverData = adItem.getServerData(adRound);
                SLog.d(TAG, "getNextOrder channel:" + channel + " adType:" + adType +
                        " oid:" + oid);
                return order;
            }
        }
        // Reached only when every position tried was over its limit.
        Dp3FillItem dp3Fill = new Dp3FillItem(adType, channel, "", "", loadItem.loadId,
                adItem.getReqId(), 903);
        loadItem.addDp3Item(dp3Fill);
        return order;
    }

    /**
     * Snapshots channel orders and items under their locks, drops orders created before today,
     * stamps today's date in preferences, and writes the result with the focus rounds to the disk
     * cache.
     */
    private static void cacheChannelAd() {
        SLog.d(TAG, "cacheChannelAd");

        HashMap<String, TadOrder> orders = new HashMap<String, TadOrder>();
        synchronized (channelOrders) {
            orders.putAll(channelOrders);
        }

        removeExpiredOrder(orders);
        TadCacheChannel adData = new TadCacheChannel();
        {
            // This date is what readChannelCache compares with, so the cache written here is read
            // back only on the same day.
            sSp.edit().putString(SP_KEY_CACHE_DATE, TadUtil.getTodayDate()).commit();
            HashMap<String, ChannelAdItem> channels = new HashMap<String, ChannelAdItem>();
            synchronized (channelIndexMap) {
                channels.putAll(channelIndexMap);
            }

            adData.setChannelMap(channels);
            adData.setOrderMap(orders);
            adData.setPlayRound(channelPlayRound);
        }
        SLog.d(TAG, "cacheAd: " + adData);
        TadCache.cacheChannelAd(adData);
    }

    /**
     * Snapshots splash items and orders under their locks, keeps only orders some item still
     * references, and writes them with the splash round under the TadCache.class lock.
     */
    private static void cacheSplashAd() {
        SLog.d(TAG, "cacheSplashAd start");
        HashMap<String, TadItem> splash = new HashMap<String, TadItem>();
        HashMap<String, TadOrder> orders = new HashMap<String, TadOrder>();
        synchronized (splashOrders) {
            orders.putAll(splashOrders);
        }
        synchronized (splashIndexMap) {
            splash.putAll(splashIndexMap);
        }
        removeExpiredSplashOrder(orders, splash);
        synchronized (TadCache.class) {
            TadCacheSplash adData = new TadCacheSplash();
            {
                adData.setSplashAdMap(splash);
                adData.setOrderMap(orders);
                adData.setPlayRound(splashRound);
            }

            TadCache.cacheSplashAd(adData);
            SLog.d(TAG, "cacheSplashAd: " + adData);
        }
    }

    /**
     * Removes null orders and orders whose createTime is before the start of today, changing the
     * given map in place.
     */
    private static void removeExpiredOrder(HashMap<String, TadOrder> orderMap) {
        Iterator<Map.Entry<String, TadOrder>> iter = orderMap.entrySet().iterator();
        long todayTimestamp = TadUtil.getTodayTimestamp();
        while (iter.hasNext()) {
            Map.Entry<String, TadOrder> entry = iter.next();
            TadOrder adOrder = entry.getValue();
            if (adOrder == null) {
                iter.remove();
            } else {
                if (adOrder.createTime < todayTimestamp) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Keeps only the orders whose id appears in some splash item's order array, replacing the
     * given map's contents in place; ids absent from the map and blank ids are ignored.
     */
    public static void removeExpiredSplashOrder(HashMap<String, TadOrder> orderMap, HashMap<String, TadItem> splash) {
        HashMap<String, TadOrder> orders = new HashMap<String, TadOrder>();
        for (TadItem item : splash.values()) {
            if (item != null) {
                String[] orderArray = item.getOrderArray();
                if (!TadUtil.isEmpty(orderArray)) {
                    for (String oid : orderArray) {
                        if (!TextUtils.isEmpty(oid) && orderMap.containsKey(oid)) {
                            orders.put(oid, orderMap.get(oid));
                        }
                    }
                }
            }
        }
        orderMap.clear();
        orderMap.putAll(orders);
    }

    /**
     * An order with a pvLimit of zero or less never reaches a limit; otherwise TadStat decides,
     * using the limit less any pvFcs.
     */
    public static boolean hasOrderReachLimit(TadOrder order) {
        if (order != null) {
            if (order.pvLimit <= 0) {
                return false;
            }
            String oid = order.oid;
            int pvLimit = order.pvLimit;
            // For pvLimit 10 and pvFcs 3 the check runs with a limit of 7 and passes 3 along as
            // well.
            if (order.pvFcs > 0) {
                pvLimit -= order.pvFcs;
            }
            if (TadStat.getInstance().hasReachLimit4GP(oid, pvLimit, order.pvFcs)) {
                SLog.d(TAG, "oid: " + oid + " hasReachLimit " + TadStat.getInstance().getAdShowTimes(oid));
                return true;
            }
            return false;
        }
        // a missing order counts as having reached its limit
        return true;
    }

    /**
     * Saves channel data and shuts down impressions, HTTP, pings and the receiver, but only while
     * running. With isExit it also drops the app switch listener and clears the maps; a background
     * stop keeps them for the next start(false).
     */
    public synchronized static void stop(boolean isExit) {
        try {
            SLog.d(TAG, "stop");
            if (isRunning) {
                TadImpressionUtil.stop();
                // Runs before the HTTP service stops, while sSp and the channel maps are still
                // populated.
                cacheChannelAd();

                TadHttpService.getInstance().stop();

                TadPing.stop();

                try {
                    // Unregistering a receiver that was never registered throws; that is caught
                    // and ignored.
                    if (mContext != null) {
                        mContext.unregisterReceiver(mAppStatusReceiver);
                    }
                } catch (Throwable t) {

                }
                if (isExit) {
                    AppSwitchObserver.unregister(mFrontBackgroundSwitchListener);
                    clear();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    AdCookie.getInstance().saveCookie();
                }
                // Reset last, so a throw anywhere above leaves isRunning true and a later stop
                // retries.
                isRunning = false;
            }
        } catch (Throwable t) {
            SLog.d(TAG, "stop failed: " + Log.getStackTraceString(t));
        }
    }

    /**
     * Empties the splash items, request times, channel items and channel orders, leaving
     * splashOrders, the play rounds and the stored preferences as they are.
     */
    public static void clear() {
        splashIndexMap.clear();
        requestMap.clear();
        channelIndexMap.clear();
        channelOrders.clear();
    }

}
