/*
 * Implements the proxy facade by forwarding task calls to the single engine that the constructor
 * gets from ProxyManager.getInstance(), after running ProxyInitializer if it has not run yet.
 * startTask takes one of two paths. When ProxyInitializer.mergeConfig is set, it starts a new
 * DownloadFacade whose controller hands media info to the engine's startPlayTV and relays progress
 * to the listener registered through setController. Otherwise it calls startPlayEx_V5 directly.
 * setDataDir and setUserInfo push their values to the engine and also keep copies, because the
 * merged path gives those copies to each new DownloadFacade; they must therefore be called before
 * startTask.
 */
package com.tencent.httpproxy;

import android.text.TextUtils;

import com.tencent.httpproxy.facade.AdvDownloadListener;
import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.httpproxy.facade.ProxyInitializer;
import com.tencent.httpproxy.facade.ProxyStatus;
import com.tencent.qqlive.mediaplayer.download.DownloadFacade;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.wrapper.PlayerWrapper;

import java.util.HashMap;
import java.util.Map;

public class PlayManager implements ProxyFacade {

	/**
	 * Tag and module name passed to MediaLog.print in startTask's non-merged log line.
	 */
	private static String fileTag = "PlayManager.java";
	private static String moduleName = "androidP2P";
	
	private ProxyEngine facade = null;
	/**
	 * Last value given to setDataDir; startTask's merged path also passes it to each new
	 * DownloadFacade as its data directory.
	 */
	private String cookie = "";
	private String openApiId = "";
	private String openApiKey = "";
	private String openApiVia = "";
	private String openApiPlatform = "";
	/**
	 * Listener from setController, null until that is called; every relay in the merged-path
	 * controller checks it, and the getters return 0 while it is unset.
	 */
	private DownloadController playListener = null;
	
	/**
	 * Initialization runs before ProxyManager.getInstance() is called, and getInstance caches its
	 * engine, so every PlayManager shares the same engine instance.
	 */
	public PlayManager(){
		if (!ProxyInitializer.isInitialized()) {
			ProxyInitializer.init();
		}
		facade = ProxyManager.getInstance();
	}
	
	@Override
	public int startTask(final int dataId, final String url, final String vid, final String format, 
				  final boolean isOfflineDownload, boolean allow3G, String userData, int playType,
				  final Map<String, String> cgiParams) throws Exception {
		// Fails fast with a bare Exception when the player layer is not ready, so callers must
		// catch it.
		if (!PlayerWrapper.isReady()) {
			throw new Exception();
		}
		
		if (ProxyInitializer.mergeConfig) {
			// Each call creates a new DownloadFacade, and its controller below captures this
			// call's vid, format, isOfflineDownload and cgiParams.
			final DownloadFacade downloader =  new DownloadFacade();
			downloader.setController(new DownloadController() {
				
				// Setters with empty bodies ignore what the downloader sends; the others forward
				// to playListener only when one is set.
				@Override
				public void setUrl(String url) {
					
				}
				
				@Override
				public void setThreadCount(int threadCount) {
					if (null != playListener) {
						playListener.setThreadCount(threadCount);
					}
				}
				
				@Override
				public void setSegment(int taskId, int errno) {
					if (null != playListener) {
						// The error code for that task id is reported before the failure is
						// forwarded.
						int errcode = downloader.getErrorCode(taskId);
						reportPlayDataError(taskId, errcode);
						playListener.setSegment(taskId, errno);
					}
				}
				
				@Override
				public void setSavePath(String savePath) {
					
				}
				
				@Override
				public void setRetryCount(int retryCount) {
					if (null != playListener) {
						playListener.setRetryCount(retryCount);
					}
				}
				
				@Override
				public void setRange(int begin, int end) {
					if (null != playListener) {
						playListener.setRange(begin, end);
					}
				}

				@Override
				public void setProperty(String key, String value) {
					
				}

				@Override
				public void setPriority(int priority) {
					
				}

				@Override
				public void setParamInt(String key, int value) {
					
				}

				// Start time defaults to 0, end time to -1 and task type to 0, each replaced from
				// cgiParams when present and parseable; for example, play_start_time "30" with no
				// play_end_time gives 30 and -1, and an unparseable value keeps its default.
				@Override
				public void setMediaInfo(int taskId, MediaInfo info) {
					long startTime = 0;
					long endTime = -1;
					int tvTaskType = 0;
					// A null or empty XML becomes "", so the engine never receives null as
					// vinfoXml.
					String tvExtraInfo = info.getXml();
					if (TextUtils.isEmpty(tvExtraInfo)) {
						tvExtraInfo = "";
					}
					if (null != cgiParams) {
						String tvStartTime = cgiParams.get("play_start_time");
						String tvEndTime = cgiParams.get("play_end_time");
						String sTvTaskType = cgiParams.get("tv_task_type");
						if (!TextUtils.isEmpty(tvStartTime)) {
							try {
								startTime = Long.parseLong(tvStartTime);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (!TextUtils.isEmpty(tvEndTime)) {
							try {
								endTime = Long.parseLong(tvEndTime);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (!TextUtils.isEmpty(sTvTaskType)) {
							try {
								tvTaskType = Integer.parseInt(sTvTaskType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Arguments are passed in the order the engine's startPlayTV signature takes
					// them, e.g. format goes in as referer.
					// The engine's play id is this task's id (taskId), the one returned to the caller.
					facade.startPlayTV(taskId, vid, format, isOfflineDownload, tvExtraInfo, taskId, startTime, endTime, tvTaskType);
				}

				@Override
				public void setMaxSpeed(int maxSpeed) {
					if (null != playListener) {
						playListener.setMaxSpeed(maxSpeed);
					}
				}
				
				@Override
				public long getTotalBytes() {
					long result = 0;
					if (null != playListener) {
						result = playListener.getTotalBytes();
					}
					return result;
				}
				
				@Override
				public long getSpeed() {
					long result = 0;
					if (null != playListener) {
						result = playListener.getSpeed();
					}
					return result;
				}
				
				@Override
				public int getState() {
					int result = 0;
					if (null != playListener) {
						result = playListener.getState();
					}
					return result;
				}
				
				@Override
				public long getDownloadedBytes() {
					long result = 0;
					if (null != playListener) {
						result = playListener.getDownloadedBytes();
					}
					return result;
				}
			});
			// The stored copies from setDataDir and setUserInfo are applied here, so values set
			// after this call do not reach this downloader.
			downloader.setDataDir(cookie);
			downloader.setUserInfo(openApiId, openApiKey, openApiVia, openApiPlatform);
			// otype=xml is always requested; a caller-supplied cgiParams map is modified in place,
			// so the caller's map gains the key, and setMediaInfo later reads from that same map.
			Map<String, String> tvparams = null;
			if (null == cgiParams) {
				tvparams = new HashMap<String, String>();
				tvparams.put("otype", "xml");
			}
			else {
				cgiParams.put("otype", "xml");
				tvparams = cgiParams;
			}
			// The downloader's return value goes back to the caller; the engine play itself starts
			// in setMediaInfo, not here.
			return downloader.startTask(dataId, url, vid, format, isOfflineDownload, allow3G, userData, playType, tvparams);
		}
		else {
			MediaLog.print(fileTag, 68, 40, moduleName, "startPlay vid:" + vid 
					+ ", useCacheFlag:" + playType);
			// The argument order differs from startPlayEx_V5's parameter names: allow3G goes in
			// as is429, and userData as sMCCMNC.
			return facade.startPlayEx_V5(dataId, url, vid, format, isOfflineDownload, allow3G, userData, playType, cgiParams);
		}
	}
	
	
	@Override
	public String getRedirectUrl(String url) throws Exception{
		// Same readiness check as startTask; the returned URL comes from the engine's
		// startPlayMutliPlay.
		if (!PlayerWrapper.isReady()) {
			throw new Exception();
		}
		return facade.startPlayMutliPlay(url);
	}
	
	@Override
	public void cancelTask(int dataId){
		facade.stopPlay(dataId);    
	}
	
	@Override
	public void deleteTask(int dataId) {
		// Throwables from the engine's prepareMP4 are printed and swallowed, so deleteTask never
		// fails toward the caller.
		try{
			facade.prepareMP4(dataId); 						
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getFilePath(int dataId, boolean filter){
		// Returns "" instead of throwing when building the play URL fails.
		try{
			return facade.buildPlayURLMP4(dataId, filter);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String getUrl(int dataId, boolean filter){
		return facade.buildCaptureImageURLMP4(dataId, filter);
	}

	@Override
	public String[] getUrls(int dataId){
		return facade.buildPlayURLMP4Back(dataId);
	}

	@Override
	public int getErrorCode(int dataId){
		return facade.getErrorCode(dataId);
	}

	@Override
	public MediaInfo getMediaInfo(int dataId){
		return facade.getVideoInfo(dataId);
	}

	@Override
	public boolean isComplete(int dataId){
		return facade.isLocalVideo(dataId);
	}
	
	@Override
	public long getDownloadedSize(int dataId){
		return facade.getCurrentOffset(dataId);
	}
	
	@Override
	public long getTotalSize(int dataId){
		return facade.getTotalOffset(dataId);
	}
	
	@Override
	public void setCallback(AdvDownloadListener callback){ 
		facade.setAdvDownloadListener(callback);
	}
	
	@Override
	public void setController(DownloadController listener){
		// The listener is kept locally as well as given to the engine, because the merged-path
		// controllers in startTask read this field at call time, so a listener set after startTask
		// still receives later relays.
		playListener = listener;
		facade.setPlayListener(playListener);
	}

	@Override
	public ProxyStatus getPlayInfo(int dataId){
		return facade.getTimecostReport(dataId);
	}
	
	@Override
	public void setDataDir(String dir) {
		// The engine receives the directory through setCookie, and startTask later passes the
		// stored copy to DownloadFacade.setDataDir.
		cookie = dir;
		facade.setCookie(dir);
	}
	
	@Override
	public void setUserInfo(String sOpenId, String sOpenKey, String sVia, String sPf) {
		openApiId = sOpenId;
		openApiKey = sOpenKey;
		openApiVia = sVia;
		openApiPlatform = sPf;
		facade.setOpenApi(sOpenId, sOpenKey, sVia, sPf);
	}

	@Override
	public int getVersion() {
		return facade.getDWType();
	}
	
    /**
     * Forwards to the engine only when mergeConfig is set; it always returns 0 and swallows any
     * Throwable, so the return value carries no outcome.
     */
    public int reportPlayDataError(int dataId, int errcode) {
    	try {
	    	if (ProxyInitializer.mergeConfig) {
	        	facade.setPlayDataError(dataId, errcode);
	    	}
    	}
    	catch (Throwable e) {
    		e.printStackTrace();
    	}
    	return 0;
    }

    @Override
    public int openUrl(String url, String sdk_ver, String cmd_id, int channel, String wifi_info_array) {
    	// Any Throwable from the engine yields 0.
    	try {
    		return facade.startLivePlay(url, sdk_ver, cmd_id, channel, wifi_info_array);
    	} catch (Throwable e) {
    		return 0;
    	}
    }

    @Override
    public void resumeTask(int playID) {
		try{
			// Passes the id to the engine's stopLivePlay, printing any Throwable instead of
			// propagating it.
			facade.stopLivePlay(playID);
		}catch(Throwable e) {
			e.printStackTrace();
		}
    }

    @Override
    public int createTask(int playID, int p2pType,int channelNum, String sURL, String sOfflinePath, 
    		int type, boolean bIsCharge, String guid, int TVKPlayTime, int timesOfP2pFail, String bsData) {
    	// Starts the play, then sets the charge flag, guid and play time on the same id; a
    	// Throwable at any step returns -1, even if StartPlayByUrl had already returned an id, and
    	// the remaining setters are skipped.
    	int result = -1;
		try{
			result =  facade.StartPlayByUrl( playID, p2pType, channelNum, sURL, sOfflinePath, type, bsData);
			facade.SetIsCharge(playID, bIsCharge);
			facade.SetGuid(playID, guid);
			facade.SetPlayTime(playID, TVKPlayTime, timesOfP2pFail);
		} catch (Throwable e) {
			result = -1;
		}
		return result;    
	}
    
	@Override
	public int getTaskState(int playID, int playerType) {
		// The result is the engine's GetDownloadSpeed value, which is logged on each call, or -1
		// if the engine throws.
		int speed = -1;
		try {
				speed = facade.GetDownloadSpeed(playID, playerType);
				MediaLog.print(null,
						30, 
						40, 
						"PlayManager", 
						" GetDownloadSpeed dataid:" + playID 
						+",type:" + playerType 
						+ ",speed:" + speed);
		} catch(Throwable e) {
			speed = -1;
		}
		return speed;
	}

	@Override
	public void setTaskUrl(int playID, String guid) {
		 // Logs and passes the guid to the engine's SetGuid; any Throwable is silently ignored.
		 try {
			 MediaLog.print(null,
					 30,
					 40, 
					 "PlayManager", 
					 " setGuid() playID:" + playID + ",guid: " + guid);
			 facade.SetGuid(playID, guid);
		 } catch(Throwable e) {}
	}
}
