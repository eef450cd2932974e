/*
 * Holds one channel's ad configuration: the channel name plus four TadItem slots for focus,
 * stream, picture and splash ads. Only the channel name and the focus and stream items are
 * serialized; picAd and splashAd are transient, so they come back null after deserialization.
 * merge lets a newer configuration update the serialized slots without wiping values it leaves
 * unset.
 */
package com.tencent.tads.data;

import java.io.Serializable;

/**
 * 服务器配置的某个频道的广告物料信息(流量广告, 焦点图广告, 图片广告)
 * 
 */
public class ChannelAdItem implements Serializable {
	private static final long serialVersionUID = -403246324521102665L;
	/**
	 * 频道名称
	 */
	private String channel;
	/**
	 * 焦点图广告物料
	 */
	private TadItem focusAd;
	/**
	 * 流量广告物料
	 */
	private TadItem streamAd;
	/**
	 * 图片广告物料, 不参与序列化
	 */
	private transient TadItem picAd;
	/**
	 * 开屏广告物料, 不参与序列化
	 */
	private transient TadItem splashAd;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public TadItem getStreamAd() {
		return streamAd;
	}

	public void setStreamAd(TadItem adItem) {
		this.streamAd = adItem;
	}

	public TadItem getFocusAd() {
		return focusAd;
	}

	public void setFocusAd(TadItem adItem) {
		this.focusAd = adItem;
	}

	public TadItem getPicAd() {
		return picAd;
	}

	public void setPicAd(TadItem adItem) {
		this.picAd = adItem;
	}

	public TadItem getSplashAd() {
		return splashAd;
	}

	public void setSplashAd(TadItem splashAd) {
		this.splashAd = splashAd;
	}

	/**
	 * 用传入对象中非空的流量和焦点图物料覆盖当前数据, 其余保留原值
	 * 
	 * @param adItem
	 */
	public void merge(ChannelAdItem adItem) {
		// A null source leaves this instance unchanged, and picAd, splashAd and channel are never
		// copied even when the source has them.
		if (adItem == null) {
			return;
		}
		if (adItem.streamAd != null) {
			this.streamAd = adItem.streamAd;
		}
		if (adItem.focusAd != null) {
			this.focusAd = adItem.focusAd;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Only the name and the two serialized slots are printed.
		builder.append(channel);
		builder.append(",Focus:").append(focusAd);
		builder.append(",Stream:").append(streamAd);
		return builder.toString();
	}
}
