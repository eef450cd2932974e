/*
 * Handles the lview response for one request id. onReceived records network timing and passes the
 * JSON and this object to TadParser. It dispatches only when parsing succeeds and at least one
 * channel came back. Splash requests go to TadManager's splash store and start a material
 * download, while other types are merged into TadManager's order and channel data. Every
 * registered receiver is then posted to the UI thread. Failures and empty results release the
 * channel tags so those channels can be requested again.
 */
package com.tencent.tads.http;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadExecutor;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * lview应答的处理: 解析订单和频道索引, 开屏数据交给TadManager缓存并下载素材,
 * 频道数据并入TadManager后在主线程执行回调
 */
public class TadHttpResponse implements TadHttpListener {
    private static final String TAG = "TadHttpResponse";
    private static final String NET_SRC = "lv";

    protected String reqId;
    protected int reqType;
    /**
     * Can be replaced through its setter. The dispatch methods read these maps after parseAdJson
     * has been given this object.
     */
    protected HashMap<String, TadOrder> orderMap = new HashMap<String, TadOrder>();
    protected HashMap<String, ChannelAdItem> channelMap = new HashMap<String, ChannelAdItem>();
    /**
     * Channel tags added through addTag. They are released only on a failure or an empty result,
     * not after a successful dispatch.
     */
    private final ArrayList<String> tags = new ArrayList<String>();
    private final ArrayList<Runnable> receivers = new ArrayList<Runnable>();
    /**
     * Times the request under the "lv" key, from onStart until onReceived or onFailed.
     */
    private TadRequestListener netListener = new TadRequestListener(NET_SRC);

    public TadHttpResponse(String reqId, int reqType) {
        this.reqId = reqId;
        this.reqType = reqType;
    }

    public void setOrderMap(HashMap<String, TadOrder> orderMap) {
        this.orderMap = orderMap;
    }

    public void setChannelMap(HashMap<String, ChannelAdItem> channelMap) {
        this.channelMap = channelMap;
    }

    public void addTag(String channel) {
        tags.add(channel);
    }

    public void addReceiver(Runnable receiver) {
        if (receiver != null) {
            receivers.add(receiver);
        }
    }

    @Override
    public void onStart() {
        netListener.onStart();
    }

    @Override
    public void onReceived(String json) {
        netListener.onReceived();
        // Needs both a successful parse and a non-empty channel map. A reply that parses but has
        // no channels is handled as empty.
        if (TadParser.parseAdJson(json, this) && !TadUtil.isEmpty(channelMap)) {
            dispatchResponse();
        } else {
            onEmptyResponse();
        }
    }

    @Override
    public void onFailed() {
        netListener.onFailed();
        removeTags();
    }

    public void onEmptyResponse() {
        SLog.d(TAG, "empty response: " + reqId);
        removeTags();
    }

    /**
     * 请求失败的频道可以重新请求
     */
    private void removeTags() {
        for (String tag : tags) {
            TadManager.removeReqTag(tag);
        }
    }

    public void dispatchResponse() {
        if (reqType == TadExecutor.REQ_AD_TYPE_SPLASH) {
            addSplashAds();
        } else {
            TadManager.addOrder(orderMap);
            TadManager.addChannelAd(channelMap);
        }
        // Receivers run after the data is stored, so they see the new orders. Each one is posted
        // to the main thread with no delay, in the order it was added.
        for (Runnable receiver : receivers) {
            TadUtil.runOnUiThread(receiver, 0L);
        }
    }

    /**
     * 开屏结果存入TadManager并下载素材
     */
    protected void addSplashAds() {
        // Copies only the channel entries that carry a splash item, keeping their keys. Every
        // order is passed on whole and also sent for material loading.
        HashMap<String, TadItem> splash = new HashMap<String, TadItem>();
        for (Map.Entry<String, ChannelAdItem> e : channelMap.entrySet()) {
            if (e.getValue() != null && e.getValue().getSplashAd() != null) {
                splash.put(e.getKey(), e.getValue().getSplashAd());
            }
        }
        TadManager.addSplashAd(splash, orderMap);
        TadExecutor.loadSplashFodders(new ArrayList<TadOrder>(orderMap.values()));
    }
}
