/*
 * Holds one fill record whose five list fields are StringBuilders, so merge can append another
 * record's values after a comma while lid and rid stay single strings; compareTo orders records by
 * lid then rid so equal ids end up adjacent, and toJson writes all seven fields as strings.
 */
package com.tencent.tads.report;

import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条广告填充统计(dp3): 广告位, 频道, 订单, 位置, 加载id(lid), 请求id(rid)和状态码。
 * 合并后各字段为逗号分隔的序列
 */
public class Dp3FillItem implements Comparable<Dp3FillItem> {
    public String lid;
    public String rid;
    private StringBuilder loid;
    private StringBuilder channel;
    private StringBuilder oid;
    private StringBuilder loc;
    private StringBuilder code;

    /**
     * Every value passes through String.valueOf, so a null becomes the text "null"; lid and rid
     * are therefore never null, which compareTo relies on.
     */
    public Dp3FillItem(int loid, String channel, String oid, String loc, String loadId, String reqId, int code) {
        this.loid = new StringBuilder(String.valueOf(loid));
        this.channel = new StringBuilder(String.valueOf(channel));
        this.oid = new StringBuilder(String.valueOf(oid));
        this.loc = new StringBuilder(String.valueOf(loc));
        this.code = new StringBuilder(String.valueOf(code));
        this.lid = String.valueOf(loadId);
        this.rid = String.valueOf(reqId);
    }

    public Dp3FillItem(TadOrder order, int code) {
        this(order.loid, order.channel, order.oid, order.loc, order.loadId, order.reqId, code);
    }

    public Dp3FillItem(TadEmptyItem item, int code) {
        this(item.loid, item.channel, item.oid, item.loc, item.loadId, item.requestId, code);
    }

    /**
     * 把另一条的字段追加到本条(lid和rid由调用方拼接)
     */
    public void merge(Dp3FillItem item) {
        // Each field gains one entry per merge, so entries stay aligned by position; e.g. loid "3"
        // merged with "5" becomes "3,5", and code "0" merged with "2" becomes "0,2".
        loid.append(',').append(item.loid);
        channel.append(',').append(item.channel);
        oid.append(',').append(item.oid);
        loc.append(',').append(item.loc);
        code.append(',').append(item.code);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("loid", loid.toString());
            json.put("channel", channel.toString());
            json.put("oid", oid.toString());
            json.put("loc", loc.toString());
            json.put("code", code.toString());
            json.put("lid", lid);
            json.put("rid", rid);
            return json;
        } catch (JSONException e) {
            // A null here makes toString return the text "null".
            return null;
        }
    }

    /**
     * 按lid、rid排序, 相同的值在合并时压缩为"1"
     */
    @Override
    public int compareTo(Dp3FillItem another) {
        int c = lid.compareTo(another.lid);
        return c != 0 ? c : rid.compareTo(another.rid);
    }

    @Override
    public String toString() {
        return String.valueOf(toJson());
    }
}
