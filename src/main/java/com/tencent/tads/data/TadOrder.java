/*
 * Holds one ad order's data, read through the ITadOrder getters, and is saved with Java
 * serialization, which skips the transient fields. The copy constructor duplicates an order,
 * giving the copy its own share info and its own tracking lists. isSameOrder treats two orders as
 * the same when their seq, oid and cid match. toString joins the main fields with commas for
 * logging, and adds three video fields only when loid is 0.
 */
package com.tencent.tads.data;

import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tencent Ads SDK Orders Serializable data.
 */
public class TadOrder implements ITadOrder, Serializable {

    /**
     * Fixed so that orders serialized earlier can still be read back as long as this value stays
     * the same.
     */
    private static final long serialVersionUID = -1178440929417172058L;

    public String oid;
    public String cid;
    public String soid;
    public String loc;
    /**
     * Transient fields are not written by serialization, so after deserialization loid reads 0 and
     * channel reads null.
     */
    public transient int loid;
    public transient String channel;
    public String monitorUrl;
    public String beginDate;
    public String endDate;
    public String resourceUrl0;
    public String bannerUrl;
    public String resourceUrl1;
    public String url;
    public String title;
    public String navTitle;
    public String abstractStr;
    public String text;
    /**
     * Default label returned by getIcon until a caller or the copy constructor replaces it.
     */
    public String icon = "广告";
    public String thumbnails;
    public String playVid;
    public String videoVid;
    public String pingData;
    public String clickData;
    public int subType;
    public int fodderWidth;
    public int fodderHeight;
    public int openSchemeType;
    public int timelife;
    public int h5TimeLife;
    public int bannerTimeLife;
    public int volume;
    public int openUrlType;
    public int videoTimeLife;
    /**
     * Read from the AdConfig singleton each time an order is built, so every order creation
     * touches AdConfig.getInstance().
     */
    public int pvType = AdConfig.getInstance().getPvType();

    /**
     * Position of the order, starting at 1. It is part of isSameOrder's identity, and
     * AdSingleLoader.setPosition overwrites it.
     */
    public int seq = 1;
    /**
     * pv限制
     */
    public int pvLimit = -1;
    /**
     * Frequency Capping，pv频次限制
     */
    public int pvFcs = -1;

    /**
     * Set to the current time only by the no-arg constructor; the copy constructor keeps the
     * source's value.
     */
    public long createTime;
    public AdShareInfo shareInfo = null;

    public ArrayList<String> mmaExpApiList;
    public ArrayList<String> mmaExpSdkList;
    public ArrayList<String> mmaClkApiList;
    public ArrayList<String> mmaClkSdkList;
    public String advertiserName;
    public String advertiserLogo;

    /**
     * Checked by AdSingleLoader before pinging, so a set flag suppresses a repeat ping. Being
     * transient, they reset to false after deserialization.
     */
    public transient boolean isPv;
    public transient boolean isExposured;
    public transient String serverData;

    /**
     * Field initializers do not run on deserialization because the first non-serializable
     * superclass is Object, so a deserialized order has index 0, not 1.
     */
    public transient int index = 1;

    public transient String loadId;
    public transient String reqId;

    public TadOrder() {
        createTime = System.currentTimeMillis();
    }

    /**
     * A null argument leaves only the field initializers applied, so createTime stays 0. isPv,
     * isExposured, serverData, index, loadId and reqId are not copied from the source.
     */
    public TadOrder(TadOrder order) {
        if (order != null) {
            this.oid = order.oid;
            this.cid = order.cid;
            this.soid = order.soid;
            this.loc = order.loc;
            this.loid = order.loid;
            this.channel = order.channel;
            this.monitorUrl = order.monitorUrl;
            this.beginDate = order.beginDate;
            this.endDate = order.endDate;
            this.resourceUrl0 = order.resourceUrl0;
            this.bannerUrl = order.bannerUrl;
            this.resourceUrl1 = order.resourceUrl1;
            this.url = order.url;
            this.title = order.title;
            this.navTitle = order.navTitle;
            this.abstractStr = order.abstractStr;
            this.text = order.text;
            this.icon = order.icon;
            this.thumbnails = order.thumbnails;
            this.playVid = order.playVid;
            this.videoVid = order.videoVid;
            this.pingData = order.pingData;
            this.clickData = order.clickData;
            this.subType = order.subType;
            this.fodderWidth = order.fodderWidth;
            this.fodderHeight = order.fodderHeight;
            this.openSchemeType = order.openSchemeType;
            this.timelife = order.timelife;
            this.h5TimeLife = order.h5TimeLife;
            this.bannerTimeLife = order.bannerTimeLife;
            this.seq = order.seq;
            this.volume = order.volume;
            this.openUrlType = order.openUrlType;
            this.videoTimeLife = order.videoTimeLife;
            this.pvLimit = order.pvLimit;
            this.pvFcs = order.pvFcs;
            this.pvType = order.pvType;
            this.createTime = order.createTime;
            // shareInfo is rebuilt from its four getters, so the copy never holds the same
            // AdShareInfo instance as the source.
            if (order.shareInfo == null) {
                this.shareInfo = null;
            } else {
                this.shareInfo = new AdShareInfo(order.shareInfo.getLogo(),
                        order.shareInfo.getTitle(), order.shareInfo.getSubtitle(), order.shareInfo.getUrl());
            }
            // Each list is copied into a new ArrayList, so adding to or removing from the copy's
            // list leaves the source list unchanged. A null list stays null.
            if (order.mmaExpApiList == null) {
                this.mmaExpApiList = null;
            } else {
                this.mmaExpApiList = new ArrayList<String>();
                this.mmaExpApiList.addAll(order.mmaExpApiList);
            }
            if (order.mmaExpSdkList == null) {
                this.mmaExpSdkList = null;
            } else {
                this.mmaExpSdkList = new ArrayList<String>();
                this.mmaExpSdkList.addAll(order.mmaExpSdkList);
            }
            if (order.mmaClkApiList == null) {
                this.mmaClkApiList = null;
            } else {
                this.mmaClkApiList = new ArrayList<String>();
                this.mmaClkApiList.addAll(order.mmaClkApiList);
            }
            if (order.mmaClkSdkList == null) {
                this.mmaClkSdkList = null;
            } else {
                this.mmaClkSdkList = new ArrayList<String>();
                this.mmaClkSdkList.addAll(order.mmaClkSdkList);
            }
            this.advertiserName = order.advertiserName;
            this.advertiserLogo = order.advertiserLogo;
        }
    }

    /**
     * Returns false whenever either order is null. Otherwise seq must be equal and oid, then cid,
     * must match ignoring case. For example, seq 1 with oid "A1" and seq 1 with oid "a1" and equal
     * cids match, but seq 2 against seq 1 never does.
     */
    public static boolean isSameOrder(TadOrder o1, TadOrder o2) {
        if ((o1 != null) && (o2 != null)) {
            if (o1.seq == o2.seq) {
                boolean eq = TadUtil.isSameIgnoreCase(o1.oid, o2.oid);
                if (eq) {
                    return TadUtil.isSameIgnoreCase(o1.cid, o2.cid);
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(oid).append(",").append(cid);
        builder.append(",").append(loc).append(",").append(channel);
        builder.append(",").append(loid).append(",").append(serverData).append(",");
        builder.append(pvLimit).append(",").append(pvFcs).append(",");
        builder.append(seq).append(",").append(index);
        // Only orders with loid 0 get volume, playVid and videoTimeLife in the string, so the
        // number of comma-separated fields differs by loid.
        if (loid == 0) {
            builder.append(",").append(volume).append(",").append(playVid).append(",").append(videoTimeLife);
        }
        builder.append(",").append(loadId).append(",").append(reqId);
        builder.append(",").append(advertiserName).append(",").append(advertiserLogo);
        return builder.toString();
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public int getFodderWidth() {
        return fodderWidth;
    }

    @Override
    public int getFodderHeight() {
        return fodderHeight;
    }

    @Override
    public String getPlayVid() {
        return playVid;
    }

    @Override
    public String getResourceUrl0() {
        return resourceUrl0;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAbstractStr() {
        return abstractStr;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public boolean isStreamSmall() {
        // Within the news-flow loid, subType 10, 11 and 12 select the small, large and video
        // stream layouts respectively.
        return loid == IAdUtil.LOID_NEWS_FLOW && subType == 10;
    }

    @Override
    public boolean isStreamLarge() {
        return loid == IAdUtil.LOID_NEWS_FLOW && subType == 11;
    }

    @Override
    public boolean isStreamVideo() {
        return loid == IAdUtil.LOID_NEWS_FLOW && subType == 12;
    }

}
