/*
 * Gathers the statistics of one ad request and turns them into a JSONObject. Most setters write
 * string values under fixed keys in dataMap, and some skip empty input. Per-ad play stats, the
 * true-view record, the video cache stats and pass-through extras are kept apart and merged in by
 * toJsonObject. init resets most state for a new request. toJsonObject writes its joined lists and
 * the adaptor back into dataMap, and returns null if anything throws.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.data.VideoCacheStat;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMonitor {

	/**
	 * Separator used both to accumulate oids in addOid and to join the per-ad lists in
	 * toJsonObject.
	 */
	private static final String SUFFIX = ",";
	private static final String ADTYPE = "adtype";

	/**
	 * Keyed values that become the adStat object. Values are strings, except for "adaptor", which
	 * is stored as whatever AdConfig returns.
	 */
	private Map<String, Object> dataMap = new HashMap<String, Object>();
	private String requestId;
	private long startReqTime;
	/**
	 * Stays 0 until setStartFbt is called, and while it is 0 setFbt records nothing. init does not
	 * reset it.
	 */
	private long startFbt;

	/**
	 * Public and mutable, and replaced by init. It is serialised only when isExist is true.
	 */
	public TrueView trueView = new TrueView();

	private AdMediaItemStat[] adItemStats;
	/**
	 * Only stats at indexes 0 through this value, inclusive, are reported by toJsonObject.
	 */
	private int currentAdIndex;
	private Map<String, String> extra;
	private VideoCacheStat videoCacheStat;

	/**
	 * Resets per-request state, dropping the values an earlier request left in dataMap.
	 */
	public void init() {
		// requestId, startFbt and extra are not reset here and carry over from the previous
		// request.
		startReqTime = System.currentTimeMillis();
		dataMap.clear();
		trueView = new TrueView();

		adItemStats = null;
		currentAdIndex = 0;
		videoCacheStat = null;
	}

	/**
	 * 返回请求id
	 * 
	 * @return
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * 设置请求id
	 * 
	 * @param requestId
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * 设置点播请求耗时
	 * 
	 * @param t
	 */
	public void setVid2aid(long t) {
		this.dataMap.put("vid2aid", String.valueOf(t));
	}

	/**
	 * 设置广告id接口耗时
	 * 
	 * @param t
	 */
	public void setAid2oid(long t) {
		this.dataMap.put("aid2oid", String.valueOf(t));
	}

	/**
	 * 设置广告播放地址接口耗时
	 * 
	 * @param t
	 */
	public void setOid2url(long t) {
		this.dataMap.put("oid2url", String.valueOf(t));
	}

	/**
	 * 设置是否接口合并
	 * 
	 * @param merge
	 */
	public void setMerge(String merge) {
		// Empty input is ignored, so a value set earlier is kept. setAid, setMovieId, setCoverid
		// and setTpid follow the same rule.
		if (!TextUtils.isEmpty(merge)) {
			this.dataMap.put("merged", merge);
		}
	}

	/**
	 * 设置图片下载耗时
	 * 
	 * @param t
	 */
	public void setOid2img(long t) {
		this.dataMap.put("oid2img", String.valueOf(t));
	}

	/**
	 * 设置当前视频是否跳过过
	 * 
	 * @param isSkip
	 */
	public void setIsskip(boolean isSkip) {
		if (isSkip) {
			this.dataMap.put("isskip", "1");
		} else {
			this.dataMap.put("isskip", "0");
		}
	}

	/**
	 * 设置播放类型，点播或者直播
	 * 
	 * @param live
	 */
	public void setLive(String live) {
		this.dataMap.put("live", live);
	}

	/**
	 * 设置广告id
	 * 
	 * @param aid
	 */
	public void setAid(String aid) {
		if (!TextUtils.isEmpty(aid)) {
			this.dataMap.put("adid", aid);
		}
	}

	/**
	 * 设置视频id
	 * 
	 * @param mvid
	 */
	public void setMovieId(String mvid) {
		if (!TextUtils.isEmpty(mvid)) {
			this.dataMap.put("mvid", mvid);
		}
	}

	/**
	 * 设置用户VIP类型
	 * 
	 * @param pu
	 */
	public void setPu(int pu) {
		this.dataMap.put("pu", String.valueOf(pu));
	}

	/**
	 * 设置coverid
	 * 
	 * @param coverid
	 */
	public void setCoverid(String coverid) {
		if (!TextUtils.isEmpty(coverid)) {
			this.dataMap.put("coverid", coverid);
		}
	}

	/**
	 * 设置tpid
	 * 
	 * @param tpid
	 */
	public void setTpid(String tpid) {
		if (!TextUtils.isEmpty(tpid)) {
			this.dataMap.put("tpid", tpid);
		}
	}

	/**
	 * 设置视频时长
	 * 
	 * @param videoDuration
	 */
	public void setVideoDuration(long videoDuration) {
		this.dataMap.put("videoDuration", String.valueOf(videoDuration));
	}

	/**
	 * 设置媒体商透传的参数等额外数据
	 * 
	 * @param extra
	 */
	public void setExtraMap(Map<String, String> extra) {
		this.extra = extra;
	}

	/**
	 * 设置广告类型
	 * 
	 * @param adType
	 */
	public void setAdType(int adType, boolean isOffline) {
		// Stored only if Utils.getAdType yields a non-empty string for this type and offline flag.
		String adTypeString = Utils.getAdType(adType, isOffline);
		if (!TextUtils.isEmpty(adTypeString)) {
			this.dataMap.put(ADTYPE, adTypeString);
		}
	}

	/**
	 * 设置错误码
	 * 
	 * @param errorCode
	 */
	public void setErrorCode(final ErrorCode errorCode) {
		// errorCode is dereferenced, so it must not be null.
		this.dataMap.put("errorcode", String.valueOf(errorCode.getCode()));
	}

	/**
	 * 请求广告的开始时间
	 * 
	 * @param startReqTime
	 */
	public void setStartReqTime(long startReqTime) {
		this.startReqTime = startReqTime;
	}

	/**
	 * 播放开始时间
	 */
	public void setStartFbt() {
		this.startFbt = System.currentTimeMillis();
	}

	/**
	 * 设置播放开始耗时
	 */
	public void setFbt() {
		// 首播耗时如果没记上就记上
		if (this.startFbt > 0 && !this.dataMap.containsKey("videofbt")) {
			long videoFbt = System.currentTimeMillis() - this.startFbt;
			this.dataMap.put("videofbt", String.valueOf(videoFbt));
		}
	}

	/**
	 * 设置广告播放结束时间
	 * 
	 * @param finishPlayTime
	 */
	public void setFinishPlayTime(long finishPlayTime) {
		// Example: with startReqTime 2000 and a finish time of 5000, adtt is "3000".
		long adtt = finishPlayTime - startReqTime;
		this.dataMap.put("adtt", String.valueOf(adtt));
	}

	/**
	 * 设置真实播放的广告信息
	 * 
	 * @param adItemStats
	 */
	public void setAdMediaItemStats(final AdMediaItemStat[] adItemStats) {
		this.adItemStats = adItemStats;
	}

	/**
	 * 设置广告播放到第几个
	 * 
	 * @param currentAdIndex
	 */
	public void setCurrentAdIndex(int currentAdIndex) {
		this.currentAdIndex = currentAdIndex;
	}

	/**
	 * 设置其它的数据
	 * 
	 * @param dataMap
	 */
	public void setOtherInfo(Map<String, String> dataMap) {
		// Overwrites entries with the same keys. toJsonObject later overwrites videopt, videott,
		// pageviewcost, oid and vid when play stats exist.
		if (dataMap != null) {
			this.dataMap.putAll(dataMap);
		}
	}

	/**
	 * 添加广告oid
	 * 
	 * @param oid
	 */
	public void addOid(String oid) {
		Object objOid = this.dataMap.get("oid");
		if (objOid != null) {
			// Example: adding "1" and then "2" gives "1,2".
			oid = objOid + SUFFIX + oid;

			this.dataMap.put("oid", oid);

		} else {
			this.dataMap.put("oid", oid);
		}
	}

	/**
	 * 视频缓存统计对象，没有时创建
	 * 
	 * @return
	 */
	public VideoCacheStat getVideoCacheStat() {
		// Created lazily on first use, for instance when AdLoad records a cache hit. init drops
		// it, so no cache section is output unless something recorded into it.
		if (videoCacheStat == null) {
			videoCacheStat = new VideoCacheStat();
		}
		return videoCacheStat;
	}

	/**
	 * 真实播放广告的数据
	 */
	public static class TrueView {
		public boolean isExist = false; // media是否支持trueview
		public boolean isUserClose = false; // media提供的参数：是否点击了关闭按钮
		public long adDuration; // media提供的参数：广告播放时长
		public long playDuration; // 广告播放的时长
		public String oid; // 广告的oid
	}

	/**
	 * 返回json串
	 * 
	 * @return
	 */
	public JSONObject toJsonObject() {
		JSONObject adMonitorJSON = null;
		try {
			adMonitorJSON = new JSONObject();
			JSONArray mediaItemStatsJSONArray = null;
			// The joined lists below are built only when play stats exist; otherwise dataMap keeps
			// the values set directly.
			if (this.adItemStats != null && this.adItemStats.length > 0) {

				// 真实播放的视频缓冲时间
				mediaItemStatsJSONArray = new JSONArray();
				StringBuilder filteredVideoPt = new StringBuilder();
				StringBuilder filteredPageViewCost = new StringBuilder();
				StringBuilder filterVideoTt = new StringBuilder();
				StringBuilder filterVids = new StringBuilder();
				StringBuilder filterOids = new StringBuilder();

				// Oids from addOid come first. Example: an oid of "1" and stat oids "a" and "b"
				// give "1,a,b".
				Object objOid = this.dataMap.get("oid");
				if (objOid != null) {
					filterOids.append(objOid + SUFFIX);
				}

				int index = 0;
				for (AdMediaItemStat adItemStat : this.adItemStats) {
					// 过滤加载失败的广告
					if (adItemStat != null && index <= this.currentAdIndex) {
						filterVideoTt.append(adItemStat.getVideott() + SUFFIX);
						filteredVideoPt.append(adItemStat.getVideopt() + SUFFIX);
						filteredPageViewCost.append(adItemStat.getPageViewCost() + SUFFIX);
						filterVids.append(adItemStat.getVid() + SUFFIX);
						filterOids.append(adItemStat.getOid() + SUFFIX);

						JSONObject adItemStatJsonObject = adItemStat.toJsonObject();
						if (adItemStatJsonObject != null) {
							mediaItemStatsJSONArray.put(adItemStatJsonObject);
						}
					}
					index++;
				}

				// Each list was built with a trailing separator, which is removed here when the
				// list is non-empty.
				if (filterVideoTt.length() > 0) {
					filterVideoTt.deleteCharAt(filterVideoTt.length() - 1);
				}
				if (filteredVideoPt.length() > 0) {
					filteredVideoPt.deleteCharAt(filteredVideoPt.length() - 1);
				}
				if (filteredPageViewCost.length() > 0) {
					filteredPageViewCost.deleteCharAt(filteredPageViewCost.length() - 1);
				}
				if (filterOids.length() > 0) {
					filterOids.deleteCharAt(filterOids.length() - 1);
				}
				if (filterVids.length() > 0) {
					filterVids.deleteCharAt(filterVids.length() - 1);
				}

				// These writes stay in dataMap after the call, so a later call starts from them.
				this.dataMap.put("videopt", filteredVideoPt.toString());
				this.dataMap.put("videott", filterVideoTt.toString());
				this.dataMap.put("pageviewcost", filteredPageViewCost.toString());
				this.dataMap.put("oid", filterOids.toString());
				this.dataMap.put("vid", filterVids.toString());
			}

			dataMap.put("adaptor", AdConfig.getInstance().getAdaptor());

			// The map is copied into its own JSONObject, so the "extra" entry added below does not
			// end up in dataMap.
			final Map<String, Object> cloneMap = new HashMap<String, Object>(dataMap);
			final JSONObject adStatJSON = new JSONObject(cloneMap);
			if (mediaItemStatsJSONArray != null && mediaItemStatsJSONArray.length() > 0) {
				adMonitorJSON.put("mediaItemsStat", mediaItemStatsJSONArray);
			}

			// 附加参数
			final JSONObject extraJSONObject = new JSONObject();
			if (trueView.isExist)
			{
				final JSONObject trueViewJSONObject = new JSONObject();
				trueViewJSONObject.put("user_close", trueView.isUserClose ? "Y" : "N");
				trueViewJSONObject.put("oid", trueView.oid);
				trueViewJSONObject.put("adDuration", String.valueOf(trueView.adDuration));
				trueViewJSONObject.put("playDuration", String.valueOf(trueView.playDuration));

				extraJSONObject.put("trueView", trueViewJSONObject);
			}

			adStatJSON.put("extra", extraJSONObject);

			adMonitorJSON.put("adStat", adStatJSON);
			// 用户数据
			adMonitorJSON.put("data", Utils.getUserData(requestId));
			// 渠道id
			adMonitorJSON.put("chid", AdSetting.getChid());
			// 平台id
			adMonitorJSON.put("pf", SystemUtil.getPf());
			// sdk版本
			adMonitorJSON.put("appversion", AdSetting.APP_VERSION_CODE);
			// config版本
			adMonitorJSON.put("configversion", AdConfig.getInstance().getVersion());

			// 视频缓存统计
			if (videoCacheStat != null) {
				int totalNumber = AdVideoCache.getTotalNumber();
				videoCacheStat.setTotalNumber(totalNumber);
				long oldestCacheTimestamp = AdVideoCache.getOldestCacheTimestamp();
				videoCacheStat.setOldestCacheTimestamp(oldestCacheTimestamp);
				JSONObject videoCacheJson = videoCacheStat.toJson();
				adMonitorJSON.put("videoCache", videoCacheJson);
			}

			// 媒体商透传的参数等额外数据
			if (extra != null) {
				Map<String, Object> cloneExtra = new HashMap<String, Object>(extra);
				// A null key is removed before the copy becomes a JSONObject, because JSON names
				// must be non-null. An extras map that ends up empty adds no appExtParam.
				if (cloneExtra.containsKey(null)) {
					cloneExtra.remove(null);
				}

				if (cloneExtra.size() > 0) {
					JSONObject extraJsonObj = new JSONObject(cloneExtra);
					adMonitorJSON.put("appExtParam", extraJsonObj);
				}
			}

		} catch (Exception e) {
			// Any failure discards the partial result and returns null, so callers must handle
			// null.
			adMonitorJSON = null;
			SLog.e(e.getMessage());
		}
		return adMonitorJSON;
	}
}
