package com.tencent.httpproxy.facade;

import java.util.Map;

/**
 * Common task API for the player proxy and the plain download facade; tasks are addressed by the
 * caller's taskid.
 */
public interface ProxyFacade {

	public void setController(DownloadController controller);

	public void setCallback(AdvDownloadListener callback);

	public int getVersion();

	public int createTask(int taskid, int downloadType, int fileFormat,
	                      String url, String fileName, int flag,
	                      boolean isAutoStart, String extend_info, int firstReadSize, int segmentSize, String extra);

	/**
	 * May throw; callers must handle the failure to start.
	 */
	public int startTask(int taskid, String url, String fileName, String savePath,
            boolean autoStart, boolean isLive, String liveCacheDir, int channel, Map<String, String> headers) throws Exception;

    public int openUrl(String url, String localPath,
			String localFile, int flag, String httpRequest);

	public void resumeTask(int taskid);

	public void cancelTask(int taskid);

	public void deleteTask(int taskid);

	public int getTaskState(int taskid, int flag);

	public String getFilePath(int taskid, boolean containsFile);

	public String getUrl(int taskid, boolean instantRes);

	public String[] getUrls(int taskid);

	public long getTotalSize(int taskid);

	public long getDownloadedSize(int taskid);

	public boolean isComplete(int taskid);

	public void setTaskUrl(int taskid, String url);

	public ProxyStatus getPlayInfo(int taskid);

	public MediaInfo getMediaInfo(int taskid);

	public int getErrorCode(int taskid);

	public void setDataDir(String configDir);

	public void setUserInfo(String appVersion, String platform, String userGuid, String ckey);

	public String getRedirectUrl(String url) throws Exception;

}
