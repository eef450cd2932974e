/*
 * Contract for a proxy engine driven by integer task ids: a caller creates and starts a task, then
 * reads its state, sizes, URLs, play status and media info, and can resume, cancel or delete it.
 * Engine-wide setup goes through setController, setCallback, setDataDir and setUserInfo. startTask
 * and getRedirectUrl are the two methods declared to throw checked exceptions.
 */
package com.tencent.httpproxy.facade;

import java.util.Map;

public interface ProxyFacade {

	public void setController(DownloadController controller);

	public void setCallback(AdvDownloadListener callback);

	public int getVersion();

	public int createTask(int taskid, int p2pType, int channelNum,
	                      String url, String offlinePath, int type,
	                      boolean isCharge, String guid, int playTime, int timesOfP2pFail, String bsData);

	public int startTask(int taskid, String url, String vid, String format,
            boolean needPay, boolean trial, String definition, int playType, Map<String, String> cgiParams) throws Exception;

    public int openUrl(String url, String sdkVersion,
			String cmdId, int channel, String wifiInfo);

	public void resumeTask(int taskid);

	public void cancelTask(int taskid);

	public void deleteTask(int taskid);

	public int getTaskState(int taskid, int playerType);

	public String getFilePath(int taskid, boolean containsFile);

	public String getUrl(int taskid, boolean instantRes);

	public String[] getUrls(int taskid);

	public long getTotalSize(int taskid);

	public long getDownloadedSize(int taskid);

	public boolean isComplete(int taskid);

	public void setTaskUrl(int taskid, String guid);

	public ProxyStatus getPlayInfo(int taskid);

	public MediaInfo getMediaInfo(int taskid);

	public int getErrorCode(int taskid);

	public void setDataDir(String cookie);

	public void setUserInfo(String openId, String openKey, String via, String pf);

	public String getRedirectUrl(String url) throws Exception;

}
