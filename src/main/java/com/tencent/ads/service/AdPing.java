/*
 * Builds the parameter maps for ad reporting and sends report events through PingService.
 * getPingMap and getLViewMap assemble the shared device, SDK, request and response parameters. The
 * exposure, step, click, monitor, exception and feedback methods each add their own fields, choose
 * the target URL and flags such as livep or data encryption, then pass a ReportEvent to
 * PingService.getInstance().doPing. Exposure during playback is driven by handlePing, which relies
 * on each ReportItem's pinged flag and report time so a URL fires only once. Reports through the
 * MMA SDK (Countly) happen only when both AdConfig and AppAdConfig enable MMA.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdParam;
import com.tencent.ads.data.ReportClickItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.mma.api.Countly;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPing {

    /**
     * Private constructor: every member is static and the class is not meant to be instantiated.
     */
    private AdPing() {

    }

    /**
     * 上报URL公共参数
     * @param response
     * @param lcount
     * @return
     */
    public static Map<String, String> getPingMap (AdResponse response, int lcount) {
        // Later puts overwrite earlier keys, so entries from the request's otherInfoMap override
        // common fields such as vid or pf, while preload and zcindex, added after the merge, win
        // over otherInfoMap.
        Map<String, String> pingMap = new HashMap<String, String>();
        pingMap.put("pf", SystemUtil.getPf());
        pingMap.put("lcount", String.valueOf(lcount));
        pingMap.put("v", SystemUtil.getSdkVersion());
        pingMap.put("ty", "web");
        pingMap.put("openudid", SystemUtil.getOpenUdid());
        pingMap.put("chid", AdSetting.getChid());
        pingMap.put("pf", SystemUtil.getPf());
        pingMap.put("appversion", SystemUtil.getAppVersionCode());
        pingMap.put("guid", AdStore.getInstance().getGuid());

        // With a null response only the device, app and guid fields are returned.
        if (response != null) {
            pingMap.put("dura", String.valueOf(response.getVideoDuration()));
            pingMap.put("vid", response.getVid());
            pingMap.put("coverid", response.getCid());
            pingMap.put("l", response.getAid());
            pingMap.put("oadid", response.getOaid());
            pingMap.put("tpid", response.getTpid());
            AdRequest adRequest = response.getAdRequest();
            if (adRequest != null) {
                Map<String, String> otherInfoMap = adRequest.getOtherInfoMap();
                if(otherInfoMap != null) {
                    pingMap.putAll(otherInfoMap);
                }
            }
            if(response.isPreload()) {
                pingMap.put("preload", AdParam.PRELOAD_VALUE);
            }

            // zcindex is sent only for midroll, IVB and corner-sign ad types, which carry an index
            // within the video.
            if(adRequest != null && (adRequest.getAdType() == AdView.TYPE_MIDROLL || adRequest.getAdType() == AdView.TYPE_IVB
                    || adRequest.getAdType() == AdView.TYPE_CORNER_SIGN)) {
                pingMap.put("zcindex", String.valueOf(adRequest.getZCIndex()));
            }
        }
        return pingMap;
    }

    /**
     * Built from the request rather than a response; online adds dtype, defn and platform when a
     * request exists, plus clip and device in every case.
     */
    public static Map<String, String> getLViewMap (AdRequest adRequest, boolean online) {
        Map<String, String> pingMap = new HashMap<String, String>();
        pingMap.put("ty", "web");
        pingMap.put("from", AdParam.FROM_VALUE);
        pingMap.put("v", SystemUtil.getSdkVersion());
        pingMap.put("adaptor", String.valueOf(AdConfig.getInstance().getAdaptor()));
        pingMap.put("openudid", SystemUtil.getOpenUdid());
        pingMap.put("appversion", SystemUtil.getAppVersionCode());
        pingMap.put("pf", SystemUtil.getPf());
        pingMap.put("chid", AdSetting.getChid());
        if (adRequest != null) {
            pingMap.put("vid", adRequest.getVid());
            pingMap.put("live", String.valueOf(adRequest.getLive()));
            pingMap.put("coverid", adRequest.getCid());
            pingMap.put("guid", adRequest.getGuid());
            pingMap.put("ad_type", Utils.getAdType(adRequest.getAdType(), false));
            if (adRequest.getAdType() == AdView.TYPE_MIDROLL || adRequest.getAdType() == AdView.TYPE_IVB || adRequest.getAdType() == AdView.TYPE_CORNER_SIGN) {
                pingMap.put("zcindex", String.valueOf(adRequest.getZCIndex()));
            }
            if (adRequest.isPreload()) {
                pingMap.put("preload", AdParam.PRELOAD_VALUE);
            }
            // Merged after zcindex and preload, so otherInfoMap can override those, while pt or pu
            // and the online fields set afterwards override otherInfoMap.
            Map<String, String> otherInfoMap = adRequest.getOtherInfoMap();
            if(otherInfoMap != null) {
                pingMap.putAll(otherInfoMap);
            }
            // The music app reports pt=6 instead of pu.
            if(AdSetting.getApp() == AdSetting.APP.MUSIC) {
                pingMap.put("pt", "6");
            }
            else {
                pingMap.put("pu", String.valueOf(adRequest.getPu()));
            }
            if (online) {
                pingMap.put("dtype", adRequest.getDtype());
                pingMap.put("defn", adRequest.getFmt());
                pingMap.put("platform", adRequest.getPlatform());
            }
        }

        // clip and device are added even when adRequest is null.
        if (online) {
            pingMap.put("clip", AdParam.CLIP_VALUE);
            pingMap.put("device", SystemUtil.getDevice());
        }

        return pingMap;
    }

    /**
     * 上报ClickURL
     * @param response
     * @param lcount
     * @return
     */
    public static Map<String, String> getClickMap (AdResponse response, int lcount) {
        // Same map as getPingMap plus target set to the response's aid; a null response gives only
        // the common fields.
        Map<String, String> pingMap = getPingMap(response, lcount);
        if (response != null) {
            pingMap.put("target", response.getAid());
        }
        return pingMap;
    }

    /**
     *
     * @param response
     * @param playedTime 当前已播放的实时时间
     */
    public static void handlePing(AdResponse response, int index, int playedTime, boolean isStopped, boolean isAutoReplay) {
        // Also rejects an index outside the ad item array; getAdItemArray must not return null
        // here.
        if (response == null || index < 0 || index >= response.getAdItemArray().length) {
            return;
        }

        ReportItem reportItem = response.getAdItemArray()[index].getReportItem();
        if (!reportItem.isPinged()) {
            if (playedTime >= reportItem.getReportTime() || isStopped || isAutoReplay) {
                // On auto replay before the report time, the reported t is raised to the report
                // time: reportTime 5 and playedTime 2 send t=5.
                if (isAutoReplay && playedTime < reportItem.getReportTime()) {
                    playedTime = reportItem.getReportTime();
                }
                doInnerPing(response, playedTime, reportItem, index);
            }
        }

        // do ping other
        ReportItem[] reportItemOthers = response.getAdItemArray()[index].getReportUrlOther();
        int reportItemOthersLength = reportItemOthers.length;
        for (int i = 0; i < reportItemOthersLength; i++) {
            reportItem = reportItemOthers[i];
            if (reportItem != null) {
                doThirdPing(response, playedTime, reportItem, isAutoReplay);
            }
        }

        // SDK reports require MMA to be enabled in both the server config and the app config.
        if(AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma()) {
            // do ping SDK
            ReportItem[] reportItemSDKs = response.getAdItemArray()[index].getReportSdkItem();
            int reportItemSDKsLength = reportItemSDKs.length;
            for (int i = 0; i < reportItemSDKsLength; i++) {
                reportItem = reportItemSDKs[i];
                if (reportItem != null) {
                    if (!reportItem.isPinged()) {
                        if (playedTime >= reportItem.getReportTime() || isAutoReplay) {
                            // The item is marked pinged before sending, so an item with an empty
                            // URL is also settled and never retried.
                            reportItem.setPinged(true);
                            if(!TextUtils.isEmpty(reportItem.getUrl())) {
                                SLog.d("onExposed! SDK " + reportItem.getUrl());
                                // Countly is initialised with the current MMA config on every
                                // send, then rewrites the item URL into the URL actually
                                // requested.
                                Countly.sharedInstance().init(Utils.CONTEXT, AdConfig.getInstance().getMmaConfig());
                                String reportUrl = Countly.sharedInstance().getReportUrl(reportItem.getUrl());
                                ReportEvent event = new ReportEvent();
                                event.setUrl(reportUrl);
                                PingService.getInstance().doPing(event);
                            }
                            else {
                                reportItem.setPinged(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param response
     * @param playedTime 当前已播放的实时时间
     */
    private static void doInnerPing(AdResponse response, int playedTime, ReportItem reportItem, int index) {
        if (response != null) {
            reportItem.setPinged(true);
            ReportEvent event = new ReportEvent();
            event.setLivep(true);
            AdItem adItem = response.getAdItemArray()[index];
            Map<String, String> data = getPingMap(response, adItem.getLcount());
            data.put("t", String.valueOf(playedTime));
            event.setUrl(reportItem.getUrl());
            event.setData(data);
            event.setNeedEncryptData(true);
            PingService.getInstance().doPing(event);
        }
    }

    /**
     * Sends the item's raw URL once with an empty data map and no encryption, when the report time
     * is reached or on auto replay.
     */
    private static void doThirdPing (AdResponse response, int playedTime, ReportItem reportItem, boolean isAutoReplay) {
        if (response == null) {
            return;
        }

        if (playedTime >= reportItem.getReportTime() || isAutoReplay) {
            if (!reportItem.isPinged()) {
                Map<String, String> data = new HashMap<String, String>();
                String urlStr = reportItem.getUrl();
                reportItem.setPinged(true);
                ReportEvent event = new ReportEvent();
                event.setUrl(urlStr);
                event.setData(data);
                SLog.d("onExposed! API " + event.getUrl());
                PingService.getInstance().doPing(event);
            }
        }
    }

    /**
     * 监控曝光和点击率
     * @param adMonitor
     */
    public static void doMonitorPing (AdMonitor adMonitor) {
        SLog.d("doMonitorPing");
        if (adMonitor != null) {
            adMonitor.setFinishPlayTime(System.currentTimeMillis());
            JSONObject json = adMonitor.toJsonObject();
            monitorPing(json);
        }
    }

    private static void monitorPing(JSONObject json){
        if (json != null) {
            // Sampling: random is 0 to 99 and the event is sent only when random is below
            // reportRate; reportRate 30 sends about 30% of reports, 0 sends none, and 100 or more
            // sends all.
            int reportRate = AdConfig.getInstance().getReportRate();
            int random = (int) (Math.random() * 100);

            if (reportRate <= random) {
                return;
            }
            String url = AdConfig.getInstance().getMonitorUrl();
            ReportEvent event = new ReportEvent();
            event.setUrl(url);
            event.setJson(json.toString());
            PingService.getInstance().doPing(event);
        }
    }

    //step100上报, oid 拉取广告接口上报
    public static void doStepPing100(AdRequest adRequest, int lCode) {
        SLog.d("Step100: " + adRequest + "-" + lCode);
        if (lCode != 200
                && lCode != 201
                && lCode != 605) {

            Map<String, String> data = getLViewMap(adRequest, false);
            data.put("l", String.valueOf(lCode));
            data.put("oadid", "");
            data.put("step", "100");
            data.put("real_adid", adRequest.getAid());
            ReportEvent event = new ReportEvent();
            event.setLivep(true);
            event.setData(data);
            event.setUrl(AdConfig.getInstance().getOidUrl());
            event.setNeedEncryptData(true);
            PingService.getInstance().doPing(event);
        }
    }

    //step200上报
    public static void doStepPing200(AdItem adItem, AdResponse response, int lCode ) {
        SLog.d("Step200: " + lCode);
        if (adItem != null && response != null) {
            Map<String, String> data = getPingMap(response, adItem.getLcount());
            data.put("t", "0");
            data.put("step", "200");
            data.put("l", String.valueOf(lCode));
            data.put("real_adid", response.getAid());
            ReportEvent event = new ReportEvent();
            event.setLivep(true);
            event.setUrl(preDealStep200Url(adItem.getReportItem().getUrl(), String.valueOf(lCode)));
            event.setData(data);
            event.setNeedEncryptData(true);
            PingService.getInstance().doPing(event);
        }
    }

    //将url中l参数的值替换为指定的错误码
    private static String preDealStep200Url(String url, String resStr) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(resStr)) {
            int paramIndex = url.indexOf("&l=");
            if (paramIndex < 0) {
                paramIndex = url.indexOf("?l=");
            }

            if (paramIndex >= 0) {
                // The search starts after paramIndex so the leading "&" of "&l=" is not matched;
                // paramIndex + 3 skips the three-character marker.
                int nextIndex = url.indexOf("&", paramIndex + 1);
                if (nextIndex < 0) {
                    url = url.substring(0, paramIndex + 3) + resStr;
                } else {
                    url = url.substring(0, paramIndex + 3) + resStr + url.substring(nextIndex);
                }
            }
        }
        return url;
    }

    //以曝光url上报公共参数
    public static void doEmptyPing(AdResponse response, AdItem adItem) {
        if (response != null && adItem != null && adItem.getReportItem() != null) {
            ReportItem reportItem = adItem.getReportItem();
            int lCode = adItem.getLcount();
            Map<String, String> data = getPingMap(response, lCode);
            ReportEvent event = new ReportEvent();
            event.setLivep(true);
            event.setUrl(reportItem.getUrl());
            event.setData(data);
            event.setNeedEncryptData(true);
            PingService.getInstance().doPing(event);
        }
    }

    /**
     * The same oid value is sent as both mid and oid, to the secondary-click URL with encrypted
     * data.
     */
    public static void doMindPing(String oid, String actId) {
        ReportEvent rpEvent = new ReportEvent();
        Map<String, String> data = new HashMap<String, String>();
        data.put("actid", actId);
        data.put("mid", oid);
        data.put("oid", oid);
        rpEvent.setData(data);
        rpEvent.setUrl(AdConfig.getInstance().getSecClick());
        rpEvent.setNeedEncryptData(true);
        PingService.getInstance().doPing(rpEvent);
    }

    /**
     * 上报ClickURL
     * @param clickItemArray 点击URL数组
     * @param isOpenUrl 是否是打开
     */
    public static void doClickPing(ReportClickItem[] clickItemArray, boolean isOpenUrl) {
        // Allows SDK reporting only when both the server config and the app config enable MMA.
        doClickPing(clickItemArray, isOpenUrl, AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma());
    }

    /**
     * 上报ClickURL
     * @param clickItemArray 点击URL数组
     * @param isOpenUrl 是否是打开
     * @param useThirdReport 是否允许通过MMA SDK上报
     */
    public static void doClickPing(ReportClickItem[] clickItemArray, boolean isOpenUrl, boolean useThirdReport) {
        if(clickItemArray != null && clickItemArray.length != 0) {
            for(ReportClickItem clickItem : clickItemArray) {
                if(clickItem != null) {
                    int clickType;

                    if(isOpenUrl) {
                        clickType = 1;
                    }
                    else {
                        clickType = 2;
                    }

                    if(clickItem.getClickType() == clickType) {
                        if(clickItem.getReportType() == 1) {
                            SLog.d("doClickPing API: " + clickItem.getUrl());
                            doClickPing(clickItem.getUrl());
                        }
                        else {
                            if(useThirdReport) {
                                SLog.d("doClickPing SDK: " + clickItem.getUrl());
                                Countly.sharedInstance().init(Utils.CONTEXT, AdConfig.getInstance().getMmaConfig());
                                String reportUrl = Countly.sharedInstance().getReportUrl(clickItem.getUrl());
                                ReportEvent event = new ReportEvent();
                                event.setUrl(reportUrl);
                                PingService.getInstance().doPing(event);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is sent when both t and msg are empty or when building the JSON throws; such errors
     * are swallowed so reporting an exception cannot raise a new one.
     */
    public static void doExceptionPing(Throwable t, String msg) {
        String json = null;
        try {
            json = toExceptionStr(t, msg);
        } catch (Throwable throwable) {
            // ignore
        }

        if (TextUtils.isEmpty(json)) {
            // JSON格式字符串无效，不上报
            return;
        }

        ReportEvent event = new ReportEvent();
        event.setUrl(AdConfig.getInstance().getExceptionUrl());
        event.setJson(json);
        PingService.getInstance().doPing(event);
    }

    /**
     * Returns null when t is null and msg is empty. With a null t but a message, the JSON holds
     * only data, appname and pf, because msg is added only inside the t branch.
     */
    private static String toExceptionStr(Throwable t, String msg) throws JSONException {
        String json = null;
        if (t != null || !TextUtils.isEmpty(msg)) {
            JSONObject jo = new JSONObject();
            jo.put("data", Utils.getUserData(null));
            jo.put("appname", SystemUtil.getApkName());
            jo.put("pf", "aphone");

            if (t != null) {
                if (t.getClass() != null) {
                    jo.put("ex_name", t.getClass().getName());
                }

                String ex_reason = null;
                if (t.getCause() != null) {
                    ex_reason = t.getCause().toString();
                }
                jo.put("ex_reason", ex_reason);

                // The message joins both texts: "timeout" and "load" give "timeout load"; an empty
                // exception message gives msg alone.
                String txt = t.getMessage();
                if (!TextUtils.isEmpty(txt)) {
                    if (!TextUtils.isEmpty(msg)) {
                        txt = txt + " " + msg;
                    }
                } else {
                    txt = msg;
                }

                if (!TextUtils.isEmpty(txt)) {
                    jo.put("ex_msg", txt);
                }

                StackTraceElement[] stackTraceElementArray = t.getStackTrace();
                if (stackTraceElementArray != null && stackTraceElementArray.length > 0) {
                    JSONArray ja = new JSONArray();
                    // index counts only non-null frames so the JSON array has no gaps.
                    int index = 0;
                    for (StackTraceElement ste : stackTraceElementArray) {
                        if (ste != null) {
                            ja.put(index++, ste.toString());
                        }
                    }
                    jo.put("ex_callStackSymbols", ja);
                }
            }

            json = jo.toString();
        }
        return json;
    }

    /**
     * A null URL is ignored; the event carries no data and no encryption flag.
     */
    public static void doClickPing(String urlStr) {
        if (urlStr != null) {
            ReportEvent event = new ReportEvent();
            event.setUrl(urlStr);
            PingService.getInstance().doPing(event);
        }
    }

    /**
     * soid and errortype go in the data, and the URL is the feedback base with
     * "&status=400&confid=0" appended; String.valueOf turns a null base into the text "null".
     */
    public static void doFeedbackPing(String soid, int errorcode) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("soid", soid);
        data.put("errortype", String.valueOf(errorcode));
        ReportEvent event = new ReportEvent();
        event.setData(data);
        StringBuilder sb = new StringBuilder(String.valueOf(AdConfig.getInstance().getFeedBack()));
        sb.append("&status=400&confid=0");
        event.setUrl(sb.toString());
        PingService.getInstance().doPing(event);
    }
}
