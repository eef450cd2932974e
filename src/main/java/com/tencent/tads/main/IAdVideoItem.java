/*
 * Declares getters only, so hosts read an ad video through it.
 */
package com.tencent.tads.main;

import java.util.ArrayList;

/**
 * 宿主取到的广告视频: vid, 播放地址和时长(ms)
 */
public interface IAdVideoItem {
    String getVid();

    ArrayList<String> getUrlList();

    int getDuration();
}
