/*
 * Wraps a MediaInfo so that each getter forwards to the wrapped object when it is non-null. The
 * getter returns 0 or null when the wrapped object is null or when its call throws, and Throwables
 * are printed rather than propagated. getTag always returns null without consulting the wrapped
 * object.
 */
package com.tencent.httpproxy;

import com.tencent.httpproxy.facade.MediaInfo;

public class VideoInfoDelegate implements MediaInfo {

	/**
	 * May be null, in which case every getter returns its default.
	 */
	private MediaInfo delegate = null;
	
	public VideoInfoDelegate(MediaInfo info){
		super();
		delegate = info;
	}
	
	/**
	 * Catching Throwable rather than Exception means an Error from the wrapped implementation also
	 * becomes the default 0 here.
	 */
	@Override
	public int getDownloadType() {
		int result = 0;
		try {
			if (null != delegate) result = delegate.getDownloadType();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public String getExtra() {
		String result = null;
		try {
			if (null != delegate) result = delegate.getExtra();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public String getExtraInfo() {
		String result = null;
		try {
			if (null != delegate) result = delegate.getExtraInfo();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public long getFileSize() {
		long result = 0;
		try {
			if (null != delegate) result = delegate.getFileSize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public int getVideoType() {
		int result = 0;
		try {
			if (null != delegate) result = delegate.getVideoType();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public int getChannel() {
		int result = 0;
		try {
			if (null != delegate) result = delegate.getChannel();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public int getDuration() {
		int result = 0;
		try {
			if (null != delegate) result = delegate.getDuration();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int getFormatId() {
		int result = 0;
		try {
			if (null != delegate) result = delegate.getFormatId();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public String getTitle() {
		String result = null;
		try {
			if (null != delegate) result = delegate.getTitle();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	@Override
	public String getPlayUrl() {
		String result = null;
		try {
			if (null != delegate) result = delegate.getPlayUrl();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
		 
	}

	/**
	 * Always null, whatever the wrapped info holds.
	 */
	@Override
	public Object getTag() {
		return null;
	}

	@Override
	public String getXml() {
		String result = null;
		try {
			if (null != delegate) result = delegate.getXml();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
}
