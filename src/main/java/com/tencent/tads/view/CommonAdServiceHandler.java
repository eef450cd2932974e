/*
 * Wraps another AdServiceHandler and forwards most calls to it unchanged, but changes the three
 * share calls so that they can share a locally cached image instead of a URL. Each share call
 * stores its arguments in one ShareEntity and passes it to launchShare. When the config asks for
 * local images and the file is not yet cached, launchShare shows a progress bar and starts a
 * download, or waits for a preload already running. onReceived then hides the bar and runs
 * launchShare again before doShare forwards the share. The fields shareEntity, isRequesting and
 * progressbarShown carry this state between the share call, the load callback and cancellation.
 */
package com.tencent.tads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ImageLoad;
import com.tencent.ads.service.LoadService;
import com.tencent.ads.utility.ImageCache;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.main.ICommonLPTitleBar;
import com.tencent.tads.main.SLog;

import java.io.File;

public class CommonAdServiceHandler implements AdServiceHandler,
		ImageLoad.LoadListener {
	private static final String TAG = "MraidAdView";

	/**
	 * Wrapped handler; every share, progress-bar and pass-through call ends up here.
	 */
	protected AdServiceHandler adServiceHandler;

	/**
	 * Only the latest share is kept: each share call overwrites it, and cancelling the progress
	 * bar sets it to null so a later onReceived does not share.
	 */
	private ShareEntity shareEntity = null;

	/**
	 * True from loadImage until onReceived or a cancel, so a share that starts meanwhile waits for
	 * that load instead of starting a second one.
	 */
	boolean isRequesting = false;

	/**
	 * Set only when launchShare shows the bar; onReceived resumes a share only while it is set, so
	 * a plain preload finishing just clears isRequesting.
	 */
	private boolean progressbarShown = false;

	public CommonAdServiceHandler(AdServiceHandler adServiceHandler) {
		this.adServiceHandler = adServiceHandler;

	}

	/**
	 * Warms the cache ahead of a share, and downloads only when checkCachedFile finds no usable
	 * file.
	 */
	public void preloadShareImage(String imgUrl) {

		/**
		 * 预加载分享图片
		 */
		String cacheName = ImageCache.getImageFileName(imgUrl);
		File cacheFile = new File(cacheName);
		if (checkCachedFile(cacheFile)) {
			SLog.i(TAG, "preload share img cache hint: " + cacheName);
		} else {
			SLog.i(TAG, "preload share img: " + imgUrl);
			loadImage(imgUrl);
		}
	}

	/**
	 * Returns true only for an existing file longer than zero bytes; a zero-length file is
	 * deleted, so it counts as a miss and the next load starts from nothing.
	 */
	public boolean checkCachedFile(File cache) {
		boolean isCached = false;
		if (cache.exists()) {
			if (cache.length() > 0) {
				isCached = true;
			} else {
				SLog.i(TAG, "wrong cachehint img size: ");
				cache.delete();
			}
		}
		return isCached;
	}

	protected void loadImage(String url) {
		// Set before the load starts, so a launchShare arriving mid-download sees it and waits.
		isRequesting = true;

		ImageLoad imageLoad = new ImageLoad(url);
		// Registers this handler so onReceived runs when the load completes.
		imageLoad.setLoadListener(this);
		LoadService.getInstance().loadImage(imageLoad);
	}

	@Override
	public void shareToWXFriend(Activity activity, String title,
			String subtitle, String articleUrl, String imgUrl,
			AdServiceListener listener) {
		shareEntity = new ShareEntity(ShareType.wxFriend);
		shareEntity.activity = activity;
		shareEntity.title = title;
		shareEntity.subtitle = subtitle;
		shareEntity.articleUrl = articleUrl;
		shareEntity.imgUrl = imgUrl;
		// Only the share panel forwards needRefresh, so the other two types leave it false.
		shareEntity.needRefresh = false;
		shareEntity.listener = listener;

		launchShare(shareEntity, true);
	}

	@Override
	public void shareToWXTimeLine(Activity activity, String title,
			String subtitle, String articleUrl, String imgUrl,
			AdServiceListener listener) {

		shareEntity = new ShareEntity(ShareType.wxCircle);
		shareEntity.activity = activity;
		shareEntity.title = title;
		shareEntity.subtitle = subtitle;
		shareEntity.articleUrl = articleUrl;
		shareEntity.imgUrl = imgUrl;
		shareEntity.listener = listener;
		shareEntity.needRefresh = false;

		launchShare(shareEntity, true);
	}

	@Override
	public void showSharePanel(Activity activity, String title, String subtitle,
			String articleUrl, String imgUrl, boolean isRefresh,
			AdServiceListener listener) {
		shareEntity = new ShareEntity(ShareType.sharePanel);
		shareEntity.activity = activity;
		shareEntity.title = title;
		shareEntity.subtitle = subtitle;
		shareEntity.articleUrl = articleUrl;
		shareEntity.imgUrl = imgUrl;
		shareEntity.needRefresh = isRefresh;
		shareEntity.listener = listener;

		launchShare(shareEntity, true);
	}

	protected void launchShare(final ShareEntity shareEntity, boolean retrieveImg) {
		// The cache path is used only when the config asks for it and imgUrl is non-empty;
		// otherwise the entity is forwarded unchanged.
		if (AppAdConfig.getInstance().useLocalImageForShare() && shareEntity.imgUrl != null && shareEntity.imgUrl.length() > 0) {
			String cacheName = ImageCache.getImageFileName(shareEntity.imgUrl);
			File cachedFile = new File(cacheName);
			// A file left by a load that is still running may be incomplete, so isRequesting
			// forces a wait even when the file already exists. An empty file is a miss.
			if (isRequesting || !checkCachedFile(cachedFile)) {
				// retrieveImg is true on the first pass and false when onReceived resumes, so a
				// second miss shares without an image instead of downloading again.
				if (retrieveImg) {
					progressbarShown = true;
					showProgressBar(shareEntity.activity,
							new AdServiceListener() {
								@Override
								public boolean handleShareResponse(
										ShareAction action, ShareItem item) {
									super.handleShareResponse(action, item);
									if (progressbarShown) {
										switch (action) {
										case fetchImgCancel:
											LoadService.getInstance().stop();
											SLog.i(TAG, "Progressbar canceld: ");
											CommonAdServiceHandler.this.shareEntity = null;
											isRequesting = false;
											progressbarShown = false;
											break;
										default:// do nothing;
											break;
										}
									}
									return true;
								}
							});
					// If a preload is already running, its onReceived resumes this share; no
					// second download is started.
					if (!isRequesting) {
						SLog.i(TAG, "Load img without preload: "
								+ shareEntity.imgUrl);
						loadImage(shareEntity.imgUrl);
					} else {
						SLog.i(TAG, "waiting for preload finish: "
								+ shareEntity.imgUrl);
					}
				} else {//empty imags
					// Shares with imgUrl cleared, so the image is left out.
					shareEntity.imgUrl = "";
					SLog.i(TAG, "Load img with empty image");
					doShare(shareEntity);
				}

			} else {
				SLog.i(TAG, "show pannel with share img cache hint: "
						+ shareEntity.imgUrl);
				// The forwarded imgUrl becomes the local cache file name from
				// ImageCache.getImageFileName in place of the remote URL.
				shareEntity.imgUrl = cacheName;
				doShare(shareEntity);
			}
		} else {
			doShare(shareEntity);
		}
	}

	/**
	 * Calls for friend and timeline shares run on the caller's thread; the panel call is posted to
	 * the activity's UI thread.
	 */
	protected void doShare(final ShareEntity shareEntity) {
		if (shareEntity != null) {
			switch (shareEntity.type) {
			case wxFriend:
				adServiceHandler.shareToWXFriend(shareEntity.activity,
						shareEntity.title, shareEntity.subtitle,
						shareEntity.articleUrl, shareEntity.imgUrl,
						shareEntity.listener);
				break;
			case wxCircle:
				adServiceHandler.shareToWXTimeLine(shareEntity.activity,
						shareEntity.title, shareEntity.subtitle,
						shareEntity.articleUrl, shareEntity.imgUrl,
						shareEntity.listener);
				break;
			case sharePanel:
				shareEntity.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(shareEntity != null){
							adServiceHandler.showSharePanel(shareEntity.activity,
									shareEntity.title, shareEntity.subtitle,
									shareEntity.articleUrl,
									shareEntity.imgUrl, shareEntity.needRefresh,
									shareEntity.listener);
						}
					}
				});

				break;
			default://do nothing
				break;
			}
		}
	}

	/**
	 * runOnUiThread lets this be called from a thread other than the UI thread; on the UI thread
	 * it runs at once.
	 */
	@Override
	public void showProgressBar(final Activity activity,
			final AdServiceListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adServiceHandler.showProgressBar(activity, listener);
			}
		});
	}

	@Override
	public void hideProgressBar(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adServiceHandler.hideProgressBar(activity);
			}
		});
	}

	/**
	 * This and the methods below pass straight through to the wrapped handler.
	 */
	@Override
	public void pauseActivity(Activity activity) {
		adServiceHandler.pauseActivity(activity);
	}

	@Override
	public void resumeActivity(Activity activity) {
		adServiceHandler.resumeActivity(activity);
	}

	@Override
	public void onReceived(Bitmap bitmap) {
		// Cleared first so the relaunch below does not treat the now-complete file as still
		// loading. Example: a preload is running and the user opens the panel, so isRequesting is
		// true and the bar is shown. Here isRequesting becomes false and the bar is hidden;
		// launchShare(false) then finds the file and doShare forwards its path.
		isRequesting = false;
		SLog.i(TAG, "Load img finished");
		if (shareEntity != null) {
			if (progressbarShown) {
				progressbarShown = false;
				hideProgressBar(shareEntity.activity);
				launchShare(shareEntity, false);
			}
		}
	}

	@Override
	public ICommonLPTitleBar customTitleBar(Context context) {
		return adServiceHandler.customTitleBar(context);
	}

	@Override
	public String fetchMid(Context context) {
		return this.adServiceHandler.fetchMid(context);
	}

	@Override
	public void showLoginPanel(Activity activity, String type, String callback) {
		this.adServiceHandler.showLoginPanel(activity, type, callback);
	}

	@Override
	public String getLoginStatus() {
		return this.adServiceHandler.getLoginStatus();
	}

	@Override
	public void registerLoginStatusListener(AdServiceListener listener) {
		this.adServiceHandler.registerLoginStatusListener(listener);
	}

	@Override
	public void unregisterLoginStatusListener(AdServiceListener listener) {
		this.adServiceHandler.unregisterLoginStatusListener(listener);
	}

	@Override
	public String createUriFromVid(String vid) {
		return this.adServiceHandler.createUriFromVid(vid);
	}

	@Override
	public boolean handleIntentUri(Context context, String uri) {
		return this.adServiceHandler.handleIntentUri(context, uri);
	}

	/**
	 * Selects which wrapped share method doShare calls.
	 */
	enum ShareType {
		wxFriend, wxCircle, sharePanel
	}

	/**
	 * Inner class holding one share call's arguments until the image is ready.
	 */
	class ShareEntity {

		ShareType type;

		Activity activity;
		String title;
		String subtitle;
		String articleUrl;
		String imgUrl;
		boolean needRefresh;
		AdServiceListener listener;

		ShareEntity(ShareType type) {
			this.type = type;
		}

	}

}
