/*
 * Tracks ad views that are waiting for an impression report, and checks their on-screen visibility
 * from a runnable that the main-thread handler reposts every impression unit in milliseconds.
 * Callers register items through detectAdvertView or addImpressionItem into one static list, and
 * every reader and writer synchronizes on that list. getInstance creates the singleton and starts
 * the polling. Each pass drops items from another channel, items whose view was collected and
 * items already finished. It counts consecutive visible passes and, when the remaining count hits
 * zero, sends an exposure or empty ping. setCurChannelId and validateView prune the list from
 * outside, and stop and start pause and resume polling.
 */
package com.tencent.tads.utility;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadEmptyItem;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.service.AdConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class TadImpressionUtil {

	private static final String TAG = "TadImpressionUtil";

	/**
	 * Poll interval in milliseconds, used when the configured unit is zero or negative.
	 */
	private static final int DEFAULT_IMPRESSION_UNIT = 100;

	private static TadImpressionUtil mTadImpressionUtil = null;

	/**
	 * 消息队列
	 * 利用消息循环轮询评估展现比例，默认间隔0.1s
	 * */
	private static Handler detectHandler = new Handler(Looper.getMainLooper());
	/**
	 * 展现比例评估任务
	 * */
	private static TadImpressionRunnable mTadImpRunnable = null;
	/**
	 * 保存所有待上报展现的广告实例对象
	 * */
	private static ArrayList<DetectItem> mTadDetectList = new ArrayList<DetectItem>();

	/**
	 * Channel loaders keyed by channel id; setCurChannelId looks one up here to fire its stream
	 * PV.
	 */
	private static ConcurrentHashMap<String, ChannelAdLoader> mADsHashMap = new ConcurrentHashMap<String, ChannelAdLoader>();
	
	/**
	 * Remaining-count marker for an item that is already reported or disabled; detectExecute
	 * removes any item at or below it.
	 */
	private static final int DETECT_FINISHED = -1;

	/**
	 * Remaining count at which the next visible pass sends the ping.
	 */
	private static final int DETECT_ONCE = 0;

	/**
	 * 单例
	 * */
	private TadImpressionUtil() {
	}

	/**
	 * Synchronized so that only one instance is created and startDetect schedules the runnable a
	 * single time.
	 */
	public synchronized static TadImpressionUtil getInstance() {
		if (mTadImpressionUtil == null) {
			mTadImpressionUtil = new TadImpressionUtil();
			mTadImpressionUtil.startDetect();
		}
		return mTadImpressionUtil;
	}

	/**
	 * After the PV, every item whose channel differs is removed. A null id removes all items,
	 * since equalsIgnoreCase(null) is false; an empty id keeps only items with an empty channel.
	 */
	public static void setCurChannelId(String channelID) {
		if (!TextUtils.isEmpty(channelID)) {
			
			ChannelAdLoader ad = mADsHashMap.get(channelID);
			if (ad != null) {
				ad.doStreamPv();
			}
		}
		if (mTadDetectList != null) {
			synchronized (mTadDetectList) {
				for (Iterator<DetectItem> iterator = mTadDetectList.iterator();
						iterator.hasNext();) {
					DetectItem item = iterator.next();
					if (!item.channel.equalsIgnoreCase(channelID)) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Removes every item currently tracking this exact view; a null view removes nothing.
	 */
	public static void validateView(View view) {
		synchronized (mTadDetectList) {
			for ( Iterator<DetectItem> iterator = mTadDetectList.iterator(); iterator.hasNext();) {
				DetectItem item = iterator.next();
				if (view != null && view.equals(item.mView.get())) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * AD实例对象缓存
	 * */
	public static void addChannelAd(ChannelAdLoader channelAD) {
		if (channelAD != null) {
			if (!TextUtils.isEmpty(channelAD.channel)) {
				// ConcurrentHashMap.contains checks values, so the same loader is not stored
				// twice, while a different loader for the same channel replaces the old one.
				if (!mADsHashMap.contains(channelAD)) {
					mADsHashMap.put(channelAD.channel, channelAD);
				}
			}
		}
	}

	/**
	 * Example: a configured unit of 0 or -5 gives 100 ms.
	 */
	private static int getImpUnit() {
		int unit = AdConfig.getInstance().getImpressionUnit();
		if (unit <= 0) {
			 unit = DEFAULT_IMPRESSION_UNIT;
		}
		return unit;
	}

	/**
	 * 计算观看广告，上报广告数据
	 * @param position
	 * @param staticView
	 * @param channelAdLoader
	 */
	public void detectAdvertView(int position, View staticView,ChannelAdLoader channelAdLoader) {
		// The first order whose seq equals position wins; for empty items the last match wins,
		// since that loop has no break. If both exist at the same seq, only the order is
		// registered.
		TadOrder streamOrder = null;
		TadEmptyItem streamEmptyItem = null;
		if (channelAdLoader.getStreamAds() != null) {
			for (ITadOrder iItem : channelAdLoader.getStreamAds()) {
				TadOrder item = (TadOrder) iItem;
				if (item.seq == position) {
					streamOrder = item;
					break;
				}
			}
		}
		if (channelAdLoader.getStreamEmptyAds() != null) {
			for (ITadEmptyItem iItem : channelAdLoader.getStreamEmptyAds()) {
				TadEmptyItem item = (TadEmptyItem) iItem;
				if (item.seq == position) {
					streamEmptyItem = item;
				}
			}
		}
		if (streamOrder != null) {
			getInstance().addImpressionItem(staticView, null, streamOrder, IAdUtil.LOID_NEWS_FLOW);
		} else if (streamEmptyItem != null) {
			getInstance().addImpressionItem(staticView, null, streamEmptyItem, IAdUtil.LOID_NEWS_FLOW);
		}
	}
	/**
	 * The duplicate check compares only type and ad object, so registering the same ad with a new
	 * view keeps the item with the old view.
	 */
	public void addImpressionItem(View staticView, View container, Object adItem, int type) {
		if (mTadDetectList == null) {
			mTadDetectList = new ArrayList<DetectItem>();
		}
		synchronized (mTadDetectList) {
			DetectItem item = new DetectItem(staticView, container, adItem, type);
			for (DetectItem di : mTadDetectList) {
				if (di.equals(item)) {
					return;
				}
			}
			mTadDetectList.add(item);
		}
		SLog.v(TAG, "addImpressionItem: View: " + staticView + " orderItem: " + adItem);
	}

	/**
	 * Does nothing until getInstance has created the runnable; the first check then runs one unit
	 * later.
	 */
	public static synchronized void start() {
		SLog.v(TAG, "start");
		if (detectHandler != null && mTadImpRunnable != null) {
			detectHandler.postDelayed(mTadImpRunnable,getImpUnit());
			SLog.v(TAG, "mTadImpRunnable start");
		}
	}

	/**
	 * Removes pending posts of the runnable; polling resumes only through start.
	 */
	public static synchronized void stop() {
		SLog.v(TAG, "stop");
		if (detectHandler != null) {
			detectHandler.removeCallbacks(mTadImpRunnable);
		}
	}

	private void startDetect() {
		SLog.v(TAG, "startDetect");
		if (mTadImpRunnable == null) {
			mTadImpRunnable = new TadImpressionRunnable();
		}
		start();
	}

	/**
	 * Views are held weakly so that tracking does not keep them alive. Equality ignores both
	 * views.
	 */
	private static class DetectItem {
		private WeakReference<View> mView;
		/**
		 * 评估类型：1-资讯广告
		 * */
		private int mAdType = 0;
		private WeakReference<View> mParentView;
		private Object mOrderItem;

		/**剩余评估次数，为-1时表示已上报*/
		private int repeatDetectCount = 1;
		/**标记channel，资讯广告用*/
		private String channel;

		/**
		 *
		 * @param view 待评估的广告view
		 * @param parentView 父容器view，可为空
		 * @param adItem 广告对象，TadOrder或TadEmptyItem
		 * @param adType 广告类型
		 */
		public DetectItem(View view,View parentView, Object adItem, int adType) {
			this.mView = new WeakReference<View>(view);
			this.mParentView = new WeakReference<View>(parentView);
			this.mOrderItem = adItem;
			this.mAdType = adType;

			// Example: a count of 2 needs three consecutive visible passes (2→1→0→ping); 0 pings
			// on the first visible pass. A negative config gives -1, so the item is dropped on its
			// first pass.
			if(AdConfig.getInstance().getImpressionCount() >= 0) {
				repeatDetectCount = AdConfig.getInstance().getImpressionCount();
			}else {
				repeatDetectCount = -1;
			}

			// Other ad types get an empty channel, which only matches an empty current channel in
			// detectExecute.
			if (mOrderItem instanceof TadOrder) {
				channel = ((TadOrder)mOrderItem).channel;
			}
			else if (mOrderItem instanceof TadEmptyItem) {
				channel = ((TadEmptyItem)mOrderItem).channel;
			}
			else {
				channel = "";
			}
		}

		/**
		 * 评估上报完成时设为-1，小于-1的值被忽略
		 * @param count
		 */
		public void setRepeatDetectCount(int count) {
			if (count >= -1){
				this.repeatDetectCount = count;
			}
		}

		public int getRepeatDetectCount(){
			return this.repeatDetectCount;
		}

		@Override
		public boolean equals(Object item) {
			if (item instanceof DetectItem) {
				DetectItem temp = (DetectItem) item;
				return mAdType == temp.mAdType
						&& mOrderItem.equals(temp.mOrderItem);
			}
			return false;
		}
	}

	private class TadImpressionRunnable implements Runnable {
		@Override
		public void run() {
			// An exception skips the repost, so polling stops until start is called again.
			try {
				detectExecute();
				if (detectHandler != null) {
					detectHandler.postDelayed(this, getImpUnit());
				}
			} catch (Exception e) {
				SLog.v(TAG,"TadImpressionRunnable error:\n" + Log.getStackTraceString(e));
			}
		}
	}

	private boolean viewDetect(View view,View parent) {
		if (view == null) {
			SLog.v(TAG, "viewDetect: view is null");
			return false;
		}
		Rect rectG = new Rect();
		view.getGlobalVisibleRect(rectG);

		Rect rect = new Rect();
		boolean visibilityLocal = view.getLocalVisibleRect(rect);
		// Area of the locally visible part, e.g. a 100x80 visible rect gives 8000.
		int areaViewVisibility = (rect.right - rect.left)
				* (rect.bottom - rect.top);
		boolean visibilityLocalParent = true;

		if (parent != null) {
			Rect rectParent = new Rect();
			visibilityLocalParent = parent.getLocalVisibleRect(rectParent);
			int areaParentVisibility = (rectParent.right - rectParent.left) * (rectParent.bottom - rectParent.top);
			// The parent caps the area: a 100x50 visible parent limits a visible area of 8000 to
			// 5000.
			if (areaViewVisibility > areaParentVisibility) {
				areaViewVisibility = areaParentVisibility;
			}
		}

		// Both the view and any given parent must report some visible part.
		if (!visibilityLocal || !visibilityLocalParent) {
			return false;
		}

		int viewHeight = view.getMeasuredHeight();
		int viewWidth = view.getMeasuredWidth();
		int impressionRatio = AdConfig.getInstance().getImpressionRatio();
		// The view's visible area must reach impressionRatio percent of its measured size. Example: a
		// 100x200 view with ratio 50 needs at least 10000 visible pixels.
		if (areaViewVisibility * 100 >= viewHeight * viewWidth * impressionRatio) {
			if ((rectG.left == rect.left) && (rectG.right == rect.right)
					&& (rectG.top == rect.top) && (rectG.bottom == rect.bottom)) {
				//全局可见区域与局部可见区域完全相同时不计为曝光
				return false;
			}
			return true;
		}
		return false;
	}

	private void detectExecute() {
		if (mTadDetectList == null) {
			return;
		}
		synchronized (mTadDetectList) {
			for (Iterator<DetectItem> iterator = mTadDetectList
					.listIterator(); iterator.hasNext();) {
				DetectItem item = iterator.next();

				// News-flow items are kept only while their channel matches the loader's current
				// channel.
				if (item.mAdType == IAdUtil.LOID_NEWS_FLOW && !item.channel.equalsIgnoreCase(ChannelAdLoader.currentChannel)) {
					iterator.remove();
					continue;
				}

				int repeatC = item.getRepeatDetectCount();
				//已上报或状态异常时，直接从列表中删除
				if(repeatC <= DETECT_FINISHED){
					iterator.remove();
					continue;
				}

				View view = item.mView.get();
				Object orderItem = item.mOrderItem;
				if (view == null || orderItem == null) {
					SLog.v(TAG, view + "-" + orderItem);
					// A collected view or a null ad can never be pinged, so the item is dropped
					// and the pass goes on with the later items.
					iterator.remove();
					continue;
				}

				// With a negative configured count, items still in the list stay tracked but are
				// not evaluated.
				int impC = AdConfig.getInstance().getImpressionCount();
				if (impC < 0) {
					continue;
				}
				//曝光评估：达标时剩余次数减1，减到0时上报并标记为-1；未达标时重置剩余次数
				if (viewDetect(view, item.mParentView.get())) {
					if(repeatC == DETECT_ONCE){
						SLog.v(TAG, "pingFodderAd: " + orderItem);
						if (orderItem instanceof TadOrder) {
							TadPing.pingExposure((TadOrder) orderItem, true);
						} else if (orderItem instanceof TadEmptyItem) {
							TadPing.pingEmpty((TadEmptyItem) orderItem, true);
						}
						item.setRepeatDetectCount(DETECT_FINISHED);
						iterator.remove();
					}
					else{
						SLog.v(TAG, "set repeatCount to: " + (repeatC-1));
						item.setRepeatDetectCount(repeatC-1);
					}
				}else{
					// Any pass that is not visible resets the count to the configured value, so
					// the visible passes must be consecutive.
					item.setRepeatDetectCount(impC);
				}
			}
		}
	}
}
