/*
 * Declares the host-facing ad utility API: channel and stream ad loading, impression binding,
 * activity lifecycle hooks, click and mind pings, screen metrics, splash ad requests and video
 * lookup by vid. Asynchronous results come back through the nested VideoUrlCallback and
 * OnSplashAdShowListener interfaces. Its constants are implicitly public static final.
 */
package com.tencent.tads.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

public interface IAdUtil {
    int LOID_NEWS_FLOW = 1;
    String DEFAULT_CHANNEL_ID = "stock_msg_top";

    /**
     * 设置当前频道
     */
    void setCurChannelId(String channelId);

    /**
     * 添加需要拉取广告的频道
     */
    void addChannelAd(IChannelAdLoader channelAdLoader);

    /**
     * 添加需要绑定的广告
     */
    void addImpressionItem(View container, View clickThat, Object adData, int loid);

    /**
     * 页面onResume生命周期中调用
     *
     * @param context
     */
    void changeAppStatus(Context context);

    /**
     * 页面finish或destory时调用
     */
    void clearActivity();

    /**
     * Cookie信息配置
     */
    void cookiePingBanner(Context context, Intent intent);

    /**
     * 设置qq
     */
    void updateQQ(String qq);

    /**
     * 发送点击ping
     */
    void doClickPing(String oid);

    /**
     * 是否为wifi网络
     */
    boolean isWifi();

    /**
     * 更新当前Activity
     */
    void updateActivity(Activity activity);

    /**
     * 根据vid获取视频信息
     */
    void getVideoItemByVid(String vid, VideoUrlCallback videoUrlCallback);

    /**
     * 将dip转为px
     */
    int dip2px(int dp);

    float getSdensity();

    int getSheight();

    int getSwidth();

    /**
     * 开屏web页动画
     */
    void setSplashLPAnimIDs(int anim01, int anim02, int anim03, int anim04);

    /**
     * 请求开屏广告
     */
    void requestSplashAd(OnSplashAdShowListener onSplashAdShowListener, Context context);

    /**
     * 停止广告请求
     */
    void stopADService();

    void startADActivity(Context context, ITadOrder order);

    void doMindPing(String requestUrl, String type);

    /**
     * 视频信息回调
     */
    public interface VideoUrlCallback {
        /**
         * Receives the video item looked up by getVideoItemByVid; no failure callback is declared.
         */
        public void onSuccess(IAdVideoItem adVideoItem);
    }

    /**
     * 开屏回调
     */
    public interface OnSplashAdShowListener {

        /**
         * Of the four splash outcomes, only onStart carries the ad view and its ISplashAd.
         */
        public void onEnd();

        public void onStart(View view, ISplashAd splashAd);

        public void onNonAd();

        public void onJump();
    }

    /**
     * Default stream ad size: 640 wide by 330 high.
     */
    int DEFAULT_STREAM_HEIGHT = 330;
    int DEFAULT_STREAM_WIDTH = 640;


    String ACTID_TYPE_STREAM_AD_VIDEO_START = "10243";
    String ACTID_TYPE_STREAM_AD_VIDEO_FINISH = "10244";

    /**
     * 请求信息流广告
     */
    public void getStreamAd(IChannelAdLoader channelAdLoader);

    /**
     * 更新信息流广告状态
     */
    public void updateStreamAd(ArrayList<String> oids);
}
