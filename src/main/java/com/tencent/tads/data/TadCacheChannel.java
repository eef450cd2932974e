/*
 * Serializable snapshot of channel ads that TadCache writes to channel.dat. It holds a map of
 * channel entries, a map of orders and the focus-image play round, each set and read through plain
 * accessors.
 */
package com.tencent.tads.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 缓存的频道广告: 频道索引, 订单和焦点图轮播序号
 */
public class TadCacheChannel implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<String, ChannelAdItem> channelMap;
    private HashMap<String, TadOrder> orderMap;
    private TadPlayRound playRound;

    public HashMap<String, ChannelAdItem> getChannelMap() {
        // Returns the field itself, so changes made through the returned map alter this snapshot.
        return channelMap;
    }

    public void setChannelMap(HashMap<String, ChannelAdItem> channelMap) {
        this.channelMap = channelMap;
    }

    public HashMap<String, TadOrder> getOrderMap() {
        return orderMap;
    }

    public void setOrderMap(HashMap<String, TadOrder> orderMap) {
        this.orderMap = orderMap;
    }

    public TadPlayRound getPlayRound() {
        return playRound;
    }

    public void setPlayRound(TadPlayRound playRound) {
        this.playRound = playRound;
    }

    @Override
    public String toString() {
        // Prints only the order keys, not the orders themselves, and prints a null order map as
        // null.
        return "TadCacheChannel{channels=" + channelMap + ", orders=" + (orderMap == null ? null : orderMap.keySet()) + "}";
    }
}
