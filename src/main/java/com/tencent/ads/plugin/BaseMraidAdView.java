/*
 * Abstract FrameLayout base for views that show a rich media ad. It keeps a RichMediaAdView
 * reference for subclasses to call back into the host, and requires subclasses to load the ad URL,
 * inject JavaScript, handle touch and react to video, landing page and app activity events.
 */
package com.tencent.ads.plugin;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseMraidAdView extends FrameLayout {

	/**
	 * Null when the one-argument constructor is used, until setRichMediaAdView is called;
	 * subclasses that call back into the host must allow for that.
	 */
	protected RichMediaAdView mRichMediaAdView;

	public static enum ActiveType {
		BACKGROUND, // 后台运行
		SCREEN_LOCK, // 锁屏
		SCREEN_LIGTH, // 亮屏
		LANDING_PAGE // 落地页
	}

	public BaseMraidAdView(final Context context) {
		this(context, null);
	}

	public BaseMraidAdView(final Context context, final RichMediaAdView richAdView) {
		super(context);
		mRichMediaAdView = richAdView;

	}

	public void setRichMediaAdView(final RichMediaAdView richAdView) {
		this.mRichMediaAdView = richAdView;
	}

	public abstract void loadRichAdUrl(String url);

	public abstract void destroy();

	public abstract void onVideoClosed();

	public abstract void onLandingPageClosed();

	public abstract void onVideoDurationChanged(int duration);

	public abstract void onApplicationBecomeActive(Enum<ActiveType> activeType);

	public abstract void onApplicationResignActive(Enum<ActiveType> activeType);

	// 注入JavaScript
	public abstract void injectJavaScript(String javascript);

	/**
	 * Default is a no-op, so subclasses only override it if they react to network changes.
	 */
	public void onNetworkStatusChange(final String status) {

	}

	public abstract boolean onTouchEvent(View v, MotionEvent e);

}
