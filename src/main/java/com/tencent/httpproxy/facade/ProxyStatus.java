package com.tencent.httpproxy.facade;

/**
 * Time costs of a play task's steps: server time sync, getvinfo, m3u8, getkey and each TS.
 */
public interface ProxyStatus {

	public int syncTime();

	public int getvinfo();

	public int getM3U8();

	public int getkey();

	/**
	 * index picks the TS segment, and there is one cost for each segment.
	 */
	public int getTS(int index);
}
