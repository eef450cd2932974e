/*
 * Read-only view of one item's play info: type, channel, duration, format, title, play URL, size,
 * download type and raw XML.
 */
package com.tencent.httpproxy.facade;

public interface MediaInfo {

	public int getVideoType();

	public int getChannel();

	public int getDuration();

	public int getFormatId();

	public String getTitle();

	public String getPlayUrl();

    public String getXml();
    
    public String getExtraInfo();

    public String getExtra();

	public long getFileSize();

	public int getDownloadType();

    public Object getTag();
}
