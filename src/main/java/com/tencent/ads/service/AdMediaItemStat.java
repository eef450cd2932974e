/*
 * Collects the playback figures of one ad, identified by vid and oid, together with its
 * landing-page visits, and turns them into a JSON object for reporting. Visits are added as
 * AdQuality objects. getPageViewCost sums their stay times, and toJsonObject nests each one under
 * "landingPages".
 */
package com.tencent.ads.service;

import com.tencent.tads.main.SLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 一个广告的播放统计: 加载耗时, 播放时长和落地页访问
 */
public class AdMediaItemStat {
    private String vid;
    private long oid;
    private long videott;
    private int videopt;
    private ArrayList<AdQuality> qualities = new ArrayList<AdQuality>();

    public AdMediaItemStat(String vid, long oid) {
        this.vid = vid;
        this.oid = oid;
    }

    /**
     * Null visits are skipped, so neither the list nor the JSON array ever holds a null entry.
     */
    public void addItem(AdQuality quality) {
        if (quality != null) {
            qualities.add(quality);
        }
    }

    public String getVid() {
        return vid;
    }

    public long getOid() {
        return oid;
    }

    public long getVideott() {
        return videott;
    }

    public void setVideott(long videott) {
        this.videott = videott;
    }

    public int getVideopt() {
        return videopt;
    }

    public void setVideopt(int videopt) {
        this.videopt = videopt;
    }

    /**
     * 落地页停留时长之和
     */
    public long getPageViewCost() {
        // A visit that has not exited yet still has a stayTime of 0 and adds nothing; two visits
        // of 1200 and 800 ms give 2000.
        long cost = 0;
        for (AdQuality q : qualities) {
            cost += q.getStayTime();
        }
        return cost;
    }

    public JSONObject toJsonObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("vid", vid);
            // oid, videott and videopt are written as strings, unlike the numeric fields inside
            // each landing-page object.
            json.put("oid", String.valueOf(oid));
            json.put("videott", String.valueOf(videott));
            json.put("videopt", String.valueOf(videopt));
            JSONArray arr = new JSONArray();
            for (AdQuality q : qualities) {
                arr.put(q.toJsonObject());
            }
            json.put("landingPages", arr);
            return json;
        } catch (Exception e) {
            SLog.e(e.getMessage());
            return null;
        }
    }
}
