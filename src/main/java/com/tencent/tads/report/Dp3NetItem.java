/*
 * Accumulates timing for one src and ns pair: merge folds in another item with the same pair by
 * adding its time and count, t stays a decimal string, and toJson writes src, ns, t and cnt.
 */
package com.tencent.tads.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一类网络请求的耗时统计(dp3): 来源(src), 状态(ns), 累计耗时(t, ms)和次数
 */
public class Dp3NetItem {
    private String ns;
    private String src;
    private String t;
    /**
     * Each item stands for one request until merges add the others' counts.
     */
    private int count = 1;

    public String getNs() {
        return ns;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setT(String t) {
        this.t = t;
    }

    /**
     * 来源和状态相同时累加耗时和次数
     */
    public boolean merge(Dp3NetItem item) {
        // String.valueOf lets two null keys match each other.
        if (item == null || !String.valueOf(src).equals(String.valueOf(item.src))
                || !String.valueOf(ns).equals(String.valueOf(item.ns))) {
            return false;
        }
        // Null or unparseable times add as 0; e.g. "120" plus "80" gives "200" with count 2.
        t = String.valueOf(toLong(t) + toLong(item.t));
        count += item.count;
        return true;
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("src", src);
            json.put("ns", ns);
            json.put("t", t);
            json.put("cnt", count);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return src + ":" + ns + ":" + t + "x" + count;
    }
}
