package com.tencent.ads.plugin;

/**
 * Callbacks a rich media ad view uses to reach its host, such as controlling the splash countdown,
 * playback and removal.
 */
public interface RichMediaAdView {

	void cancelSplashAdCountdown();

	float getVideoPlayedProgress();

	String getParams();

	String getUserKey();

	void setObjectViewable(int objectId, boolean viewable);

	void viewMore(String url);

	void onRichMediaPageLoaded(boolean successful);

	void onH5StageReady();

	void onH5SkipAd();

	void removeRichAd();// 删除RichMediaAdView

	/**
	 * Takes the ad vids as an array and the name of the page's JavaScript function that receives their play URLs.
	 */
	void getUrlsForVids(String[] vidArray, String callback);// 获取vid对应的视频播放地址

	void pause();

	void resume();

	void richMediaViewPing();

}
