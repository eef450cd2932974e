/*
 * Cache-hit record for one ad video, keyed by vid and fmt; VideoCacheStat serializes it through
 * toJson.
 */
package com.tencent.ads.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个广告视频是否命中本地缓存
 */
public class CacheHit {
    private String vid;
    private String fmt;
    private boolean hit;

    public CacheHit(String vid, String fmt, boolean hit) {
        this.vid = vid;
        this.fmt = fmt;
        this.hit = hit;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vid", vid);
        json.put("fmt", fmt);
        // hit is written as the string "1" or "0", not as a JSON boolean.
        json.put("hit", hit ? "1" : "0");
        return json;
    }
}
