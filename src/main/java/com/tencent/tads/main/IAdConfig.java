/*
 * Declares the settings a host applies to the ad SDK: test and logging switches, landing page and
 * UI options, request timeout, frequency and interval limits, URL intercept lists, and skip-ad
 * text and threshold. It also declares init and a shouldAutoPlay query. Ranges and units are not
 * fixed by the interface.
 */
package com.tencent.tads.main;

import java.util.List;

public interface IAdConfig 
{
	public static final String STOCK = "16";
	public static final int BROWSER = 0;
	public static final int WEBVIEW = 1;
	
	/**
	 * Declared without modifiers but, as an interface field, still public static final like the
	 * others.
	 */
	static final int NOT_SET = -99;
	public void setTestMode(boolean isTest);
	public void setSupportFullscreenClick(boolean supportFullscreenClick);
	public void setIsShowAdDetailButton(boolean isShowLpButton);
	public void setOpenLandingPageWay(int openLPWay);
	public void setAssetsPath(String assetPath);
	public void setAdRequestTimeout(int timeout);
	public void setUseFullScreenClick(boolean isUseFullScreen);
	public void setAppUI(boolean isShowTitleBar, boolean isShowBottomBar, boolean isShowProgressBar, boolean isShowSideBar, boolean isShowFullScreen,boolean isShowMenu);
	public void setLandingPageBackgroundColor(int landingPageBackgroundColor);
	public void setUseMma(boolean useMma);
	public void setAdServiceHandler(AdServiceHandler adServiceHandler);
	public void setShowAdLog(boolean isShowAdLog);
	public void setMaxAdFrequencyPerDay(int MaxAdFrequencyPerDay);
	public void setMaxAdAmount(int MaxAdAmount);
	public void setMinAdInterval(int MinAdInterval);
	public void setMaxSameAdInterval(int MaxSameAdInterval);
	public void setInterceptList(List<String> pattens,boolean isBlack);
	public void setMinVideoDurationForAd(int MinVideoDuration);
	public void setSkipAdThreshold (int second );
	public void setSkipAdText (String skipAdText );
	public void setAdDetailShowTime (int time);
	public void init();
	public void setEnableAdForCacheVideo(boolean isEnable);
	public void setEnableWarnerHaveAd(boolean isEnable);
	public boolean shouldAutoPlay();
}
