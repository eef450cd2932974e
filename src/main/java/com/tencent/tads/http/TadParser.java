/*
 * Turns an ad server's JSON reply into per-channel slot items and a map of orders keyed by oid,
 * then stores both on a TadHttpResponse. parseAdJson checks that "ret" is 0 and walks the "index"
 * array. For each channel it uses parseAdItem to build the splash slot, or the focus, stream and
 * pic slots. parserOrderMap then reads the "order" array through parseOrder, which copies known
 * keys into TadOrder fields and hands nested values to helpers: report URL lists, click report
 * lists, share info, the creative click map, WebP resources and advertiser info. Any exception in
 * parseAdJson makes it return false with nothing stored, while a failure inside parseOrder drops
 * only that one order.
 */
package com.tencent.tads.http;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.tads.data.AdShareInfo;
import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadExecutor;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 广告请求结果数据解析器 */
public class TadParser {

    /**
     * 解析json，生成AdItem
     *
     * @param jsonStr json字符串
     * @param response 解析后的广告数据结构
     * @return 是否解析成功
     */
    public static boolean parseAdJson(String jsonStr, TadHttpResponse response) {

        // 判空
        if (TextUtils.isEmpty(jsonStr) || response == null) {
            // Nothing is written to the response on this path, or on any other false return.
            return false;
        }

        // 创建HashMap
        HashMap<String, ChannelAdItem> channelAdMap = new HashMap<String, ChannelAdItem>();

        // Both maps are filled locally and handed to the response only after every step succeeds,
        // so a failed parse never leaves a half-filled response.
        HashMap<String, TadOrder> orderMap = new HashMap<String, TadOrder>();

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            // 解析json成功
            int ret = jsonObject.getInt("ret");
            // A non-zero ret returns false with nothing stored. A missing or non-integer ret makes
            // getInt throw, and the catch below also returns false.
            if (ret == 0) {
                String index = jsonObject.getString("index");
                // The index value is read as a string and parsed again as an array. Text that is
                // not a JSON array throws and fails the whole parse.
                JSONArray indexArray = new JSONArray(index);

                // The response's request id is copied onto every slot item, so each item can be
                // traced back to this request.
                String reqId = response.reqId;
                // A splash request fills only the splash slot. Any other type fills the focus,
                // stream and pic slots instead.
                boolean isSplashAd = (response.reqType == TadExecutor.REQ_AD_TYPE_SPLASH);

                int len = indexArray.length();
                JSONObject indexJsonObj;
                String channel;
                ChannelAdItem channelAdItem;
                TadItem adItem;
                for (int i = 0; i < len; i++) {

                    indexJsonObj = indexArray.getJSONObject(i);
                    // Every index entry must have a "channel". If one is missing, getString throws
                    // and the whole reply is rejected.
                    channel = indexJsonObj.getString("channel");
                    channelAdItem = new ChannelAdItem();
                    channelAdItem.setChannel(channel);

                    if (isSplashAd) {           // 开屏广告

                        // A slot key that is absent, or not an object, gives null, so the channel
                        // item simply has no ad in that slot.
                        adItem = parseAdItem("splash", indexJsonObj, reqId);
                        channelAdItem.setSplashAd(adItem);

                    } else {                    // 频道广告

                        // 焦点图广告
                        adItem = parseAdItem("focus", indexJsonObj, reqId);
                        channelAdItem.setFocusAd(adItem);

                        // 信息流广告
                        adItem = parseAdItem("stream", indexJsonObj, reqId);
                        channelAdItem.setStreamAd(adItem);

                        // 图文暂停页
                        adItem = parseAdItem("pic", indexJsonObj, reqId);
                        channelAdItem.setPicAd(adItem);

                    }

                    // If two entries share a channel name, the later one replaces the earlier in
                    // the map.
                    channelAdMap.put(channel, channelAdItem);
                }

                // 解析广告订单
                parserOrderMap(orderMap, jsonObject, isSplashAd);

                // 设置
                response.setOrderMap(orderMap);
                response.setChannelMap(channelAdMap);

                // An empty index array still counts as success, and the response gets empty maps.
                return true;
            }

        } catch (Exception ex) {

        }
        // Reached when ret is non-zero or when anything above threw.
        return false;
    }

    /**
     * 解析json, 生成AdItem
     *
     * @param adType 广告类型
     * @param json json字符串
     * @return AdItem
     */
    private static TadItem parseAdItem(String adType, JSONObject json, String reqId) {

        // Stays null and is returned as-is when the slot is missing, so callers must handle a null
        // item.
        TadItem item = null;

        // 判空
        if (TextUtils.isEmpty(adType) || json == null || !json.has(adType)) {
            return item;
        }

        // optJSONObject gives null when the slot value is not an object. For example, "focus": ""
        // yields no item.
        JSONObject jObj = json.optJSONObject(adType);
        if (jObj == null) {
            return item;
        }

        // optString gives "" for missing keys, so TadItem receives empty strings rather than
        // nulls.
        String oids = jObj.optString("rot");
        String seqs = jObj.optString("seq");
        String datas = jObj.optString("server_data");

        item = new TadItem(oids, seqs, datas);

        String loc = jObj.optString("loc");
        item.setLoc(loc);
        item.setReqId(reqId);

        return item;
    }

    /** 解析广告数据对象，生成OrderMap */
    private static void parserOrderMap(HashMap<String, TadOrder> orderMap, JSONObject jsonObject,
                                       boolean isSplash) throws JSONException {

        if (orderMap == null || jsonObject == null) {
            return;
        }

        // A reply without "order" leaves the map empty but is still a successful parse.
        if (!jsonObject.has("order")) {
            return;
        }

        JSONArray orderArray = jsonObject.optJSONArray("order");

        JSONObject orderJsonObj = null;
        TadOrder adOrder = null;
        int len = orderArray.length();
        for (int i = 0; i < len; i++) {

            orderJsonObj = orderArray.getJSONObject(i);
            if (orderJsonObj == null) {
                continue;
            }

            // 解析成单个广告项
            adOrder = parseOrder(orderJsonObj, isSplash);
            if (adOrder == null) {
                continue;
            }

            // Orders without an oid are left out. If two orders share an oid, the later one wins.
            String oid = adOrder.oid;
            if (oid != null) {
                orderMap.put(oid, adOrder);
            }
        }
    }

    /**
     * 解析单个广告项Order
     * @param orderJsonObj 广告数据json对象
     * @param isSplash 是否是开屏广告
     * @return TadOrder
     */
    private static TadOrder parseOrder(JSONObject orderJsonObj, boolean isSplash) {
        if (orderJsonObj == null) {
            return null;
        }
        TadOrder adOrder = new TadOrder();
        String cid =  null;
        if(isSplash){
            // Splash orders start with a fixed default icon text. A non-empty "icon" value later
            // in the loop replaces it.
            adOrder.icon = "\u8df3\u8fc7\u5e7f\u544a";
        }
        try {
            Iterator<String> iterator = orderJsonObj.keys();
            String key = null;
            Object obj = null;

            // cid需先于creative_click_map解析
            if (orderJsonObj.has("cid")) {
                // Reading cid before the loop makes it available whatever position
                // creative_click_map takes in key iteration. A non-empty cid is required there.
                cid = orderJsonObj.getString("cid");
                adOrder.cid = cid;
            }
            
            // Keys not matched below are ignored, including "cid", which was already handled
            // above.
            while (iterator.hasNext()) {
                key = iterator.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                obj = orderJsonObj.get(key);
                if (obj == null) {
                    continue;
                }
                if (key.equals("oid")) {
                    adOrder.oid = String.valueOf(obj);
                } else if (key.equals("soid")) {
                    adOrder.soid = String.valueOf(obj);
                } else if (key.equals("loc")) {
                    adOrder.loc = String.valueOf(obj);
                } else if (key.equals("timelife")) {
                    // Numeric fields are assigned only when TadUtil.isNumeric accepts the text, so
                    // a rejected value leaves the TadOrder default in place. The same pattern
                    // repeats below. If parseInt still throws, the catch at the end drops the
                    // whole order.
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.timelife = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("ping_data")) {
                    adOrder.pingData = String.valueOf(obj);
                } else if (key.equals("click_data")) {
                    adOrder.clickData = String.valueOf(obj);
                } else if (key.equals("seq")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.seq = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("beginDate")) {
                    adOrder.beginDate = String.valueOf(obj);
                } else if (key.equals("endDate")) {
                    adOrder.endDate = String.valueOf(obj);
                } else if (key.equals("monitorUrl")) {
                    adOrder.monitorUrl = String.valueOf(obj);
                } else if (key.equals("resource_url0")) {
                    adOrder.resourceUrl0 = String.valueOf(obj);
                } else if (key.equals("banner_url")) {
                    adOrder.bannerUrl = String.valueOf(obj);
                } else if (key.equals("resource_h5") || key.equals("resource_url1")) {
                    // Both keys write the same field, so whichever comes later in key iteration
                    // wins.
                    adOrder.resourceUrl1 = String.valueOf(obj);
                } else if (key.equals("url")) {
                    adOrder.url = String.valueOf(obj);
                } else if (key.equals("sub_type")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.subType = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("imagew")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.fodderWidth = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("imageh")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.fodderHeight = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("url_type")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.openUrlType = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("text")) {
                    adOrder.text = String.valueOf(obj);
                } else if (key.equals("title")) {
                    adOrder.title = String.valueOf(obj);
                } else if (key.equals("navTitle")) {
                    adOrder.navTitle = String.valueOf(obj);
                } else if (key.equals("abstract")) {
                    adOrder.abstractStr = String.valueOf(obj);
                } else if (key.equals("thumbnails")) {
                    adOrder.thumbnails = String.valueOf(obj);
                } else if (key.equals("icon")) {
                    // An empty icon is skipped, so the splash default set above survives.
                    if (!TextUtils.isEmpty(String.valueOf(obj)))
                        adOrder.icon = String.valueOf(obj);
                } else if (key.equals("volume")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        int volume = Integer.parseInt(String.valueOf(obj));
                        // Only values from 0 to 100 are kept. For example, 80 is stored and 150
                        // leaves the default.
                        if (volume >= 0 && volume <= 100) {
                            adOrder.volume = volume;
                        }
                    }
                } else if (key.equals("video")) {
                    adOrder.playVid = String.valueOf(obj);
                } else if (key.equals("video_timelife")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.videoTimeLife = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("h5_timelife")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.h5TimeLife = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("banner_timelife")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))){
                        adOrder.bannerTimeLife = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("pvLimit")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.pvLimit = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("pvFcs")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.pvFcs = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("pv_type")) {
                    if (TadUtil.isNumeric(String.valueOf(obj))) {
                        adOrder.pvType = Integer.parseInt(String.valueOf(obj));
                    }
                } else if (key.equals("reportUrlOther")) {
                    // Non-array values for this and the next two report keys are ignored.
                    if (obj instanceof JSONArray) {
                        adOrder.mmaExpApiList = parseMMAUrl((JSONArray) obj);
                    }
                } else if (key.equals("reportUrlSdk")) {
                    if (obj instanceof JSONArray) {
                        adOrder.mmaExpSdkList = parseMMAUrl((JSONArray) obj);
                    }
                } else if (key.equals("clickReportUrlOther")) {
                    if (obj instanceof JSONArray) {
                        parseMMAClickItem((JSONArray) obj, adOrder);
                    }
                }
                else if (key.equals("share_landing_page")) {
                    if (obj instanceof JSONObject) {
                        parseAdShareInfo(adOrder, (JSONObject) obj);
                    }
                } else if(key.equals("creative_click_map")){
                     // The click map is only looked up when the order carries a non-empty cid.
                     if(!TextUtils.isEmpty(cid)){
                         parseCreateClickmap(adOrder,cid,obj);
                     }
                } else if (key.equals("webp")) {
                    if (obj instanceof JSONArray) {
                        useWebpFodder((JSONArray) obj, adOrder);
                    }
                } else if (key.equals("advertiser")) {
                    if (obj instanceof JSONObject) {
                        parseAdvertiserInfo(adOrder, (JSONObject) obj);
                    }
                }
            }

        } catch (Throwable e) {
            // Any error discards the whole order and returns null, and parserOrderMap then skips
            // it.
            adOrder = null;
            SLog.e("parseOrder: " + e);
        }
        return adOrder;
    }

    private static ArrayList<String> parseMMAUrl(JSONArray jsonArray) {
        // Returns null for a missing or empty array. Otherwise it returns the URLs that
        // TadUtil.isHttpUrl accepts. If an element throws midway, the list keeps what was
        // collected up to that point.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        ArrayList<String> reportList = new ArrayList<String>();
        try {
            int len = jsonArray.length();
            String url = null;
            JSONObject jsonObject = null;
            for (int i = 0; i < len; i += 1) {
                jsonObject = jsonArray.getJSONObject(i);
                url = jsonObject.optString("url");
                if (TadUtil.isHttpUrl(url)) {
                    reportList.add(url);
                }
            }
        } catch (JSONException e) {
        }
        return reportList;
    }

    private static void parseMMAClickItem(JSONArray jsonArray, TadOrder order) {
        if (jsonArray == null || order == null || jsonArray.length() == 0) {
            return;
        }
        ArrayList<String> reportAPIList = new ArrayList<String>();
        ArrayList<String> reportSDKList = new ArrayList<String>();
        try {
            int len = jsonArray.length();
            String url = null;
            JSONObject jsonObject = null;
            int reportType = 0;
            for (int i = 0; i < len; i += 1) {
                jsonObject = jsonArray.getJSONObject(i);
                // A missing "url" or "reporttype" throws and ends the loop. The lists collected so
                // far are still assigned below.
                url = jsonObject.getString("url");
                reportType = jsonObject.getInt("reporttype");
                if (TadUtil.isHttpUrl(url)) {
                    // Reporttype 1 goes to the API list, and any other number goes to the SDK
                    // list.
                    if (reportType == 1) {
                        reportAPIList.add(url);
                    } else {
                        reportSDKList.add(url);
                    }
                }
            }
        } catch (JSONException e) {

        }
        // Both lists are assigned even when empty, replacing whatever the order held before.
        order.mmaClkApiList = reportAPIList;
        order.mmaClkSdkList = reportSDKList;
    }
    
    private static void parseCreateClickmap(TadOrder adOrder,String cid, Object obj) {
        if(obj == null || !(obj instanceof JSONObject)) return;
        JSONObject clickMap = (JSONObject)obj;
        // The map is keyed by cid, and only this order's creative entry is read.
        if(clickMap == null || !clickMap.has(cid)) return;
        try {
            JSONObject item = clickMap.getJSONObject(cid);
            int type = -1;
            // Without open_type, type stays -1, openSchemeType is untouched, and no vid is set.
            if(item.has("open_type")){
                type = item.getInt("open_type");
                adOrder.openSchemeType = type;
            }
            // For type 2, params holds the vid itself.
            if(type == 2){
                String params = item.getString("params");
                adOrder.videoVid = params;
            }else if(type == 1 && item.has("params")){
                String params = item.getString("params");
                if(params != null){
                    // For type 1, the value of vid= is cut out of params. For example,
                    // "a=1&vid=abc&b=2" gives start 4 and end 11, so substring(8, 11) is "abc".
                    // With no later "&", the value runs to the end of the string.
                    int start = params.indexOf("vid=");
                    if(start >= 0){
                        int end = params.indexOf("&",start);
                        if(end < 0) end = params.length();
                        adOrder.videoVid = params.substring(start + 4,end);
                    }
                }
                
            }
        } catch (Throwable e) {
        }
    }

    private static void parseAdvertiserInfo(TadOrder adOrder, JSONObject jsonObj) {
        if (jsonObj != null) {
            String name = jsonObj.optString("name");
            String logo = jsonObj.optString("logo");

            // An empty name or logo leaves the order's earlier value in place.
            if (!TextUtils.isEmpty(name)) {
                adOrder.advertiserName = name;
            }

            if (!TextUtils.isEmpty(logo)) {
                adOrder.advertiserLogo = logo;
            }
        }

        SLog.v("TadParser", "parseAdvertiserInfo: name: " + adOrder.advertiserName
                + " logo: " + adOrder.advertiserLogo);
    }

    private static void parseAdShareInfo(TadOrder adOrder, JSONObject shareObject) {
        if (shareObject != null) {

            // Share info is only taken when is_custom is exactly "Y".
            if (!"Y".equals(shareObject.optString("is_custom"))) {
                return;
            }

            String shareLogo = shareObject.optString("logo");
            String shareTitle = shareObject.optString("title");
            String shareSubtitle = shareObject.optString("abstract");
            String shareUrl = shareObject.optString("url");

            // All four of logo, title, abstract and url must be non-empty. Otherwise shareInfo is
            // left unset.
            boolean shareResourceValid = true;
            shareResourceValid &= !TextUtils.isEmpty(shareLogo);
            shareResourceValid &= !TextUtils.isEmpty(shareTitle);
            shareResourceValid &= !TextUtils.isEmpty(shareSubtitle);
            shareResourceValid &= !TextUtils.isEmpty(shareUrl);

            if (shareResourceValid) {
                adOrder.shareInfo = new AdShareInfo(shareLogo, shareTitle, shareSubtitle, shareUrl);
            }
        }
    }

    /** 支持Webp格式时使用Webp格式素材 */
    private static void useWebpFodder(JSONArray jArray, TadOrder adOrder) {

        // WebP is used only when the SDK level is at least ICE_CREAM_SANDWICH and AdConfig enables
        // it.
        boolean isSupportWebP = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        if (isSupportWebP && AdConfig.getInstance().isUseWebp()) {
            SLog.d("useWebpFodder");
            String resourceUrl0 = adOrder.resourceUrl0;
            // The query string is cut off before the suffix check. For example, "img/a.jpg?v=2"
            // becomes "img/a.jpg", which matches name "a.jpg" when the entry's url also contains
            // "a.jpg".
            if (resourceUrl0 != null && resourceUrl0.contains("?")) {
                resourceUrl0 = resourceUrl0.substring(0, resourceUrl0.indexOf("?"));
            }
            int len = jArray.length();
            String name, url;
            JSONObject jsonObj;
            for (int i = 0; i < len; i++) {
                try {
                    jsonObj = jArray.getJSONObject(i);
                    name = jsonObj.getString("name");
                    url = jsonObj.getString("url");
                    // Each later match overwrites resourceUrl0, but comparisons keep using the
                    // stripped original rather than the replacement.
                    if (resourceUrl0 != null && resourceUrl0.endsWith(name) && url != null
                            && url.contains(name)) {
                        SLog.d("useWebpFodder replace:" + url);
                        adOrder.resourceUrl0 = url;
                    } else {
                        SLog.i("useWebpFodder Not replace:" + name + "," + url + ","
                                + resourceUrl0);
                    }
                } catch (JSONException e) {
                    // A malformed entry is logged and skipped, and the remaining entries are still
                    // checked.
                    SLog.e(e.getMessage());
                }
            }
        } else {
            SLog.d("NOT useWebpFodder");
        }
    }

}
