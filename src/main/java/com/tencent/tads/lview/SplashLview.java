/*
 * Splash variant of the real-time lview request. It passes today's date to the parent constructor
 * and sends one slot sized to the screen. With no SplashAdLoader set, the response is stored as
 * splash preload data before the parent's dispatch runs. With a loader set, fillLoader runs from
 * the refresh listener installed in the constructor: it finds the order the lview picked in the
 * cached splash data, hands a copy of it, or the empty item, to the loader, and then marks the
 * loader as done.
 */
package com.tencent.tads.lview;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.AdSingleLoader;
import com.tencent.tads.manager.TadExecutor;
import com.tencent.tads.manager.TadHelper;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * 开屏的lview请求: 预加载(2)时结果存入TadManager并下载素材; 实时(3)时用lview选中的订单
 * 从缓存数据中填充开屏加载器
 */
public class SplashLview extends RealTimeLview {
    private static final int SPLASH_AD_TYPE = 2;

    private TadCacheSplash cacheData;
    private SplashAdLoader loader;

    public SplashLview(String requestId, int type) {
        super(requestId, TadUtil.getTodayDate(), SPLASH_AD_TYPE);
        this.reqType = TadExecutor.REQ_AD_TYPE_SPLASH;
        this.playRoundType = type;
        setRefreshListener(new TadHelper.AdRefreshListener() {
            @Override
            public void onAdResponse(AdSingleLoader adLoader) {
                fillLoader(adLoader);
            }
        });
    }

    public void setCacheData(TadCacheSplash cacheData) {
        this.cacheData = cacheData;
    }

    public void setLoader(SplashAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public JSONArray createSlotJsonArray() {
        JSONArray slots = new JSONArray();
        try {
            JSONObject slot = new JSONObject();
            // One slot with loid "0" and the screen width and height from TadUtil. A JSON error
            // makes the method return null instead of an array.
            slot.put("loid", String.valueOf(0));
            slot.put("posw", TadUtil.sWidth);
            slot.put("posh", TadUtil.sHeight);
            slots.put(slot);
        } catch (JSONException e) {
            return null;
        }
        return slots;
    }

    @Override
    protected TadItem getTadItem() {
        // Looks up this request's channel in the parsed channel map. Returns null when the channel
        // or its splash item is absent.
        ChannelAdItem item = channelMap.get(channel);
        return item == null ? null : item.getSplashAd();
    }

    @Override
    public void dispatchResponse() {
        // With no loader this is a preload, so the results are stored as splash data.
        // super.dispatchResponse runs in both cases.
        if (loader == null) {
            addSplashAds();
        }
        super.dispatchResponse();
    }

    /**
     * 实时请求结束: lview选中的订单在缓存中时交给开屏加载器
     */
    private void fillLoader(AdSingleLoader adLoader) {
        if (loader == null) {
            return;
        }
        // Prefers the oid of the order the lview returned and falls back to the empty item's oid.
        // When both are missing, oid is null and so is cached.
        String oid = adLoader.order != null ? adLoader.order.oid
                : adLoader.emptyItem != null ? adLoader.emptyItem.oid : null;
        // Gives null when there is no oid, no cache data or no order map, or when the oid is not
        // in the cache.
        TadOrder cached = oid == null || cacheData == null || cacheData.getOrderMap() == null ? null
                : cacheData.getOrderMap().get(oid);
        loader.channel = channel;
        // A cached order is applied only when the loader has no order yet, so an order set earlier
        // is kept. setLviewValues works on the new object, not on the cached one.
        if (cached != null && loader.getOrder() == null) {
            // the cached order with this lview's values, as the lview sets them on its own order
            TadOrder order = new TadOrder(cached);
            setLviewValues(order, getTadItem());
            // A subType of 1 or 2 is passed through, and any other value becomes 0.
            loader.setOrder(order, cached.subType == 1 || cached.subType == 2 ? cached.subType : 0);
        } else if (cached == null && adLoader.emptyItem != null) {
            loader.emptyItem = adLoader.emptyItem;
        }
        // Both flags are set on every path after the null-loader check, so a waiting loader is
        // released even when nothing was filled.
        loader.isLviewFinished = true;
        loader.isWaiting = false;
    }
}
