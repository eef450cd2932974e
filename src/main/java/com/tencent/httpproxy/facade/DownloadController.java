/*
 * Interface for configuring one download and reading its progress: setters supply URL, retry
 * count, save path, speed limit, thread count, byte range, priority and per-task media info, while
 * getters report state, bytes and speed.
 */
package com.tencent.httpproxy.facade;

public interface DownloadController {

	public int getState();

	public long getDownloadedBytes();

	public long getTotalBytes();

	public void setUrl(String url);

	public void setRetryCount(int count);

	public void setSavePath(String path);

	public void setMaxSpeed(int maxSpeed);

	public void setThreadCount(int threadCount);

	public long getSpeed();

	public void setRange(int begin,int end);

	public void setProperty(String tag,String value);

	public void setSegment(int taskId, int errno);

	public void  setParamInt(String key, int value);

	public void setMediaInfo(int taskId, MediaInfo mediaInfo);

	public void setPriority(int priority);
}
