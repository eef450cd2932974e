/*
 * Static factory that builds the MRAID implementation of BaseMraidAdView, passing every argument
 * unchanged to the MraidAdView constructor, so callers depend only on the base type.
 */
package com.tencent.ads.plugin;

import android.content.Context;
import android.widget.FrameLayout;

import com.tencent.ads.mraid.MraidAdView;
import com.tencent.tads.main.AdServiceHandler;

/**
 * 创建富媒体广告视图
 */
public class MraidAdViewFactory {

	public static BaseMraidAdView createMraidAdView(Context context, RichMediaAdView richMediaAdView,
			FrameLayout expandContainer, AdServiceHandler adServiceHandler, boolean useSafeInterface,
			boolean isSplash) {
		return new MraidAdView(context, richMediaAdView, expandContainer, adServiceHandler, useSafeInterface,
				isSplash);
	}
}
