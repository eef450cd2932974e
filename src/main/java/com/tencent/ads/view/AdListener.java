/*
 * Callbacks the host implements: it receives ads or a failure, supplies its device type and play
 * position, and gets skip, return, full-screen, landing-page and pause or resume events.
 */
package com.tencent.ads.view;

import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.AdVideoItem;

import java.util.ArrayList;

/**
 * 宿主播放器实现的回调: 收到广告、播放进度和各种界面事件
 */
public interface AdListener {
    /**
     * 设备类型, 随广告请求上报
     */
    int getDevice();

    void onFailed(ErrorCode errorCode);

    void onReceiveAd(AdVideoItem[] adVideoItems, int adType);

    void onGetTickerInfoList(ArrayList<AdTickerInfo> tickerInfoList);

    /**
     * 广告序列已播放的位置, 单位ms
     */
    int reportPlayPosition();

    void onSkipAdClicked();

    void onForceSkipAd();

    void onReturnClicked();

    void onFullScreenClicked();

    void onLandingViewWillPresent();

    void onLandingViewPresented();

    void onLandingViewClosed();

    void onPauseAdApplied();

    void onResumeAdApplied();

    void onIvbDestoryed();
}
