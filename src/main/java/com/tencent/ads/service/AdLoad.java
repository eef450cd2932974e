/*
 * Turns an AdRequest into an AdResponse. doRequest builds a VideoInfo from the request and copies
 * its ids, flags and duration into the response, the request and the AdMonitor. Missing ad ids or
 * a too-short video become an AdException. Otherwise the ad type selects the next stage:
 * getPauseAd loads an image, getIvbAd checks for an empty ad, and roll ads get video items either
 * inline or through getvMind. Each stage's timing is preset to -1 in the monitor and replaced by
 * the measured milliseconds only when the stage succeeds. cancel() is checked once, after the id
 * lookup.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.data.CacheHit;
import com.tencent.ads.data.VidInfo;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.utility.ImageCache;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.Collections;

public class AdLoad {

	/**
	 * A timing keeps this value when its stage throws, because each stage writes it before
	 * starting and overwrites it only on success.
	 */
	private static final long ERROR_TIME = -1; // 如果有错误发生，则该流程设置的耗时都为-1

	/**
	 * Set by cancel() and never reset. doRequest reads it only once, after the VideoInfo lookup,
	 * so the later stages still run once they have started.
	 */
	private boolean canceledStatus = false;

	private String vid;
	private String cid;
	private int type;
	private AdMonitor monitor;
	private AdRequestListener requestListener;
	private AdRequest req;

	/**
	 * vid, cid, type and monitor are copied once here, so later changes to req do not reach these
	 * fields. doRequest uses monitor without a null check, so the request must carry an AdMonitor.
	 */
	public AdLoad(AdRequest req) {
		this.req = req;
		vid = req.getVid();
		cid = req.getCid();
		type = req.getAdType();
		monitor = req.getAdMonitor();
	}

	/**
	 * 开始请求广告
	 * 
	 */
	public AdResponse doRequest() {
		// Read once. It is used only to report 0 instead of -1 for oid2url when the adaptor is 3
		// and no numeric timing came back.
		int adaptorValue = AdConfig.getInstance().getAdaptor();

		// 1,获取广告id
		monitor.setMovieId(req.getVid());

		// vid2aid
		req.setLviewRequested(true);
		// Preset so an exception thrown while VideoInfo is built or checked leaves aid2oid at -1.
		// The real cost, et - st, is recorded only on the uncancelled success path.
		monitor.setAid2oid(ERROR_TIME);
		long st = System.currentTimeMillis();
		VideoInfo lView = new VideoInfo(req);
		long et = System.currentTimeMillis();
		String aid = lView.getAid();
		String oaid = lView.getOaid();
		String videoDuration = lView.getVideoDuration();
		String isvip = lView.isVip();
		String adflag = lView.getAdFlag();
		String tpid = lView.getTpid();

		// The response is attached to the request before any check below runs, so req carries it
		// even when a later step throws.
		AdResponse ad = new AdResponse(req, vid, cid, aid, oaid, type);
		req.setAdResponse(ad);

		// For loading ads the ticker list is sorted in its natural order and a filtered copy is
		// handed to the listener right away, before any error check can abort the request.
		if (type == AdView.TYPE_LOADING && req.getAdListener() != null) {
			ArrayList<AdTickerInfo> list = lView.getTickerInfoList();
			Collections.sort(list);
			ad.setTickerInfoList(list);
			req.getAdListener().onGetTickerInfoList(AdResponse.getFilteredTickerInfoList(ad.getTickerInfoList()));
		}

		// 解析tpid
		ad.setTpid(req.getTpid());

		// 解析isvip
		ad.setIsVip(isvip);

		// 解析adflag
		ad.setAdFlag(adflag);

		// The tpid returned by the lookup replaces the request's tpid on the request, monitor and
		// response only when it is non-empty. Otherwise the response keeps req.getTpid().
		if (!TextUtils.isEmpty(tpid)) {
			req.setTpid(tpid);
			monitor.setTpid(tpid);
			ad.setTpid(tpid);
		}

		req.setAid(aid);
		monitor.setAid(aid);
		ErrorCode errRedirectCode = null;
		// The error is only recorded here, not thrown, so that a null item array can still take
		// priority with code 202. For example, aid "" with oaid "5" is not an error.
		boolean isAdIdEmpty = TextUtils.isEmpty(aid) && TextUtils.isEmpty(oaid);
		if (isAdIdEmpty) {
			// Users with pu 2 or 6 get code 200; everyone else gets 201.
			if (isVip()) {
				errRedirectCode = new ErrorCode(200, "User is vip.");
			} else {
				errRedirectCode = new ErrorCode(201, "transform adid from video vid failed.");
			}
		}

		// 视频时长
		int vdTime = 0;
		int minVideoDuration = AppAdConfig.getInstance().getMinVideoDurationForAd();
		SLog.d("MinVideoDuration: " + minVideoDuration);
		// A non-numeric duration leaves vdTime at 0, which skips the minimum-duration check
		// because that check only applies to positive durations.
		if (Utils.isNumeric(videoDuration)) {
			vdTime = Integer.parseInt(videoDuration);
		}
		ad.setVideoDuration(vdTime);
		monitor.setVideoDuration(vdTime);

		// 广告可能因为视频时长的原因，而返回一个错误
		if (type == AdView.TYPE_LOADING || type == AdView.TYPE_POSTROLL) {
			// Example: with a minimum of 15 and vdTime 10, a loading or postroll ad gets 605,
			// unless a 200 or 201 error is already set, since that error is kept.
			if (minVideoDuration != IAdConfig.NOT_SET) {
				// 非-99时，才进行这个判断
				if (vdTime > 0 && vdTime < minVideoDuration) {
					// 只对大于0的视频时长进行判断
					if (errRedirectCode == null) {
						// 如果当前errRedirectCode已经有值了，就不进行下面的赋值
						errRedirectCode = new ErrorCode(605,
								"The duration of current video is shorter than the MinVideoDurationForAd.");
					}
				}
			}
		}

		// The vid2aid timing is recorded only when aid is not "21" and the reported value is
		// numeric. Otherwise vid2aid is left unset by this method.
		if (!"21".equals(aid)) {
			if (Utils.isNumeric(lView.getVid2aid()))
				monitor.setVid2aid(Long.parseLong(lView.getVid2aid()));
		}

		// vid2aid相关 所有的错误码
		AdItem[] adItemArray = lView.getAdItem();
		ad.setAdItemArray(adItemArray);
		// Order of failure: a null item array always throws 202. Otherwise any pending id or
		// duration error is thrown, after the items have been stored on the response.
		if (adItemArray == null) {
			throw new AdException(new ErrorCode(202, "transform oid from adid failed."));
		} else {
			if (errRedirectCode != null) {
				ad.setAdItemArray(adItemArray);
				throw new AdException(errRedirectCode);
			}
		}
		// A cancelled request returns null and skips all type-specific work and the aid2oid
		// timing.
		if (isCanceled()) {
			ad = null;
		} else {

			// 视频插窗 暂停插窗 播贴片

			monitor.setAid2oid(et - st);
			monitor.setMerge(String.valueOf(lView.getMerged()));

			// Pause and in-video window ads look only at the first item. Loading, postroll and
			// midroll ads get video items, and any other type returns null.
			if (type == AdView.TYPE_PAUSE) {
				// 暂停
				ad = getPauseAd(ad, adItemArray);
			} else if (type == AdView.TYPE_IVB || type == AdView.TYPE_CORNER_SIGN) {
				// 插窗广告
				ad = getIvbAd(ad, adItemArray);
			} // 下面是播贴片
			else if (type == AdView.TYPE_LOADING || type == AdView.TYPE_POSTROLL || type == AdView.TYPE_MIDROLL) {
				// Without an HLS URL and without merged data, the play URLs need the separate
				// lookup in getvMind. Otherwise the URLs already arrived with VideoInfo and are
				// built inline below.
				if (TextUtils.isEmpty(lView.getHlsUrl()) && lView.getMerged() != 1) {
					ad = getvMind(videoDuration, ad, adItemArray);
				} else {
					// Example: a non-numeric oid2url with adaptor 3 is reported as 0; with any
					// other adaptor it is reported as -1.
					if (Utils.isNumeric(lView.getOid2url()))
						monitor.setOid2url(Long.parseLong(lView.getOid2url()));
					else {
						if (adaptorValue == 3) {
							monitor.setOid2url(0);
						} else {
							monitor.setOid2url(ERROR_TIME);
						}
					}

					String fmt = req.getFmt();
					boolean isUseVideoCache = AdConfig.getInstance().isEnableVideoCache();
					String format = lView.getId();
					String br = lView.getBr();
					// The format id and bitrate default to 0 when VideoInfo reports non-numeric
					// values.
					int codeFormat = 0;
					int codeRate = 0;
					if (Utils.isNumeric(format)) {
						codeFormat = Integer.parseInt(format);
					}
					if (Utils.isNumeric(br)) {
						codeRate = Integer.parseInt(br);
					}
					String cacheSavePath = null;
					boolean isHls = false;
					if (!TextUtils.isEmpty(lView.getHlsUrl())) {
						isHls = true;
					}
					// This single-element list is shared by every item when the stream is HLS, so
					// all items get the same URL.
					ArrayList<String> hlsUrlList = new ArrayList<String>();
					hlsUrlList.add(lView.getHlsUrl());
					// Null items and items without a vid get no AdVideoItem and no cache-hit
					// record.
					for (AdItem adItem : adItemArray) {
						if (adItem == null) {
							continue;
						}
						String vid = adItem.getVid();
						if (vid == null) {
							continue;
						}
						cacheSavePath = AdVideoCache.getCacheFileName(vid, fmt);// 查询数据库获取缓存保存路径
						AdVideoItem adVideoItem = new AdVideoItem(vid, fmt);
						adVideoItem.setDuration(adItem.getDuration());
						boolean isCacheHit = false;
						// A cached local file is used only for non-HLS streams with video caching
						// enabled and a cache entry found; its path becomes the only URL.
						if (!isHls && isUseVideoCache && cacheSavePath != null) {
							adVideoItem.setSavePath(cacheSavePath);
							ArrayList<String> cacheArrayList = new ArrayList<String>();
							cacheArrayList.add(cacheSavePath);
							adVideoItem.setUrlList(cacheArrayList);
							adVideoItem.setIsCache(true);
							isCacheHit = true;
						} else {
							// On a cache miss, the save path comes from getVideoFileName rather
							// than the cache lookup. The URLs are the shared HLS list or the
							// item's own list.
							cacheSavePath = AdVideoCache.getVideoFileName(vid, fmt);
							String cs = adItem.getCs();
							if (Utils.isNumeric(cs)) {
								adVideoItem.setFileSize(Long.parseLong(cs));
							}
							adVideoItem.setSavePath(cacheSavePath);
							adVideoItem.setUrlList(isHls ? hlsUrlList : adItem.getUrlList());
							adVideoItem.setCodeFormat(codeFormat);
							adVideoItem.setCodeRate(codeRate);
							adVideoItem.setIsCache(false);
							adVideoItem.setIsStreaming(isHls);
						}
						adItem.setAdVideoItem(adVideoItem);
						// Every item with a vid adds one hit or miss entry to the monitor's cache
						// statistics.
						CacheHit cacheHit = new CacheHit(vid, fmt, isCacheHit);
						monitor.getVideoCacheStat().addCacheHit(cacheHit);
					}
				}
			} else {
				ad = null;
			}
		}
		return ad;
	}

	/**
	 * 取得oid对应的url
	 * 
	 * @param videoDuration
	 * @param ad
	 * @param adItemArray
	 * @return
	 */
	public AdResponse getvMind(String videoDuration, AdResponse ad, AdItem[] adItemArray) {
		// 3,获取广告播放地址(oid2url)
		int itemCount = adItemArray.length;
		ArrayList<String> vids = new ArrayList<String>();
		String fmt = req.getFmt();
		boolean isCacheAd = false;
		boolean isUseVideoCache = AdConfig.getInstance().isEnableVideoCache();
		// First pass: cached items get their AdVideoItem at once, and the vids of the remaining
		// items are collected for a single lookup.
		int i = 0;
		for (i = 0; i < itemCount; i++) {
			AdItem adItem = adItemArray[i];
			String vid = adItem.getVid();
			if (vid == null) {
				continue;
			}
			String cacheSavePath = AdVideoCache.getCacheFileName(vid, fmt);// 查询数据库获取缓存保存路径
			boolean isCacheHit = false;
			if (isUseVideoCache && cacheSavePath != null) {
				isCacheAd = true;
				AdVideoItem adVideoItem = new AdVideoItem(vid, fmt);
				adVideoItem.setDuration(adItem.getDuration());
				adVideoItem.setSavePath(cacheSavePath);
				ArrayList<String> cacheArrayList = new ArrayList<String>();
				cacheArrayList.add(cacheSavePath);
				adVideoItem.setUrlList(cacheArrayList);
				adVideoItem.setIsCache(true);
				adItem.setAdVideoItem(adVideoItem);
				isCacheHit = true;
			} else {
				vids.add(vid);
			}
			CacheHit cacheHit = new CacheHit(vid, fmt, isCacheHit);
			monitor.getVideoCacheStat().addCacheHit(cacheHit);
		}
		// Skipped entirely when every item was served from cache, so oid2url is then not touched.
		// Example: vids ["a","b"] are sent as "a|b".
		if (vids.size() > 0) {
			monitor.setOid2url(ERROR_TIME);
			long st1 = System.currentTimeMillis();
			String advid = TextUtils.join("|", vids);
			VidInfo oid2url = new VidInfo(req, advid);
			long et1 = System.currentTimeMillis();
			// 数组对应返回数据
			ArrayList<VidInfo.UrlItem> urlArray = oid2url.getUrlItemList();
			// An empty lookup result fails with 203 only if no item came from cache. With at least
			// one cache hit the response goes ahead, the uncached items have no AdVideoItem, and
			// oid2url stays at -1.
			if (urlArray == null || urlArray.size() == 0) { // 异常
				if (!isCacheAd) {
					throw new AdException(new ErrorCode(203,
							"transform ad video vid from oid failed."));
				}
			} else {
				monitor.setOid2url(et1 - st1);
				String format = oid2url.getCodeFormat();
				String br = oid2url.getCodeRate();
				int codeFormat = 0;
				int codeRate = 0;
				if (Utils.isNumeric(format)) {
					codeFormat = Integer.parseInt(format);
				}
				if (Utils.isNumeric(br)) {
					codeRate = Integer.parseInt(br);
				}
				// 将对应关系保存到ad
				for (i = 0; i < itemCount; i++) {
					AdItem adItem = adItemArray[i];
					String vid = adItem.getVid();
					for (VidInfo.UrlItem item : urlArray) {
						String urlVid = item.getVid();
						if (urlVid.equals(vid)) {
							AdVideoItem adVideoItem = new AdVideoItem(vid, fmt);
							String cs = item.getFileSize();
							if (Utils.isNumeric(cs))
								adVideoItem.setFileSize(Long.parseLong(cs));
							String cacheSavePath2 = AdVideoCache.getVideoFileName(vid, fmt);
							adVideoItem.setSavePath(cacheSavePath2);
							adVideoItem.setUrlList(item.getUrlList());
							adVideoItem.setCodeFormat(codeFormat);
							adVideoItem.setCodeRate(codeRate);
							adVideoItem.setDuration(adItem.getDuration());
							adVideoItem.setIsCache(false);
							adItem.setAdVideoItem(adVideoItem);
							break;
						}
					}
				}
			}
		}
		ad.setAdItemArray(adItemArray);
		return ad;
	}

	/**
	 * 视频插窗
	 * 
	 * @param ad
	 * @param adItemArray
	 * @return
	 */
	public AdResponse getIvbAd(AdResponse ad, AdItem[] adItemArray) {
		// Only the first item is examined, and no image is loaded on this path, so oid2img stays
		// at -1 on success.
		AdItem ivbItem = adItemArray[0];
		// 3,获取图片地址(oid2img)
		if (ivbItem.getOid() == 1) {
			AdPing.doEmptyPing(ad, ivbItem);
			monitor.addOid("1");
			throw new AdException(new ErrorCode(101, "no ad for this vid."));
		}

		monitor.setOid2img(ERROR_TIME);
		return ad;
	}

	/**
	 * 暂停广告
	 * 
	 * @param ad
	 * @param adItemArray
	 * @return
	 */
	public AdResponse getPauseAd(AdResponse ad, AdItem[] adItemArray) {
		AdItem pauseAdItem = adItemArray[0];
		// 3,获取图片地址(oid2img)
		if (pauseAdItem.getOid() == 1) {
			AdPing.doEmptyPing(ad, pauseAdItem);
			monitor.addOid("1");
			throw new AdException(new ErrorCode(101, "no ad for this vid."));
		}
		monitor.setOid2img(ERROR_TIME);
		long st2 = System.currentTimeMillis();
		// Only the first image URL is used. A missing list and a failed image load both report
		// code 220, and in both cases oid2img stays at -1.
		ArrayList<String> pauseAdImageUrlArray = pauseAdItem.getUrlList();
		if (pauseAdImageUrlArray == null || pauseAdImageUrlArray.size() <= 0) {
			throw new AdException(new ErrorCode(220, "Convert pause ad image failed."));
		}
		String pingMd5 = pauseAdItem.getMd5();
		String adImageUrl = pauseAdImageUrlArray.get(0);
		Bitmap pauseAdImage = ImageCache.loadImage(adImageUrl, pingMd5);
		long et2 = System.currentTimeMillis();
		if (pauseAdImage == null) {
			throw new AdException(new ErrorCode(220, "Convert pause ad image failed."));
		} else {
			monitor.setOid2img(et2 - st2);
			// 保存到ad
			pauseAdItem.setPauseAdImage(pauseAdImage);
			ad.setAdItemArray(adItemArray);
		}
		return ad;
	}

	/**
	 * 用户是否是VIP
	 * 
	 * @return
	 */
	private boolean isVip() {
		boolean isVip = false;
		if (req != null) {
			// The same pu values, 2 and 6, decide between error codes 200 and 201 in doRequest. A
			// null request counts as not VIP.
			if (req.getPu() == 2 || req.getPu() == 6) {
				isVip = true;
			}
		}
		return isVip;
	}

	public AdRequestListener getAdRequestListener() {
		return requestListener;
	}

	public void setRequestListener(AdRequestListener requestListener) {
		this.requestListener = requestListener;
	}

	public void cancel() {
		canceledStatus = true;
	}

	public boolean isCanceled() {
		return canceledStatus;
	}

	public String getVid() {
		return vid;
	}

	public String getCid() {
		return cid;
	}

	public int getType() {
		return type;
	}

	public AdRequest getAdRequest() {
		return req;
	}
}
