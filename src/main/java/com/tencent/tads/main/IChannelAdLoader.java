/*
 * Declares access to one channel's stream ads and empty slots, a settable current channel, and
 * clearing.
 */
package com.tencent.tads.main;

import java.util.ArrayList;

/**
 * 一个频道的信息流广告
 */
public interface IChannelAdLoader {
    void clear();

    ArrayList<ITadEmptyItem> getStreamEmptyAds();

    ArrayList<ITadOrder> getStreamAds();

    String getChannel();

    String getCurrentChannel();

    void setCurrentChannel(String currentChannel);
}
