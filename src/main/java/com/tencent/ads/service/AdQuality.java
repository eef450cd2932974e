/*
 * Times one landing-page visit in wall-clock milliseconds: startLoadLp marks the start, endLoadLp
 * records the load cost once, and exit records the stay time once.
 */
package com.tencent.ads.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次落地页访问: 点击时广告已播放的时长, 落地页加载耗时和停留时长
 */
public class AdQuality {
    private int adDidShownTime;
    private long startTime;
    private long loadCost;
    private long stayTime;
    private boolean exited;

    public void setAdDidShownTime(int adDidShownTime) {
        this.adDidShownTime = adDidShownTime;
    }

    public void startLoadLp() {
        startTime = System.currentTimeMillis();
    }

    public void endLoadLp() {
        // Ignored before startLoadLp and once a cost has been recorded, so repeated load-finished
        // events keep the first value.
        if (startTime > 0 && loadCost == 0) {
            loadCost = System.currentTimeMillis() - startTime;
        }
    }

    public void exit() {
        if (!exited && startTime > 0) {
            exited = true;
            // Measured from startLoadLp, so the stay time includes the load time; a start at 1000
            // and an exit at 6000 give 5000.
            stayTime = System.currentTimeMillis() - startTime;
        }
    }

    long getStayTime() {
        return stayTime;
    }

    JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("adDidShownTime", adDidShownTime);
        json.put("lpLoadCost", loadCost);
        json.put("lpStayTime", stayTime);
        return json;
    }
}
