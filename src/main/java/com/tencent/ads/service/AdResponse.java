/*
 * Holds the outcome of one ad request. The identifiers it was made for are set at construction,
 * and the ad items, video duration, flags and ticker points are filled in through setters
 * afterwards. The static filter trims ticker points against the AdConfig singleton before they are
 * stored, and isPreload reads through to the originating AdRequest.
 */
package com.tencent.ads.service;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdParam;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;

/**
 * 一次广告请求的结果
 */
public class AdResponse {
    private AdRequest adRequest;
    private String vid;
    private String cid;
    private String aid;
    private String oaid;
    private int type;
    private AdItem[] adItemArray;
    private int videoDuration;
    private String isVip;
    private String adFlag;
    private String tpid;
    private ArrayList<AdTickerInfo> tickerInfoList;

    public AdResponse(AdRequest adRequest, String vid, String cid, String aid, String oaid, int type) {
        this.adRequest = adRequest;
        this.vid = vid;
        this.cid = cid;
        this.aid = aid;
        this.oaid = oaid;
        this.type = type;
    }

    /**
     * 只保留配置中开启的时间点类型, 且时间不早于该类型的片头时长
     */
    public static ArrayList<AdTickerInfo> getFilteredTickerInfoList(ArrayList<AdTickerInfo> list) {
        // A null input gives an empty list, never null, so callers can iterate the result
        // directly.
        ArrayList<AdTickerInfo> result = new ArrayList<AdTickerInfo>();
        if (list == null) {
            return result;
        }
        AdConfig config = AdConfig.getInstance();
        for (AdTickerInfo info : list) {
            // Mid-roll and IVB tickers map to their own config codes; every other ad type falls
            // back to the corner-sign code.
            String code = info.getAdType() == AdView.TYPE_MIDROLL ? AdParam.AD_TYPE_MIDROLL_VALUE
                    : info.getAdType() == AdView.TYPE_IVB ? AdParam.AD_TYPE_IVB_VALUE : AdParam.AD_TYPE_CORNER_SIGN_VALUE;
            // A ticker is kept only if its type is enabled and it does not fall inside the head
            // duration: with a head duration of 30, a ticker at 20 is dropped and one at 30 is
            // kept.
            if (config.isFeatureEnable(code) && info.getTime() >= config.getAdHeadDuration(code)) {
                result.add(info);
            }
        }
        return result;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public String getVid() {
        return vid;
    }

    public String getCid() {
        return cid;
    }

    public String getAid() {
        return aid;
    }

    public String getOaid() {
        return oaid;
    }

    public int getType() {
        return type;
    }

    public AdItem[] getAdItemArray() {
        // Returns the stored array itself, so any change the caller makes is visible through this
        // response.
        return adItemArray;
    }

    public void setAdItemArray(AdItem[] adItemArray) {
        this.adItemArray = adItemArray;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getIsVip() {
        return isVip;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public String getAdFlag() {
        return adFlag;
    }

    public void setAdFlag(String adFlag) {
        this.adFlag = adFlag;
    }

    public String getTpid() {
        return tpid;
    }

    public void setTpid(String tpid) {
        this.tpid = tpid;
    }

    public ArrayList<AdTickerInfo> getTickerInfoList() {
        return tickerInfoList;
    }

    public void setTickerInfoList(ArrayList<AdTickerInfo> tickerInfoList) {
        this.tickerInfoList = tickerInfoList;
    }

    public boolean isPreload() {
        // False when the response was built without a request.
        return adRequest != null && adRequest.isPreload();
    }
}
