/*
 * Declares what a proxy download engine offers: setup and configuration, starting and stopping
 * video, multi-URL and live plays, and querying a play's URLs, sizes, errors, media info and speed
 * by its integer id. ProxyManager gets implementations by reflection in getFacadeByType and
 * returns a shared one from getInstance. PlayManager maps its facade calls onto these methods.
 */
package com.tencent.httpproxy;

import android.os.Looper;

import com.tencent.httpproxy.api.DownloadRecord;
import com.tencent.httpproxy.api.HttpParam;
import com.tencent.httpproxy.facade.AdvDownloadListener;
import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.ProxyStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ProxyEngine {
	 public int init(String downloadDir, String storageDir, String config, ArrayList<HttpParam> params);
	 public void pushEvent(int type);
	 /**
	  * PlayManager.getVersion returns this value.
	  */
	 public int getDWType();
	 public int setLiveLibraryPath(String path);
	 public void setUserData(List<HttpParam> param);
	 public void initHandler(Looper looper);
	 public boolean initLogClient(int port, long logSize);
	 public DownloadRecord getDownloadRecord(String fileName);
	 public void setCookie(String cookie);
	 public void setOpenApi(String sOpenId, String sOpenKey, String sVia, String sPf);
	 public int startPlayEx_V5(int dataId, String url, String vid, String format,  boolean isOfflineDownload, boolean is429, String sMCCMNC, int crop, Map<String, String> tvparams);
	 /**
	  * From PlayManager, tv_play_start_time defaults to 0 and tv_play_end_time to -1 when
	  * cgiParams does not supply them.
	  */
	 public int startPlayTV(int dataId, String vid, String referer, boolean isOfflineDownload, String vinfoXml, long taskId, long tv_play_start_time, long tv_play_end_time, int tv_type);
	 public String startPlayMutliPlay(String url);
	 public void stopPlay(int dataId);
	 public void prepareMP4(int dataId);
	 public String buildPlayURLMP4(int dataId, boolean isPhone);
	 public String buildCaptureImageURLMP4(int dataId, boolean isPhone);
	 /**
	  * ProxyManager reads the last dot-separated part of this string as an integer and accepts a
	  * loaded library only if that number reaches its minimum.
	  */
	 public String getVersion();
	 public String[] buildPlayURLMP4Back(int dataId);
	 public int getErrorCode(int dataId);
	 public MediaInfo getVideoInfo(int dataId);
	 public void setPlayListener(DownloadController playlistener);
	 public void setAdvDownloadListener(AdvDownloadListener listener);
	 public long getTotalOffset(int dataId);
	 public long getCurrentOffset(int dataId);
	 public ProxyStatus getTimecostReport(int dataId);
	 public boolean isLocalVideo(int dataId);
	 public String getCurrentPlayCDNURL();
	 /**
	  * PlayManager calls this only when ProxyInitializer.mergeConfig is set.
	  */
	 public void setPlayDataError(int dataId, int errcode);
	 public int startLivePlay(String url, String sdkVersion, String cmdId, int channel, String wifiInfo);
	 public void stopLivePlay(int dataId);
	 public int StartPlayByUrl(int playID, int p2pType, int channelNum, String sURL, String sOfflinePath, int type, String bsData);
	 public void SetIsCharge(int playID, boolean bIsCharge);
	 public void SetGuid(int playID, String guid);
	 public void SetPlayTime(int playID, int TVKPlayTime, int timesOfP2pFail);
	 /**
	  * PlayManager.getTaskState returns this value, or -1 when the call throws.
	  */
	 public int GetDownloadSpeed(int playID, int DWType);
}
