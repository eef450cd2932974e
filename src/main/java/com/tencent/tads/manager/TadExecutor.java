/*
 * Builds ad-fetch requests and hands them to TadHttpService to send. Each public request method
 * builds a JSON body through createJsonParam and tags it with a fresh UUID request id. It posts
 * the body to the configured lview URL and attaches a TadHttpResponse keyed by that id and the
 * request type. Channel requests are batched: calls within a 500 ms window collect in two shared
 * static collections, and mergeChannelRequest later sends them as one request and clears them.
 * loadSplashFodders separately refreshes the image, video and H5 caches after a 5 second delay.
 */
package com.tencent.tads.manager;

import android.text.TextUtils;

import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.fodder.TadH5Manager;
import com.tencent.tads.fodder.TadImageManager;
import com.tencent.tads.fodder.TadVideoManager;
import com.tencent.tads.http.TadHttpRequest;
import com.tencent.tads.http.TadHttpResponse;
import com.tencent.tads.http.TadHttpService;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadParam;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TadExecutor {

    private static final String TAG = "AdExecutor";

    /**
     * These values pick the slot layout in createJsonParam and are passed to TadHttpResponse
     * together with the request id.
     */
    public static final int REQ_AD_TYPE_SPLASH = 1;
    public static final int REQ_AD_TYPE_STREAM = 2;
    public static final int REQ_AD_TYPE_CHANNEL = 3;
    public static final int REQ_AD_TYPE_REALTIME = 4;

    /**
     * Channels waiting for the next merged channel request, in arrival order and without
     * duplicates; mergeChannelRequest empties it after sending.
     */
    private static ArrayList<String> channelList = new ArrayList<String>();
    /**
     * Callback for each pending channel; mergeChannelRequest moves each entry onto the response
     * and removes it from here.
     */
    private static HashMap<String, Runnable> channelRequestMap = new HashMap<String, Runnable>();

    public static void requestSplashAd() {
        SLog.d(TAG, "requestSplashAd");

        TadHttpRequest req = new TadHttpRequest();
        String requestId = TadUtil.getUUID();
        // Splash requests carry no channels, so null is passed and createJsonParam fills the slot
        // with the screen size instead.
        JSONObject json = createJsonParam(REQ_AD_TYPE_SPLASH, null, requestId);

        req.setUrl(AdConfig.getInstance().getLviewUrl());
        req.setPostJson(json.toString());

        // The response is bound to the same request id that createJsonParam passed to
        // getEncryptDataStr for the body.
        TadHttpResponse response = new TadHttpResponse(requestId, REQ_AD_TYPE_SPLASH);
        req.setListener(response);
        TadHttpService.getInstance().addRequestTask(req);
    }

    public static void requestStreamAd(ArrayList<String> channelList) {
        SLog.d(TAG, "requestStreamAd");

        // Null or empty input sends nothing.
        if (channelList == null || channelList.isEmpty()) {
            SLog.d(TAG, "channelList is null or empty");
            return;
        }

        SLog.d(TAG, "requestStreamAd channelList: " + channelList);
        TadHttpRequest req = new TadHttpRequest();
        // Null entries become "-1" and duplicates are dropped, keeping first-seen order; for
        // example ["a", null, "a", null] becomes ["a", "-1"].
        ArrayList<String> channels = new ArrayList<String>();
        for (String item : channelList) {
            if (item == null) {
                item = "-1";
            }
            if (!channels.contains(item)) {
                channels.add(item);
            }
        }

        SLog.d(TAG, "channels: " + channels);

        if (channels == null || channels.isEmpty()) {
            return;
        }

        String requestId = TadUtil.getUUID();
        JSONObject json = createJsonParam(REQ_AD_TYPE_STREAM, channels, requestId);
        req.setUrl(AdConfig.getInstance().getLviewUrl());
        req.setPostJson(json.toString());

        TadHttpResponse response = new TadHttpResponse(requestId, REQ_AD_TYPE_STREAM);
        req.setListener(response);
        TadHttpService.getInstance().addRequestTask(req);
    }

    public static void requestChannelAd(String channel, Runnable callback) {
        SLog.d(TAG, "requestChannelAd channel: " + channel);
        // The first call into an empty queue schedules one flush 500 ms later on the UI thread;
        // later calls before that flush only join the queue, so they share the single request.
        if (channelList.size() == 0) {
            TadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mergeChannelRequest();
                }
            }, 500L);
        }

        // A channel already in the queue keeps its first callback, and the callback from a
        // repeated call is ignored until the queue is flushed.
        if (!channelList.contains(channel)) {
            channelList.add(channel);
            channelRequestMap.put(channel, callback);
        }
    }

    private static void mergeChannelRequest() {
        TadHttpRequest req = new TadHttpRequest();
        // Works on a copy of the queue, so the JSON body and the tagging loop see the same
        // channels.
        ArrayList<String> channels = new ArrayList<String>(channelList);
        SLog.d(TAG, "mergeChannelRequest channels: " + channels);
        String requestId = TadUtil.getUUID();
        JSONObject json = createJsonParam(REQ_AD_TYPE_CHANNEL, channels, requestId);
        req.setUrl(AdConfig.getInstance().getLviewUrl());
        req.setPostJson(json.toString());

        TadHttpResponse response = new TadHttpResponse(requestId, REQ_AD_TYPE_CHANNEL);
        req.setListener(response);
        // Each channel becomes a tag and its callback a receiver on the one response, in the same
        // order; removing the map entry keeps that callback out of any later batch.
        for (String channel : channels) {
            Runnable r = channelRequestMap.get(channel);
            response.addTag(channel);
            response.addReceiver(r);
            channelRequestMap.remove(channel);
        }
        TadHttpService.getInstance().addRequestTask(req);
        // Clearing empties the queue, so the next requestChannelAd call schedules a fresh flush.
        channelList.clear();
    }

    /**
     * 组装Json数据
     *
     * @param reqAdType 1-开屏 2-流中 3-频道 4-实时召回
     */
    private static JSONObject createJsonParam(int reqAdType, ArrayList<String> channelList, String reqId) {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject slotJson = new JSONObject();
            // reqType is sent as "adtype": splash uses 2 and stream and channel use 1; any other
            // type keeps the default 1 with an empty slot array.
            int reqType = 1;

            if (reqAdType == REQ_AD_TYPE_SPLASH) { // 开屏1
                reqType = 2;
                // The splash slot sends loid "0" together with the screen width and height from
                // TadUtil.
                slotJson.put("loid", String.valueOf(0));
                slotJson.put("posw", TadUtil.sWidth);
                slotJson.put("posh", TadUtil.sHeight);
                jsonArray.put(slotJson);
            } else if (reqAdType == REQ_AD_TYPE_STREAM) { // 流中2
                reqType = 1;
                slotJson.put("loid", String.valueOf(IAdUtil.LOID_NEWS_FLOW));
                // Channels are joined with commas, so ["a", "-1"] is sent as "a,-1".
                slotJson.put("channel", TextUtils.join(",", channelList));
                jsonArray.put(slotJson);
            } else if (reqAdType == REQ_AD_TYPE_CHANNEL) { // 频道
                reqType = 1;
                // The channel slot sends two loids joined by commas, LOID_NEWS_FLOW followed by 4,
                // in the order getLoidList adds them.
                ArrayList<Integer> loidList = getLoidList();
                slotJson.put("loid", TextUtils.join(",", loidList));
                slotJson.put("channel", TextUtils.join(",", channelList));
                jsonArray.put(slotJson);
            }
            JSONObject extJson = new JSONObject();
            JSONObject mobJson = new JSONObject();
            // mob.mobstr holds the result of getEncryptDataStr for this request id, which ties the
            // body to the id the response was created with.
            mobJson.put("mobstr", TadUtil.getEncryptDataStr(reqId));

            extJson.put("mob", mobJson);
            json.put("adtype", reqType);
            json.put("pf", "aphone");
            json.put("chid", AdSetting.getChidValue());
            json.put("appversion", TadParam.VERSION_DATE);
            json.put("slot", jsonArray);
            json.put("ext", extJson);
            String qq = TadUtil.getQq();
            // uin is sent only when a non-empty QQ value is available.
            if (qq != null && !"".equals(qq)) {
                json.put("uin", qq);
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned, so the request goes out
            // with whatever fields were set before the failure.
            SLog.e(e.getLocalizedMessage());
        }
        return json;
    }

    public static ArrayList<String> getChannelList() {
        return new ArrayList<String>();
    }

    private static ArrayList<Integer> getLoidList() {
        ArrayList<Integer> loidList = new ArrayList<Integer>();
        loidList.add(IAdUtil.LOID_NEWS_FLOW);
        loidList.add(4);
        return loidList;
    }

    /**
     * Refreshes the three resource caches and then, if orders are given, loads their image, video
     * and H5 resources, all on a new background thread. The thread is started from a UI-thread
     * task posted with a 5000 ms delay, so nothing happens for about five seconds after the call.
     * With a null or empty list only the cache updates run.
     */
    public static void loadSplashFodders(final ArrayList<TadOrder> orderList) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                TadImageManager.get().updateCache();
                TadVideoManager.get().updateCache();
                TadH5Manager.get().updateCache();

                if (!TadUtil.isEmpty(orderList)) {
                    SLog.d(TAG, "try to load:" + String.valueOf(orderList));
                    TadImageManager.get().loadResource(orderList);
                    TadVideoManager.get().loadResource(orderList);
                    TadH5Manager.get().loadResource(orderList);
                }
            }
        };

        TadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                t.start();
            }
        }, 5000L);
    }

}
