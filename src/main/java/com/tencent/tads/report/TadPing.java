/*
 * Gives static entry points that turn ad events into PingEvent or Dp3 records and post them as
 * messages to the single PingHandler. Exposure, pv and mind reports are guarded by flags on the
 * order or empty item, so each kind is sent at most once per object. Exposures and pvs also queue
 * a fill record through recordDp3FillItem. Standard exposures also trigger MMA pings and
 * show-count statistics. Network-cost and exception reports go to the same handler under their own
 * message codes.
 */
package com.tencent.tads.report;

import android.text.TextUtils;

import com.tencent.ads.mma.api.Countly;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.tads.cache.TadStat;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 有关视频广告的数据上报
 *
 */
public class TadPing {

    /**
     * Every public method posts here; message 2 carries a PingEvent, 6 a Dp3FillItem, 7 a
     * Dp3NetItem and 8 an exception JSON string.
     */
    private static final PingHandler HANDLER = PingHandler.get();

    public static void start() {
        HANDLER.sendEmptyMessage(1);
    }

    public static void stop() {
        HANDLER.sendEmptyMessage(-1);
    }

    public static void dp3Once() {
        HANDLER.sendEmptyMessage(5);
    }

    /**
     * isExp selects exposure (fill type 999, flag isExposured) or pv (fill type 998, flag isPv). A
     * repeat call of the same kind returns before anything is built.
     */
    public static void pingExposure(TadOrder order, boolean isExp) {
        if (null == order
                || (isExp && order.isExposured)
                || (! isExp && order.isPv)) {
            return;
        }

        PingEvent event = PingEvent.fromOrderExp(order, isExp);
        if (null != event) {
            boolean isStandard = false;
            if (isExp) {
                // Dp3上报
                recordDp3FillItem(order, 999);
                order.isExposured = true;
                // pvType decides which of the two reports counts as standard. Example: with pvType
                // 1, only the pv call (isExp false) sets oid, adds the play round, pings MMA and
                // counts a show.
                isStandard = order.pvType == 0;
            } else {
                // Dp3上报
                recordDp3FillItem(order, 998);
                order.isPv = true;
                isStandard = order.pvType == 1;
            }
            // The standard report carries the oid, set before the event is queued.
            if (isStandard) {
                // The oid must be set before obtainMessage, because the handler may read the event
                // as soon as it is queued.
                event.oid = order.oid;
            }
            HANDLER.obtainMessage(2, event).sendToTarget();

            // 标准上报时的额外处理
            if (isStandard) {
                if (order.loid == 4) {
                    TadManager.addPlayRound(order.loid, order.channel);
                }
                pingMMA(order.mmaExpApiList, order.mmaExpSdkList);
                // 移动统计上报
                TadStat.getInstance().increaseAdShowTimes(order.oid);
            }
        }
    }

    public static void pingClick(TadOrder order) {

        if (order != null) {
            PingEvent event = PingEvent.fromOrderClk(order);
            if (null != event) {
                HANDLER.obtainMessage(2, event).sendToTarget();
                pingMMA(order.mmaClkApiList, order.mmaClkSdkList);
            }
        }
    }

    public static void pingMind(TadOrder order,String mindType){

        // Shares isExposured with pingExposure, so a mind report is skipped after an exposure and
        // blocks a later exposure.
        if (order != null && !order.isExposured) {
            PingEvent event = PingEvent.fromOrderMindClk(order, mindType);
            if (null != event) {
                order.isExposured = true;
                HANDLER.obtainMessage(2, event).sendToTarget();
            }
        }
    }

    public static void pingPatch(String patchInfo, boolean isUsingPatch) {
        if (!TextUtils.isEmpty(patchInfo)) {
            int isLoad = isUsingPatch? 1: 0;
            // Example: patchInfo "p1" with a patch in use appends idversion=p1&load=1 to the
            // configured report URL.
            String url = AdConfig.getInstance().getPatchReportUrl() + "idversion=" + patchInfo + "&load=" + isLoad;
            PingEvent event = new PingEvent(TadUtil.createUrl(url));
            event.isInner = true;
            HANDLER.obtainMessage(2, event).sendToTarget();
        }
    }


    /**
     * 空位的广告的上报方式。
     * @param emptyItem
     * @param isExp true表示曝光，false表示pv
     */
    public static void pingEmpty(TadEmptyItem emptyItem, boolean isExp) {
        // The same guard as pingExposure: an exposure needs isExposured false, a pv needs isPv
        // false.
        if (emptyItem != null && (!isExp || !emptyItem.isExposured) && (isExp || !emptyItem.isPv)) {
            PingEvent event = PingEvent.fromEmptyExp(emptyItem, isExp);
            if (null != event) {
                if (isExp) {
                    // Dp3上报
                    recordDp3FillItem(emptyItem, 999);
                    emptyItem.isExposured = true;
                } else {
                    // Dp3上报
                    recordDp3FillItem(emptyItem, 998);
                    emptyItem.isPv = true;
                }

                // Unlike orders, empty items add a play round on every exposure or pv when loid is
                // 4, with no standard check.
                if (emptyItem.loid == 4) {
                    TadManager.addPlayRound(emptyItem.loid, emptyItem.channel);
                }
                HANDLER.obtainMessage(2, event).sendToTarget();
            }
        }
    }


    /**
     * 汇报MMA数据
     * @param apiList
     */
    private static void pingMMA(ArrayList<String> apiList, ArrayList<String> sdkList) {
        if (!TadUtil.isEmpty(apiList)) {
            for (String api : apiList) {
                PingEvent event = new PingEvent(api);
                HANDLER.obtainMessage(2, event).sendToTarget();
            }
        }

        // API URLs are sent as they are, but SDK URLs are sent only when both the ad config and
        // the app config enable MMA.
        boolean mmaConfigure = AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma();
        if (mmaConfigure && !TadUtil.isEmpty(sdkList)) {
            for (String sdk : sdkList) {
                // Countly is initialised again for each SDK entry before its report URL is built.
                Countly.sharedInstance().init(TadUtil.CONTEXT, AdConfig.getInstance().getMmaConfig());
                String url = Countly.sharedInstance().getReportUrl(sdk);
                PingEvent event = new PingEvent(url);
                HANDLER.obtainMessage(2, event).sendToTarget();
            }
        }
    }

    /**
     * 记录一条订单的填充统计数据
     * @param order
     * @param reportType
     */
    public static void recordDp3FillItem(TadOrder order, int reportType) {
        if (null != order) {
            Dp3FillItem item = new Dp3FillItem(order, reportType);
            HANDLER.obtainMessage(6, item).sendToTarget();
        }
    }

    /**
     * 记录一条空位广告的填充统计数据
     * @param emptyItem
     * @param reportType
     */
    public static void recordDp3FillItem(TadEmptyItem emptyItem, int reportType) {
        if (emptyItem != null) {
            Dp3FillItem item = new Dp3FillItem(emptyItem, reportType);
            HANDLER.obtainMessage(6, item).sendToTarget();
        }
    }

    /**
     * 记录一条填充统计数据
     * @param item
     */
    public static void recordDp3FillItem(Dp3FillItem item) {
        if (null != item) {
            HANDLER.obtainMessage(6, item).sendToTarget();
        }
    }

    /**
     * 请求广告时的网络消耗数据
     * @param src
     * @param state
     * @param timeCost
     */
    public static void recordDp3NetItem(String src, String state, long timeCost) {
        // An empty state is dropped here, matching reqNetItem's rule that a record needs an ns.
        if (!TextUtils.isEmpty(state)) {
            Dp3NetItem item = new Dp3NetItem();
            item.setNs(state);
            item.setSrc(src);
            item.setT(String.valueOf(timeCost));
            HANDLER.obtainMessage(7, item).sendToTarget();
        }
    }

    /**
     * 记录异常日志
     * @param error
     * @param stacktrace
     */
    public static void pingException(final Throwable error, final String stacktrace) {
        if (null != error || !TextUtils.isEmpty(stacktrace)) {

            JSONObject json = new JSONObject();
            try {
                json.put("pf", "aphone");
                json.put("data", TadUtil.getEncryptDataStr());
                json.put("appname", TadUtil.getApkName());

                // 异常信息优先使用对应的Exception，没有的时候使用stacktrace标识
                if (null == error) {
                    json.put("ex_msg", stacktrace);
                } else {
                    if (error.getClass() != null) {
                        json.put("ex_name", error.getClass().getName());
                    }

                    // StringBuilder writes a null message or stacktrace as the text null, so msg
                    // is never empty and ex_msg is always set when error is present.
                    String msg = new StringBuilder()
                            .append(error.getMessage())
                            .append(" ")
                            .append(stacktrace)
                            .toString();

                    if (!TextUtils.isEmpty(msg)) {
                        json.put("ex_msg", msg);
                    }

                    if (error.getCause() != null) {
                        String reason = error.getCause().toString();
                        json.put("ex_reason", reason);
                    }

                    StackTraceElement[] elements = error.getStackTrace();
                    if (null != elements && elements.length > 0) {
                        JSONArray arr = new JSONArray();
                        // index grows only for elements that were written, so the array stays
                        // dense when a stack element is null.
                        int index = 0;
                        for (StackTraceElement e : elements) {
                            if (null != e) {
                                arr.put(index++, e.toString());
                            }
                        }
                        json.put("ex_callStackSymbols", arr);
                    }
                }

                // Any exception while building the JSON skips this send, so nothing is reported
                // for that call.
                HANDLER.obtainMessage(8, json.toString()).sendToTarget();

            } catch (Throwable t) {
            }
        }
    }
}
