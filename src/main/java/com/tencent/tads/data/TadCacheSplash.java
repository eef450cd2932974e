/*
 * Serializable snapshot of splash ads that TadCache writes to splash.dat. It holds the splash item
 * map, the orders keyed by string, and an integer play round that can only be set.
 */
package com.tencent.tads.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 缓存的开屏广告: 按日期的索引, 订单和轮播序号
 */
public class TadCacheSplash implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<String, TadItem> splashAdMap;
    private HashMap<String, TadOrder> orderMap;
    private int playRound;

    public HashMap<String, TadItem> getSplashAdMap() {
        // Returns the live map rather than a copy, so edits through it change this snapshot.
        return splashAdMap;
    }

    public void setSplashAdMap(HashMap<String, TadItem> splashAdMap) {
        this.splashAdMap = splashAdMap;
    }

    public HashMap<String, TadOrder> getOrderMap() {
        return orderMap;
    }

    public void setOrderMap(HashMap<String, TadOrder> orderMap) {
        this.orderMap = orderMap;
    }

    public void setPlayRound(int playRound) {
        this.playRound = playRound;
    }

    @Override
    public String toString() {
        // Like the channel snapshot, prints only the order keys and tolerates a null order map.
        return "TadCacheSplash{index=" + splashAdMap + ", orders=" + (orderMap == null ? null : orderMap.keySet())
                + ", round=" + playRound + "}";
    }
}
