package com.tencent.httpproxy.api;

/**
 * An engine's record of an offline download, kept under "vid.fmt".
 */
public interface DownloadRecord {

	/**
	 * 3: download finished.
	 */
	public int getCurrState();
}
