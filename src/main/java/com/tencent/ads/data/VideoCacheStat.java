/*
 * Collects cache hits for ad videos, the total cached count and the oldest cache timestamp, then
 * turns them into one JSON object with the keys hits, total and oldest.
 */
package com.tencent.ads.data;

import com.tencent.tads.main.SLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 视频缓存统计: 各广告视频的命中情况、缓存总数和最早缓存时间
 */
public class VideoCacheStat {
    private ArrayList<CacheHit> cacheHits = new ArrayList<CacheHit>();
    private int totalNumber;
    private long oldestCacheTimestamp;

    public void addCacheHit(CacheHit hit) {
        // Null hits are dropped, so the loop in toJson never meets a null entry.
        if (hit != null) {
            cacheHits.add(hit);
        }
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public void setOldestCacheTimestamp(long oldestCacheTimestamp) {
        this.oldestCacheTimestamp = oldestCacheTimestamp;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray hits = new JSONArray();
            for (CacheHit hit : cacheHits) {
                hits.put(hit.toJson());
            }
            json.put("hits", hits);
            json.put("total", totalNumber);
            json.put("oldest", oldestCacheTimestamp);
        } catch (Exception e) {
            SLog.e(e.getMessage());
        }
        return json;
    }
}
