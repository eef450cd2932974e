package com.tencent.httpproxy.api;

/**
 * Queries on the engines' offline downloads, and the download start/stop events.
 */
public interface ProxyCallback {

	/**
	 * fileName takes the "vid.fmt" form under which records are kept.
	 */
	public DownloadRecord getDownloadRecord(String fileName);

	public void pushEventStart();

	public void pushEventStop();

	public boolean isCompleted(String vid, String format);
}
