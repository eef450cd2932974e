/*
 * Singleton that stores the host app's settings through the IAdConfig setters and exposes getters
 * that the SDK reads at run time. Each value takes effect as soon as its setter runs. The numeric
 * settings start as NOT_SET, and AdService.preCheckAppConfig skips the daily-maximum and
 * minimum-interval checks while they stay NOT_SET. Several getters return fixed values instead of
 * stored settings, and shouldAutoPlay asks the AdConfig singleton instead of this object.
 */
package com.tencent.ads.service;

import android.graphics.Color;
import android.widget.ImageView;

import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.view.CommonAdServiceHandler;

import java.util.List;

/**
 * 宿主对广告SDK的设置: IAdConfig是设置入口, 这里同时提供SDK内部读取的取值
 */
public class AppAdConfig implements IAdConfig {

    /**
     * Background modes; getBGType always returns WINDOW_BG.
     */
    public enum BGTYPE {
        LAYOUT, WINDOW_BG
    }

    private static AppAdConfig instance;

    private boolean isTestMode;
    /**
     * Fullscreen click support, the detail button, and the return and fullscreen buttons all start
     * on until the host turns them off.
     */
    private boolean supportFullscreenClick = true;
    private boolean isShowAdDetailButton = true;
    /**
     * Landing pages open in a WebView unless the host picks another way.
     */
    private int openLandingPageWay = WEBVIEW;
    private String assetsPath;
    private int adRequestTimeout = NOT_SET;
    /**
     * Separate from supportFullscreenClick: this flag is read through useFullSrcnClickable and
     * starts off false.
     */
    private boolean useFullScreenClick = false;
    private boolean isShowReturn = true;
    private boolean isShowFullScrn = true;
    /**
     * An Android colour int; it stays white unless the host sets another colour.
     */
    private int landingPageBackgroundColor = Color.WHITE;
    private boolean useMma = true;
    private CommonAdServiceHandler adServiceHandler;
    /**
     * Per-day ad cap, checked in AdService.preCheckAppConfig against today's count in
     * AppConfigController.
     */
    private int maxAdFrequencyPerDay = NOT_SET;
    private int maxAdAmount = NOT_SET;
    /**
     * Minimum gap between two ads, in seconds, compared against the last play time.
     */
    private int minAdInterval = NOT_SET;
    private int maxSameAdInterval = NOT_SET;
    private List<String> interceptList;
    /**
     * Stored together with interceptList by setInterceptList; defaults to true.
     */
    private boolean isInterceptBlackList = true;
    /**
     * Like the other numeric settings, these return NOT_SET until the host calls the matching
     * setter.
     */
    private int minVideoDurationForAd = NOT_SET;
    private int skipAdThreshold = NOT_SET;
    private String skipAdText;
    private int adDetailShowTime = NOT_SET;
    private boolean enableAdForCacheVideo = true;
    /**
     * Set through setEnableWarnerHaveAd, read through shouldWarnerHaveAd, and starts as false.
     */
    private boolean enableWarnerHaveAd = false;

    private AppAdConfig() {
    }

    /**
     * Created lazily under the class lock, so every caller shares one configuration.
     */
    public static synchronized AppAdConfig getInstance() {
        if (instance == null) {
            instance = new AppAdConfig();
        }
        return instance;
    }

    /**
     * 各项设置在调用setter时即生效
     */
    @Override
    public void init() {
    }

    @Override
    public void setTestMode(boolean isTest) {
        this.isTestMode = isTest;
    }

    @Override
    public void setSupportFullscreenClick(boolean supportFullscreenClick) {
        this.supportFullscreenClick = supportFullscreenClick;
    }

    public boolean isSupportFullscreenClick() {
        return supportFullscreenClick;
    }

    @Override
    public void setIsShowAdDetailButton(boolean isShowLpButton) {
        this.isShowAdDetailButton = isShowLpButton;
    }

    public boolean isShowAdDetailButton() {
        return isShowAdDetailButton;
    }

    /**
     * Same value as isShowAdDetailButton, under a second name.
     */
    public boolean isShowDetail() {
        return isShowAdDetailButton;
    }

    @Override
    public void setOpenLandingPageWay(int openLPWay) {
        this.openLandingPageWay = openLPWay;
    }

    public int getOpenLandingPageWay() {
        return openLandingPageWay;
    }

    @Override
    public void setAssetsPath(String assetPath) {
        this.assetsPath = assetPath;
    }

    @Override
    public void setAdRequestTimeout(int timeout) {
        this.adRequestTimeout = timeout;
    }

    @Override
    public void setUseFullScreenClick(boolean isUseFullScreen) {
        this.useFullScreenClick = isUseFullScreen;
    }

    public boolean useFullSrcnClickable() {
        return useFullScreenClick;
    }

    @Override
    public void setAppUI(boolean isShowTitleBar, boolean isShowBottomBar, boolean isShowProgressBar,
            boolean isShowSideBar, boolean isShowFullScreen, boolean isShowMenu) {
        this.isShowReturn = isShowTitleBar;
        this.isShowFullScrn = isShowFullScreen;
    }

    public boolean isShowReturn() {
        return isShowReturn;
    }

    public boolean isShowFullScrn() {
        return isShowFullScrn;
    }

    /**
     * The volume, countdown and skip controls are always reported as shown; no setter changes
     * them.
     */
    public boolean isShowVolume() {
        return true;
    }

    public boolean isShowCountDown() {
        return true;
    }

    public boolean isShowSkip() {
        return true;
    }

    @Override
    public void setLandingPageBackgroundColor(int landingPageBackgroundColor) {
        this.landingPageBackgroundColor = landingPageBackgroundColor;
    }

    public int getLandingPageBackgroundColor() {
        return landingPageBackgroundColor;
    }

    @Override
    public void setUseMma(boolean useMma) {
        this.useMma = useMma;
    }

    public boolean isUseMma() {
        return useMma;
    }

    /**
     * 宿主的handler包装为CommonAdServiceHandler
     */
    @Override
    public void setAdServiceHandler(AdServiceHandler adServiceHandler) {
        // The host handler is wrapped in CommonAdServiceHandler, which AdStore.getMid calls;
        // passing null clears it.
        this.adServiceHandler = adServiceHandler == null ? null : new CommonAdServiceHandler(adServiceHandler);
    }

    public CommonAdServiceHandler getAdServiceHandler() {
        return adServiceHandler;
    }

    @Override
    public void setShowAdLog(boolean isShowAdLog) {
        // Forwarded straight to AdSetting; nothing is kept on this object, so there is no getter.
        AdSetting.enableAdLog(isShowAdLog);
    }

    @Override
    public void setMaxAdFrequencyPerDay(int maxAdFrequencyPerDay) {
        this.maxAdFrequencyPerDay = maxAdFrequencyPerDay;
    }

    public int getMaxAdFrequencyPerDay() {
        return maxAdFrequencyPerDay;
    }

    @Override
    public void setMaxAdAmount(int maxAdAmount) {
        this.maxAdAmount = maxAdAmount;
    }

    public int getMaxAdAmount() {
        return maxAdAmount;
    }

    @Override
    public void setMinAdInterval(int minAdInterval) {
        this.minAdInterval = minAdInterval;
    }

    public int getMinAdInterval() {
        return minAdInterval;
    }

    @Override
    public void setMaxSameAdInterval(int maxSameAdInterval) {
        this.maxSameAdInterval = maxSameAdInterval;
    }

    public int getMaxSameAdInterval() {
        return maxSameAdInterval;
    }

    @Override
    public void setInterceptList(List<String> pattens, boolean isBlack) {
        this.interceptList = pattens;
        this.isInterceptBlackList = isBlack;
    }

    public List<String> getInterceptList() {
        return interceptList;
    }

    public boolean isInterceptBlackList() {
        return isInterceptBlackList;
    }

    @Override
    public void setMinVideoDurationForAd(int minVideoDuration) {
        this.minVideoDurationForAd = minVideoDuration;
    }

    public int getMinVideoDurationForAd() {
        return minVideoDurationForAd;
    }

    @Override
    public void setSkipAdThreshold(int second) {
        this.skipAdThreshold = second;
    }

    public int getSkipAdThreshold() {
        return skipAdThreshold;
    }

    @Override
    public void setSkipAdText(String skipAdText) {
        this.skipAdText = skipAdText;
    }

    @Override
    public void setAdDetailShowTime(int time) {
        this.adDetailShowTime = time;
    }

    public int getAdDetailShowTime() {
        return adDetailShowTime;
    }

    @Override
    public void setEnableAdForCacheVideo(boolean isEnable) {
        this.enableAdForCacheVideo = isEnable;
    }

    @Override
    public void setEnableWarnerHaveAd(boolean isEnable) {
        this.enableWarnerHaveAd = isEnable;
    }

    public boolean shouldWarnerHaveAd() {
        return enableWarnerHaveAd;
    }

    @Override
    public boolean shouldAutoPlay() {
        // Answered by the AdConfig singleton rather than by any value held here.
        return AdConfig.getInstance().shouldAutoPlay();
    }

    /**
     * Fixed answers: rich media is supported, no local image is used for sharing, the background
     * resource id is 0, and images scale with CENTER_CROP.
     */
    public boolean isSupportRichMedia() {
        return true;
    }

    public boolean useLocalImageForShare() {
        return false;
    }

    public BGTYPE getBGType() {
        return BGTYPE.WINDOW_BG;
    }

    public int getBGResId() {
        return 0;
    }

    public ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.CENTER_CROP;
    }
}
