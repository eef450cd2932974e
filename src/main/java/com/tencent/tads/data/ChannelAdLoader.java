/*
 * Keeps one channel's ad orders and empty placeholders, split by loid into focus and stream lists,
 * and sends their exposure pings when that channel is the one being viewed. A static
 * currentChannel is shared by every instance, so setCurrentChannel on any loader changes which
 * loader's doFocusPv and doStreamPv actually send pings. Callers are expected to clear, then fill
 * through addOrder and addEmpty or the reset and set methods, then call the pv methods. The
 * getters hand out the live lists, so changes made by callers show up here.
 */
package com.tencent.tads.data;

import android.text.TextUtils;
import android.view.View;

import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.IChannelAdLoader;
import com.tencent.tads.main.ITadEmptyItem;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

/**
 * 用户频道内的广告数据
 * 
 */
public class ChannelAdLoader extends TadLoader implements IChannelAdLoader {
	/**
	 * 当前用户频道
	 */
	public static String currentChannel;
	/**
	 * 焦点图广告，上报过则不能再次上报曝光
	 */
	private ArrayList<TadOrder> focusAds = new ArrayList<TadOrder>();
	/**
	 * 流量广告，上报过则不能再次上报曝光
	 */
	private ArrayList<ITadOrder> streamAds = new ArrayList<ITadOrder>();
	/**
	 * 焦点图空白广告，上报过则不能再次上报曝光
	 */
	private ArrayList<TadEmptyItem> focusEmptyAds = new ArrayList<TadEmptyItem>();
	/**
	 * 流量空白广告，上报过则不能再次上报曝光
	 */
	private ArrayList<ITadEmptyItem> streamEmptyAds = new ArrayList<ITadEmptyItem>();
	/**
	 * 悬浮空白广告，未曝光且列表滚动过远时由checkEmpty清除
	 */
	public TadEmptyItem vacantEmpty;
	/**
	 * Lets the first clear keep the loadId already assigned and makes each later clear start a new
	 * load id.
	 */
	private boolean isFirstLoad = true;

	public ChannelAdLoader(String channel) {
		this.channel = channel;
	}

	/**
	 * 获取焦点图所有广告数据，只返回直接引用，不进行拷贝
	 * 
	 * @return
	 */
	public ArrayList<TadOrder> getFocusAds() {
		return focusAds;
	}

	/**
	 * 重置焦点图广告和焦点图空白广告数据
	 * 
	 * @param focusAds
	 * @param focusEmptyAds
	 */
	public void resetFocusAds(ArrayList<TadOrder> focusAds,
			ArrayList<TadEmptyItem> focusEmptyAds) {
		// Stores the given lists by reference, so a later clear also empties the caller's lists.
		this.focusAds = focusAds;
		this.focusEmptyAds = focusEmptyAds;
	}

	/**
	 * 清空频道中所有广告缓存，非首次加载时重新生成loadId
	 */
	@Override
	public void clear() {
		focusAds.clear();
		focusEmptyAds.clear();

		streamAds.clear();
		streamEmptyAds.clear();
		vacantEmpty = null;
		// The first call only flips the flag, so loadId changes from the second clear onward.
		if (!isFirstLoad) {
			this.loadId = TadUtil.getUUID();
		}
		isFirstLoad = false;
	}

	/**
	 * 添加一个广告, loid为4时为焦点图广告, 为1时为流量广告
	 * 
	 * @param order
	 */
	public void addOrder(TadOrder order) {
		if (order != null) {
			// Orders with any loid other than 4 or the news-flow loid are silently dropped.
			if (order.loid == 4) {
				focusAds.add(order);
			} else if (order.loid == IAdUtil.LOID_NEWS_FLOW) {
				streamAds.add(order);
			}
		}
	}

	/**
	 * 添加一个空白广告, loid为4时为焦点图空白广告, 为1时为流量空白广告
	 * 
	 * @param emptyItem
	 */
	public void addEmpty(TadEmptyItem emptyItem) {
		if (emptyItem != null) {
			// Uses the same loid routing as addOrder, so an unmatched empty item is discarded.
			if (emptyItem.loid == 4) {
				focusEmptyAds.add(emptyItem);
			} else if (emptyItem.loid == IAdUtil.LOID_NEWS_FLOW) {
				streamEmptyAds.add(emptyItem);
			}
		}
	}

	/**
	 * 获取焦点图空白广告
	 * 
	 * @return
	 */
	public ArrayList<TadEmptyItem> getFocusEmptyAds() {
		return focusEmptyAds;
	}

	@Override
	public ArrayList<ITadEmptyItem> getStreamEmptyAds() {
		return streamEmptyAds;
	}

	/**
	 * 获取流量广告列表
	 * 
	 * @return
	 */
	@Override
	public ArrayList<ITadOrder> getStreamAds() {
		return streamAds;
	}

	public void setStreamAds(ArrayList<ITadOrder> streamAds) {
		this.streamAds = streamAds;
	}

	/**
	 * 悬浮空白广告未曝光且列表位置已超过其位置2项以上时，清除该缓存
	 * 
	 * @param listView
	 * @param position
	 */
	public void checkEmpty(View listView, int position) {
		if (listView != null && vacantEmpty != null) {
			// Only an unexposed placeholder that the list has scrolled past is considered; with
			// vacantEmpty.position 2, position 4 keeps it and position 5 clears it, since 5
			// exceeds 2 + 2.
			if (!vacantEmpty.isExposured && position > vacantEmpty.position) {
				if (position > vacantEmpty.position + 2) {
					vacantEmpty = null;
				}
			}
		}
	}

	/**
	 * 遍历所有焦点图广告曝光Ping
	 */
	public void doFocusPv() {
		// Loaders for background channels return here, so their ads are not reported while another
		// channel is shown.
		if (!isCurrentChannel()) {
			return;
		}
		if (!TadUtil.isEmpty(focusAds)) {
			for (TadOrder order : focusAds) {
				// Entries already marked isPv are skipped so one order is not reported twice.
				if (order != null && !order.isPv) {
					TadPing.pingExposure(order, false);
					SLog.v("pvPingFodderAd: " + order);
				}
			}
		}

		if (!TadUtil.isEmpty(focusEmptyAds)) {
			for (TadEmptyItem empty : focusEmptyAds) {
				if (empty != null && !empty.isPv) {
					TadPing.pingEmpty(empty, false);
					SLog.v("pvPingFodderEmpty: " + empty);
				}
			}
		}
		// Runs even when both lists are empty, as long as the channel is current.
		this.reportDp3();
	}

	/**
	 * 遍历所有流量广告曝光
	 */
	public void doStreamPv() {
		if (!isCurrentChannel()) {
			return;
		}
		if (!TadUtil.isEmpty(streamAds)) {
			for (ITadOrder iOrder : streamAds) {
				// The cast requires every element added through setStreamAds to be a TadOrder; any
				// other ITadOrder implementation throws ClassCastException here.
				TadOrder order = (TadOrder) iOrder;
				if (order != null && !order.isPv) {
					TadPing.pingExposure(order, false);
					SLog.v("pvPingStreamAd: " + order);
				}
			}
		}

		if (!TadUtil.isEmpty(streamEmptyAds)) {
			for (ITadEmptyItem iEmpty : streamEmptyAds) {
				// The same cast rule holds for stream empty items, which must be TadEmptyItem
				// instances.
				TadEmptyItem empty = (TadEmptyItem) iEmpty;
				if (empty != null && !empty.isPv) {
					TadPing.pingEmpty(empty, false);
					SLog.v("pvPingStreamEmpty: " + empty);
				}
			}
		}
		this.reportDp3();
	}

	/**
	 * 判断该广告数据是否属于当前频道
	 * 
	 * @return
	 */
	public boolean isCurrentChannel() {
		// Names are compared ignoring case, so "News" and "news" count as the same channel.
		return TadUtil.isSameIgnoreCase(currentChannel, channel);
	}

	@Override
	public String toString() {
		// The name follows the literal "channel" with no separator, and empty lists are left out
		// of the braces.
		StringBuilder builder = new StringBuilder("channel");
		if (!TextUtils.isEmpty(channel)) {
			builder.append(channel);
		}
		builder.append("{");
		if (!TadUtil.isEmpty(focusAds)) {
			builder.append(focusAds);
			builder.append("\n");
		}
		if (!TadUtil.isEmpty(streamAds)) {
			builder.append(streamAds);
			builder.append("\n");
		}
		if (!TadUtil.isEmpty(focusEmptyAds)) {
			builder.append(focusEmptyAds);
			builder.append("\n");
		}
		if (!TadUtil.isEmpty(streamEmptyAds)) {
			builder.append(streamEmptyAds);
			builder.append("\n");
		}
		builder.append("}");
		return builder.toString();
	}

	@Override
	public String getChannel() {
		return this.channel;
	}

	@Override
	public String getCurrentChannel() {
		return currentChannel;
	}

	@Override
	public void setCurrentChannel(String currentChannel) {
		// Writes the static field, so the change applies to all ChannelAdLoader instances at once.
		ChannelAdLoader.currentChannel = currentChannel;
	}
}
