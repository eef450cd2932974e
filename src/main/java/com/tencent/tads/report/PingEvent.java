/*
 * Models one tracking ping, holding a URL, an optional POST body, an order id and flags, and
 * converts it to and from a stored string. The factory methods build exposure, empty-item
 * exposure, click and fromOrderMindClk pings from URLs held by AdConfig. Each writes a fixed list
 * of URL-encoded order fields plus app-wide fields into a form string. Depending on
 * AdConfig.isByGet, that string is either appended to the URL or kept as the body. A factory
 * returns null when its input is null or the configured URL fails TadUtil.isHttpUrl. toPersistence
 * writes a JSON object that fromString reads back, and fromString also accepts a bare HTTP URL.
 */
package com.tencent.tads.report;

import android.text.TextUtils;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadParam;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PingEvent {

    /**
     * Number of failed attempts recorded for this ping, 0 when the one-argument constructor is
     * used; toPersistence does not save it, so a round trip through fromString resets it to 0.
     */
    public int failedCount;

    public String url;

    /**
     * Form-encoded POST body; it stays null when the parameters were appended to url instead.
     */
    public String body;

    /**
     * Only fromString sets this; none of the factory methods fill it.
     */
    public String oid;

    /**
     * True for pings built by the factory methods; stored as 1 or 0.
     */
    public boolean isInner = false;

    /**
     * The factory methods never set this; only fromString restores it, from a "gzip" value equal
     * to 1.
     */
    public boolean useGzip;

    public PingEvent(String url) {
        this(url, 0);
    }

    public PingEvent(String url, int count) {
        this.url = url;
        failedCount = count;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Accepts three input shapes: an empty string gives null, a string that passes isHttpUrl
     * becomes a plain event with that URL, and anything else is parsed as JSON in the form
     * toPersistence writes. JSON without a "url" key, or JSON that fails to parse, gives null.
     * Optional keys are read only when present, so missing ones keep the field defaults.
     */
    public static PingEvent fromString(String msg) {
        PingEvent event = null;
        if (TextUtils.isEmpty(msg)) {

        } else if (TadUtil.isHttpUrl(msg)) {
            event = new PingEvent(msg);
        } else {
            try {
                JSONObject json = new JSONObject(msg);
                if (json.has("url")) {
                    String url = json.getString("url");
                    event = new PingEvent(url);
                    if (json.has("body")) {
                        event.body = json.getString("body");
                    }
                    if (json.has("oid")) {
                        event.oid = json.getString("oid");
                    }
                    if (json.has("isInner")) {
                        // Integer flags count as true only when exactly 1; a value that is not a
                        // number throws, and the catch then discards the whole event.
                        event.isInner = json.getInt("isInner") == 1;
                    }
                    if (json.has("gzip")) {
                        event.useGzip = json.getInt("gzip") == 1;
                    }
                }
            } catch (Throwable e) {
                SLog.e(e.getLocalizedMessage());
                event = null;
            }
        }
        return event;
    }

    /**
     * isExp picks the exp value: EXP_VIEW when true and EXP_PV when false. Parameters are written
     * in a fixed order, each followed by "&" except the final data field, so the form string never
     * ends in "&".
     */
    public static PingEvent fromOrderExp(TadOrder order, boolean isExp) {
        PingEvent event = null;
        if (order != null) {
            String url = AdConfig.getInstance().getExposureUrl();
            if (TadUtil.isHttpUrl(url)) {
                StringBuilder postBuilder = new StringBuilder();
                postBuilder.append("oid").append("=").append(TadUtil.urlEncode(order.oid)).append("&");
                postBuilder.append("cid").append("=").append(TadUtil.urlEncode(order.cid)).append("&");
                postBuilder.append("loc").append("=").append(TadUtil.urlEncode(order.loc)).append("&");
                postBuilder.append("soid").append("=").append(TadUtil.urlEncode(order.soid)).append("&");
                postBuilder.append("loid").append("=").append(TadUtil.urlEncode(order.loid)).append("&");
                postBuilder.append("pvLimit").append("=").append(TadUtil.urlEncode(order.pvLimit)).append("&");
                postBuilder.append("channel").append("=").append(TadUtil.urlEncode(order.channel)).append("&");
                postBuilder.append("pvFcs").append("=").append(TadUtil.urlEncode(order.pvFcs)).append("&");
                postBuilder.append("pv_type").append("=").append(TadUtil.urlEncode(order.pvType)).append("&");
                postBuilder.append("index").append("=").append(TadUtil.urlEncode(order.index)).append("&");
                postBuilder.append("seq").append("=").append(TadUtil.urlEncode(order.seq)).append("&");
                postBuilder.append("server_data").append("=").append(TadUtil.urlEncode(order.serverData)).append("&");
                postBuilder.append("ping_data").append("=").append(TadUtil.urlEncode(order.pingData)).append("&");
                postBuilder.append("chid").append("=").append(TadUtil.urlEncode(AdSetting.getChidValue())).append("&");
                postBuilder.append("appversion").append("=").append(TadUtil.urlEncode(TadParam.VERSION_DATE)).append("&");
                postBuilder.append("pf").append("=").append(TadUtil.urlEncode(SystemUtil.getPf())).append("&");
                postBuilder.append("dtype").append("=").append(TadUtil.urlEncode(TadParam.PARAM_DTYPE_VALUE)).append("&");
                if (isExp) {
                    postBuilder.append("exp").append("=").append(TadUtil.urlEncode(TadParam.EXP_VIEW)).append("&");
                } else {
                    postBuilder.append("exp").append("=").append(TadUtil.urlEncode(TadParam.EXP_PV)).append("&");
                }
                // data carries getEncryptDataStr() with no request id, unlike the fetch request
                // body built in TadExecutor.
                postBuilder.append("data").append("=").append(TadUtil.urlEncode(TadUtil.getEncryptDataStr()));
                // In GET mode the form string is prefixed with the URL, and "&" goes between them
                // unless the URL already ends in "&" or "?". A URL ending in "?" gives url +
                // "oid=...", while one ending in "/track" gives url + "&oid=...". The "&" is
                // inserted at position 0 first and the URL is then inserted ahead of it, so the
                // order of these two inserts matters.
                if (AdConfig.getInstance().isByGet()) {
                    if (!url.endsWith("&") && !url.endsWith("?")) {
                        postBuilder.insert(0, "&");
                    }
                    postBuilder.insert(0, url);
                    event = new PingEvent(postBuilder.toString());
                } else {
                    // In POST mode the URL stays bare and the same form string is sent as the
                    // body.
                    event = new PingEvent(url);
                    event.body = postBuilder.toString();
                }
                // Marks the ping as built here, which toPersistence saves as isInner 1.
                event.isInner = true;
            }
        }
        return event;
    }

    /**
     * Same layout and GET/POST choice as fromOrderExp but for a TadEmptyItem, with fewer fields:
     * there is no cid, soid, pvLimit, pvFcs or ping_data, and seq comes before index.
     */
    public static PingEvent fromEmptyExp(TadEmptyItem item, boolean isExp) {
        PingEvent event = null;
        if (item != null) {
            String url = AdConfig.getInstance().getExposureUrl();
            if (TadUtil.isHttpUrl(url)) {
                StringBuilder postBuilder = new StringBuilder();
                postBuilder.append("oid").append("=").append(TadUtil.urlEncode(item.oid)).append("&");
                postBuilder.append("loc").append("=").append(TadUtil.urlEncode(item.loc)).append("&");
                postBuilder.append("loid").append("=").append(TadUtil.urlEncode(item.loid)).append("&");
                postBuilder.append("seq").append("=").append(TadUtil.urlEncode(item.seq)).append("&");
                postBuilder.append("index").append("=").append(TadUtil.urlEncode(item.index)).append("&");
                postBuilder.append("channel").append("=").append(TadUtil.urlEncode(item.channel)).append("&");
                postBuilder.append("pv_type").append("=").append(TadUtil.urlEncode(item.pvType)).append("&");
                postBuilder.append("server_data").append("=").append(TadUtil.urlEncode(item.serverData)).append("&");
                postBuilder.append("chid").append("=").append(TadUtil.urlEncode(AdSetting.getChidValue())).append("&");
                postBuilder.append("appversion").append("=").append(TadUtil.urlEncode(TadParam.VERSION_DATE)).append("&");
                postBuilder.append("pf").append("=").append(TadUtil.urlEncode(SystemUtil.getPf())).append("&");
                postBuilder.append("dtype").append("=").append(TadUtil.urlEncode(TadParam.PARAM_DTYPE_VALUE)).append("&");
                if (isExp) {
                    postBuilder.append("exp").append("=").append(TadUtil.urlEncode(TadParam.EXP_VIEW)).append("&");
                } else {
                    postBuilder.append("exp").append("=").append(TadUtil.urlEncode(TadParam.EXP_PV)).append("&");
                }
                postBuilder.append("data").append("=").append(TadUtil.urlEncode(TadUtil.getEncryptDataStr()));
                if (AdConfig.getInstance().isByGet()) {
                    if (!url.endsWith("&") && !url.endsWith("?")) {
                        postBuilder.insert(0, "&");
                    }
                    postBuilder.insert(0, url);
                    event = new PingEvent(postBuilder.toString());
                } else {
                    event = new PingEvent(url);
                    event.body = postBuilder.toString();
                }
                event.isInner = true;
            }
        }
        return event;
    }

    /**
     * Click ping sent to AdConfig's click URL; it is like fromOrderExp but has no exp or pv_type,
     * and sends click_data where fromOrderExp sends ping_data.
     */
    public static PingEvent fromOrderClk(TadOrder order) {
        PingEvent event = null;
        if (order != null) {
            String url = AdConfig.getInstance().getClickUrl();
            if (TadUtil.isHttpUrl(url)) {
                StringBuilder postBuilder = new StringBuilder();
                postBuilder.append("oid").append("=").append(TadUtil.urlEncode(order.oid)).append("&");
                postBuilder.append("cid").append("=").append(TadUtil.urlEncode(order.cid)).append("&");
                postBuilder.append("channel").append("=").append(TadUtil.urlEncode(order.channel)).append("&");
                postBuilder.append("loc").append("=").append(TadUtil.urlEncode(order.loc)).append("&");
                postBuilder.append("soid").append("=").append(TadUtil.urlEncode(order.soid)).append("&");
                postBuilder.append("loid").append("=").append(TadUtil.urlEncode(order.loid)).append("&");
                postBuilder.append("pvLimit").append("=").append(TadUtil.urlEncode(order.pvLimit)).append("&");
                postBuilder.append("pvFcs").append("=").append(TadUtil.urlEncode(order.pvFcs)).append("&");
                postBuilder.append("index").append("=").append(TadUtil.urlEncode(order.index)).append("&");
                postBuilder.append("seq").append("=").append(TadUtil.urlEncode(order.seq)).append("&");
                postBuilder.append("server_data").append("=").append(TadUtil.urlEncode(order.serverData)).append("&");
                postBuilder.append("click_data").append("=").append(TadUtil.urlEncode(order.clickData)).append("&");
                postBuilder.append("chid").append("=").append(TadUtil.urlEncode(AdSetting.getChidValue())).append("&");
                postBuilder.append("appversion").append("=").append(TadUtil.urlEncode(TadParam.VERSION_DATE)).append("&");
                postBuilder.append("pf").append("=").append(TadUtil.urlEncode(SystemUtil.getPf())).append("&");
                postBuilder.append("dtype").append("=").append(TadUtil.urlEncode(TadParam.PARAM_DTYPE_VALUE)).append("&");
                postBuilder.append("data").append("=").append(TadUtil.urlEncode(TadUtil.getEncryptDataStr()));
                if (AdConfig.getInstance().isByGet()) {
                    if (!url.endsWith("&") && !url.endsWith("?")) {
                        postBuilder.insert(0, "&");
                    }
                    postBuilder.insert(0, url);
                    event = new PingEvent(postBuilder.toString());
                } else {
                    event = new PingEvent(url);
                    event.body = postBuilder.toString();
                }
                event.isInner = true;
            }
        }
        return event;
    }

    /**
     * Sent to AdConfig's mind URL with the core order identifiers plus mindType as actid; it
     * carries no index, seq, server_data or click_data.
     */
    public static PingEvent fromOrderMindClk(TadOrder order, String mindType) {
        PingEvent event = null;
        if (order != null) {
            String url = AdConfig.getInstance().getMindUrl();
            if (TadUtil.isHttpUrl(url)) {
                StringBuilder postBuilder = new StringBuilder();
                postBuilder.append("oid").append("=").append(TadUtil.urlEncode(order.oid)).append("&");
                postBuilder.append("cid").append("=").append(TadUtil.urlEncode(order.cid)).append("&");
                postBuilder.append("channel").append("=").append(TadUtil.urlEncode(order.channel)).append("&");
                postBuilder.append("loc").append("=").append(TadUtil.urlEncode(order.loc)).append("&");
                postBuilder.append("soid").append("=").append(TadUtil.urlEncode(order.soid)).append("&");
                postBuilder.append("loid").append("=").append(TadUtil.urlEncode(order.loid)).append("&");
                postBuilder.append("actid").append("=").append(TadUtil.urlEncode(mindType)).append("&");
                postBuilder.append("chid").append("=").append(TadUtil.urlEncode(AdSetting.getChidValue())).append("&");
                postBuilder.append("appversion").append("=").append(TadUtil.urlEncode(TadParam.VERSION_DATE)).append("&");
                postBuilder.append("pf").append("=").append(TadUtil.urlEncode(SystemUtil.getPf())).append("&");
                postBuilder.append("dtype").append("=").append(TadUtil.urlEncode(TadParam.PARAM_DTYPE_VALUE)).append("&");
                postBuilder.append("data").append("=").append(TadUtil.urlEncode(TadUtil.getEncryptDataStr()));
                if (AdConfig.getInstance().isByGet()) {
                    if (!url.endsWith("&") && !url.endsWith("?")) {
                        postBuilder.insert(0, "&");
                    }
                    postBuilder.insert(0, url);
                    event = new PingEvent(postBuilder.toString());
                } else {
                    event = new PingEvent(url);
                    event.body = postBuilder.toString();
                }
                event.isInner = true;
            }
        }
        return event;
    }

    /**
     * Serialises the event into the JSON shape that fromString reads. isInner and gzip are always
     * written as 1 or 0, while url, body and oid are written only when non-empty, so null and
     * empty values both read back as absent. failedCount is not saved. On a JSONException the
     * empty string is returned, and fromString turns that into null.
     */
    public String toPersistence() {
        JSONObject pingJson = new JSONObject();
        String result = "";
        try {
            if (isInner) {
                pingJson.put("isInner", 1);
            } else {
                pingJson.put("isInner", 0);
            }
            if (!TextUtils.isEmpty(url)) {
                pingJson.put("url", url);
            }
            if (!TextUtils.isEmpty(body)) {
                pingJson.put("body", body);
            }
            if (!TextUtils.isEmpty(oid)) {
                pingJson.put("oid", oid);
            }
            if (useGzip) {
                pingJson.put("gzip", 1);
            } else {
                pingJson.put("gzip", 0);
            }
            result = pingJson.toString();
        } catch (JSONException e) {
        }
        return result;
    }

}
