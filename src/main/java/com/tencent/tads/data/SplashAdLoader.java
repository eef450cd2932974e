/*
 * Turns one TadOrder into the values a splash screen needs: display type, countdown lengths, local
 * video, H5 or banner paths, image size, texts and jump data. setOrder picks the display type and
 * falls back to the image type when the requested video or H5 file is not cached locally, then
 * marks an image splash invalid (-1) when its image bounds cannot be read. isValidSplash reports
 * whether that succeeded, and onPageShown sends the exposure pings for the order and for the
 * optional emptyItem. The getters only return what setOrder stored.
 */
package com.tencent.tads.data;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.tads.fodder.TadH5Manager;
import com.tencent.tads.fodder.TadImageManager;
import com.tencent.tads.fodder.TadVideoManager;
import com.tencent.tads.main.ISplashAd;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开屏广告数据
 * 
 */
public class SplashAdLoader extends TadLoader implements ISplashAd {

	public static final int SPLASH_TIME_SKIP = 5 * 1000; // 超时时间
	public static final int BANNER_TIMEOUT = 5 * 1000;

	private String title; // 标题
	private String desc; // 描述

	private String url; // 落地页
	private String icon; // icon
	private int openSchemeType; // 应用跳转类型
	private String openSchemeData; // 应用跳转数据

	private String linkToVid; // 视频vid
	private String videoPath; // 视频path
	private int volume; // 视频声音
	private String h5Path; // H5路径

	private int width; // 开屏宽度
	private int height; // 开屏高度
	private int timelife = SPLASH_TIME_SKIP;
	// 开屏类型: 0图片, 1视频, 2 H5, -1无效
	public int type = -1;
	public TadEmptyItem emptyItem;
	private TadOrder order;
	private int bannerTimeLife = BANNER_TIMEOUT;
	private String bannerPath = "";
	public boolean isWaiting = true;
    public boolean isLviewFinished;
	/**
	 * A null order or a type outside 0..2 returns early and leaves every field as it was. Server
	 * lifetimes are in seconds and stored in milliseconds: videoTimeLife 3 gives timelife 3000.
	 */
	public void setOrder(TadOrder order, int type) {
		if (order != null) {
			switch (type) {
			case 0:
				timelife = order.timelife * 1000;
				this.type = type;
				break;
			case 1:
				timelife = order.videoTimeLife * 1000;
				// 无本地视频文件时以图片兜底
				if (order.volume >= 0 && order.volume <= 100) {
					this.volume = order.volume;
				}
				this.videoPath = TadVideoManager.get().getFileName(
						order.playVid);
				if (TextUtils.isEmpty(videoPath)) {
					// With no local video the type becomes image, but timelife still holds the
					// video lifetime computed above.
					this.type = 0;
				} else {
					this.type = type;
				}
				break;
			case 2:
				timelife = order.h5TimeLife * 1000;
				// The cached H5 file is looked up by the MD5 of resourceUrl1.
				this.h5Path = TadH5Manager.get().getFileName(
						TadUtil.toMd5(order.resourceUrl1));
				if (TextUtils.isEmpty(h5Path)) {
					this.type = 0;
				} else {
					this.type = type;
				}
				break;
			default:
				return;
			}

			// A zero or negative lifetime, such as h5TimeLife 0, falls back to 5000 ms.
			if (timelife <= 0) {
				timelife = SPLASH_TIME_SKIP;
			}

			// banner倒计时
			if (order.bannerTimeLife > 0) {
				// Without a positive banner lifetime the 5000 ms default is kept.
				bannerTimeLife = order.bannerTimeLife * 1000;
			}

			// banner图片
			if (!TextUtils.isEmpty(order.bannerUrl)) {
				bannerPath = TadImageManager.get().getExternalFileName(
						order.bannerUrl);
				// When the cached banner is missing or fails validateFile, the remote URL is used
				// instead, so bannerPath may hold either a file path or a URL.
				if (TextUtils.isEmpty(bannerPath)
						|| !TadImageManager.get().validateFile(order.bannerUrl,
								bannerPath)) {
					bannerPath = order.bannerUrl;
				}
			}

			this.order = order;
			this.title = order.title;
			this.desc = order.abstractStr;
			this.url = order.url;
			this.icon = order.icon;

			this.openSchemeType = order.openSchemeType;
			this.linkToVid = order.videoVid;

			// The jump data depends on openSchemeType, not on the display type chosen above.
			this.openSchemeData = createSchemeData(order, openSchemeType);

			// Width and height always come from resourceUrl0, even for video and H5 splashes.
			BitmapFactory.Options opt = TadImageManager.get().decodeBitmapBounds(
					this.order.resourceUrl0);
			this.height = opt.outHeight;
			this.width = opt.outWidth;
			// Only the image type is invalidated by bad bounds; video and H5 keep their type
			// whatever the decoded size.
			if (this.type == 0 && (height <= 0
					|| width <= 0)) {
				this.type = -1;
			}

		}
	}

	/**
	 * 创建开屏应用跳转数据
	 * 
	 * @param order
	 * @param type
	 * @return
	 */
	private String createSchemeData(TadOrder order, int type) {
		// Type 0 yields JSON with the landing URL and oid, but only when url is non-empty; type 1
		// asks the ad service handler to build a URI from videoVid; type 2 returns videoVid as is.
		// Any other type, a missing handler or a JSONException leaves the empty string.
		String result = "";
		switch (type) {
		case 0:
			// 落地页需要OID
			if (!TextUtils.isEmpty(order.url)) {
				JSONObject landingPageJson = new JSONObject();
				try {
					landingPageJson.put("AD_LANDING_PAGE_URL", order.url);
					landingPageJson.put("AD_LANDING_PAGE_OERDER", order.oid);
					result = landingPageJson.toString();
				} catch (JSONException e) {
					SLog.e(getClass().getName(), e.getMessage());
				}
			}
			break;
		case 1:
			// 通过vid生成跳转uri
			if (AppAdConfig.getInstance().getAdServiceHandler() != null) {
				result = AppAdConfig.getInstance().getAdServiceHandler().createUriFromVid(order.videoVid);
			}
			break;
		case 2:
			result = order.videoVid;
			break;
		}
		return result;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getUrl() {
		return url;
	}

	public String getIcon() {
		return icon;
	}

	public TadOrder getOrder() {
		return order;
	}

	public String getLinkToVid() {
		return linkToVid;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getH5Path() {
		return h5Path;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isValidSplash() {
		// Type -1, the default and the result of unreadable image bounds, makes the splash invalid
		// even when an order is set.
		return order != null
				&& (type == 0
						|| type == 1 || type == 2);
	}

	@Override
	public int getTimelife() {
		return timelife;
	}

	@Override
	public int getOpenSchemeType() {
		return this.openSchemeType;
	}

	@Override
	public String getOpenSchemeData() {
		return this.openSchemeData;
	}

	@Override
	public String getBannerPath() {
		return bannerPath;
	}

	@Override
	public int getBannerTimelife() {
		return bannerTimeLife;
	}

	@Override
	public void onPageShown() {
		// Each unexposed item gets two pings, first with true and then with false.
		if (order != null && !order.isExposured) {
			TadPing.pingExposure(order, true);
			TadPing.pingExposure(order, false);
		}

		if (emptyItem != null && !emptyItem.isExposured) {
			TadPing.pingEmpty(emptyItem, true);
			TadPing.pingEmpty(emptyItem, false);
		}
		// Runs even when neither an order nor an empty item is set.
		this.reportDp3();
	}
	
	@Override
	public String toString() {
		// xxx@SPLASH:0{TadOrder}
		return String.valueOf(channel) + "@SPLASH:" + type + order;
	}

    @Override
    public String getOid() {
        // Requires setOrder to have stored an order.
        return order.getOid();
    }
}
