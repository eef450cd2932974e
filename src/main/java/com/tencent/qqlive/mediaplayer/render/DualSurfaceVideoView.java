/*
 * Stacks two AspectSurfaceViews in a FrameLayout and shows one at a time: id 1 for primarySurface,
 * id 2 for hwSurface. Their holder events go to the registered IVideoViewCallBack listeners. Until
 * chooseDisplayView runs, the view awaits a choice and reports creation only once both surfaces
 * exist; after that, only the chosen surface's creation passes through. displayViewId and the two
 * ready flags, set by the holder callbacks, gate the sizing calls. Until the current surface is
 * ready, the size getters return 0 and getRenderObject returns null. resetView flips between the
 * two surfaces once a choice has been made.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 双surfaceView实现： 
 * 保持同一时刻只可有一个surfaceView被显示
 *
 */
public class DualSurfaceVideoView extends FrameLayout implements IVideoViewBase {

	// 软硬件surfaceView
	private AspectSurfaceView primarySurface;
	private AspectSurfaceView hwSurface;
	
	// 所有需通信的请调
	private List<IVideoViewCallBack> callbacks;
	
	// 序列号
	private int serialNo = 0;
	
	// 简幕或其他要显示的文本
	private TextView subtitleView = null;
	/**
	 * Created in a field initializer, so it posts to the Looper of the thread that constructs this
	 * view.
	 */
	private Handler  handler = new Handler();
	private String   subtitleText = "";
	/**
	 * Locks itself, the same object setSubtitleString locks while writing subtitleText. It splits
	 * the text on a literal backslash followed by N or n. It drops every {\...} tag by splitting
	 * around it and joining the pieces, and puts a newline between pieces. For example, a{\b1}b\Nc
	 * becomes ab, a newline, then c.
	 */
	private Runnable subtitleRunnable = new Runnable() { 
		@Override
		public void run() {
			synchronized (this) {
				String mainSubtitleString = "";

				Pattern pattern = Pattern.compile("\\\\[Nn]");  
				String[] msgs = pattern.split(subtitleText);
				for (int i=0; i<msgs.length; i++) {
					pattern = Pattern.compile("\\{\\\\[^\\}]+\\}");      
					String[] msg = pattern.split(msgs[i]);
					for (int j=0; j<msg.length; j++) {
						mainSubtitleString += msg[j];
					}
					
					// No newline follows the last piece, so N pieces give N-1 line breaks.
					if (i < msgs.length - 1) {
						mainSubtitleString += "\n"; //添加换行符
					}
				}
			}
		}
	};
	
	// 当前是否渲染完成
	private boolean primarySurfaceReady = false;
	private boolean hwSurfaceReady = false;
	/**
	 * Cleared by chooseDisplayView; nothing in this class sets it back to true.
	 */
	private boolean awaitingChoice = true; // 默认为等待选择
	
	/** 
	 * 当前选择的渲染view
	 * 	  1：	--软解
	 * 	  2：	--硬解
	 * 其他值： --未定义
	 */
	private int displayViewId = 1;
	
	/** ===============================================================================
	 * 软解surface简要渲染驱动
	 * ===============================================================================
	 */
	private SurfaceHolder.Callback primaryCallback = new SurfaceHolder.Callback(){

		// Forwarded only while the primary surface is current. Because displayViewId starts at 1,
		// this also applies before any choice is made.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			if (displayViewId == 1) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceChanged(holder);
					}
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			// Set before the check below, so whichever surface is created second sees both flags
			// true and fires onSurfaceCreated with its own holder.
			primarySurfaceReady = true;
			
			MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
					"surfaceView onsurfaceCreated, dispView: " + displayViewId + ", NO: " + serialNo);
			
			if (awaitingChoice) {
				/* 等待两个Surface全部准备好 */
				if (hwSurfaceReady && primarySurfaceReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null) {
								callback.onSurfaceCreated(holder);
							}
						}
					}
				}
			} else {
				// After a choice, creation of the surface that is not current is recorded in its
				// flag but not reported.
				if (displayViewId == 1) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null)
								callback.onSurfaceCreated(holder);
						}
					}
				}
			}
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
			// Cleared on every destroy, so the getters and sizing calls stop using this surface;
			// listeners hear of it only when it is current.
			primarySurfaceReady = false;
			MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
					"surfaceView surfaceDestroyed, dispView: " + displayViewId + ", NO: " + serialNo);
			if (displayViewId == 1) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceDestory(holder);
					}
				}
			}

		}
		
	};
	
	/** ===============================================================================
	 * 硬解surface简要渲染驱动
	 * ===============================================================================
	 */
    private SurfaceHolder.Callback hwCallback = new SurfaceHolder.Callback() {

		// Mirror of the primary callbacks, keyed on display id 2 and the hwSurfaceReady flag.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			if (displayViewId == 2) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceChanged(holder);
					}
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			hwSurfaceReady = true;
			
			MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
					"surfaceView_HW onsurfaceCreated, dispView: " + displayViewId + ", NO: " + serialNo);
			
			if (awaitingChoice) {
				/* 等待两个Surface全部准备好 */
				if (hwSurfaceReady && primarySurfaceReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null) {
								callback.onSurfaceCreated(holder);
							}
						}
					}
				}
			} else {
				if (displayViewId == 2) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null)
								callback.onSurfaceCreated(holder);
						}
					}
				}
			}
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
			hwSurfaceReady = false;
			MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
					"surfaceView_HW surfaceDestroyed, dispView: " + displayViewId + ", NO: " + serialNo);
			if (displayViewId == 2) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceDestory(holder);
					}
				}
			}
			
		}
    	
    };
 
	// 构造函数 1
	public DualSurfaceVideoView(Context context) {
		super(context);
		// Random id, returned as text by getSeriableNO and written into the holder logs to tell
		// instances apart.
		serialNo = new Random().nextInt();	
		setupViews(context, false, false);
	}
	
	// 构造函数 2
	public DualSurfaceVideoView(Context context, boolean zorderontop,
			boolean zordermediaoverlay) {
		super(context);
		serialNo = new Random().nextInt();
		setupViews(context, zorderontop, zordermediaoverlay);		
	}
	
	// 初始化标签及视图
	private void setupViews(Context context, boolean zorderontop, boolean zordermediaoverlay){
		
		
		LayoutParams frameParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		LayoutParams surfaceParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		surfaceParams.gravity = Gravity.CENTER;
		
		// Both surfaces get the same z-order flags and fill the frame centred; hwSurface is added
		// second, so it comes later in the child order.
		primarySurface = new AspectSurfaceView(context, zorderontop, zordermediaoverlay);
		hwSurface = new AspectSurfaceView(context, zorderontop, zordermediaoverlay);
		
		primarySurface.getHolder().addCallback(primaryCallback);
		hwSurface.getHolder().addCallback(hwCallback);
		
		this.setLayoutParams(frameParams);
		this.addView(primarySurface, surfaceParams);
		this.addView(hwSurface, surfaceParams);
		

	}

	/* 生命周期函数　*/
	@Override
	public void onPaused() {
		
	}


	@Override
	public void onResume() {
		
	}
	
	/** 
	 * 添加回调请调
	 * @param   callback 请调
	 */
	@Override
	public void addViewCallBack(IVideoViewCallBack callback) {
		// Created lazily. A CopyOnWriteArrayList lets the holder callbacks iterate over a snapshot
		// while listeners are added or removed, and the contains check keeps each listener
		// registered once.
		if (callbacks == null)
		{
			callbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();
		}

		
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
		
	}
	
	
	/* 
	 * 删除请调
	 * */
	@Override
	public void removeViewCallBack(IVideoViewCallBack callback) {
		if (callbacks != null && callbacks.contains(callback)) {
			callbacks.remove(callback);
		}
		
	}
	
	// 获取当前surface是否渲染完成
	@Override
	public boolean isSurfaceReady() {
		// True only for id 1 or 2 with that surface's ready flag set; any other id gives false.
		return (displayViewId == 1 && primarySurfaceReady) ? true : ( (displayViewId == 2 && hwSurfaceReady) ? true : false );
	}

	/**
	 * 选择当前渲染下一步的surfaceView
	 * @param viewID
	 * @throws Exception 
	 */ 
	@Override
	public void chooseDisplayView(int viewID) throws Exception {
		
		// Both fields change before the id is checked. An id other than 1 or 2 therefore still
		// ends the waiting state and leaves no current surface, and getRenderObject and
		// getCurrentDisplayView return null until a valid id is chosen.
		awaitingChoice = false; // 已选择
		displayViewId = viewID;
		
		MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
				"chooseDisplayView"+", viewID: " + viewID);
		
		if (viewID == 1) { // 选择第一个
			if (primarySurface.getHolder() != null) {
				if (!PlayerInfoUtil.hwAccelEnabled) {
				}
			}
			// The id is already updated when visibility changes, so holder events from the hidden
			// surface no longer match and stay unreported, while the shown surface's events reach
			// listeners.
			primarySurface.setVisibility(SurfaceView.VISIBLE);
			hwSurface.setVisibility(SurfaceView.GONE);
		} else if (viewID == 2) { // 选择第二个
			if (hwSurface.getHolder() != null) {
				if (!PlayerInfoUtil.hwAccelEnabled) {
				}
			}
			hwSurface.setVisibility(SurfaceView.VISIBLE);
			primarySurface.setVisibility(SurfaceView.GONE);
		} else {
			throw new Exception("chooseView failed, not contain this view");
		}
		
	}
	
	/**
	 * 设置固定或渲染尺寸
	 */
	@Override
	public void setFixedSize(int w, int h) {
		
		// Non-positive sizes are ignored; otherwise only the current surface is resized, and only
		// if it is ready.
		if (w <= 0 || h <= 0) {
			return;
		}
		
		if (displayViewId == 1 && primarySurfaceReady) {
			
			primarySurface.setVideoSize(w, h);
			// Only the primary surface also fixes its buffer size on the holder; the hw surface
			// just gets new input for onMeasure.
			primarySurface.getHolder().setFixedSize(w, h);
			primarySurface.requestLayout();
			
		} else if (displayViewId == 2 && hwSurfaceReady) {
			hwSurface.setVideoSize(w, h);
			hwSurface.requestLayout();
			
		}
		
	}
	
	@Override
	public void prepareRender() {
		if (displayViewId == 1) {
		}
		else if (displayViewId == 2) {
		
		}
	}
	
	@Override
	public void stopRender() {
		if (displayViewId == 1) {
			
		}
		else if (displayViewId == 2) {
			
		}
	}
	
	/**
	 * 获取当前surfaceView渲染容器
	 */
	@Override
	public Object getRenderObject() {
		// Holder of the current surface if it is ready, otherwise null; the two checks test
		// different ids, so at most one matches.
		SurfaceHolder surfaceHolder = (displayViewId == 1 && primarySurfaceReady) ? primarySurface.getHolder() : null;
		surfaceHolder = (displayViewId == 2 && hwSurfaceReady) ? hwSurface.getHolder() : surfaceHolder;
		return surfaceHolder; 
	}
	
	/**
	 * 设置缩放标签(default)
	 */
	@Override
	public void setXYaxis(int axis) {
		// Both surfaces take the mode, which also resets their multiplier to 1, so a later switch
		// keeps it. Only the current surface is relaid out, whether ready or not.
		primarySurface.setScaleMode(axis);
		hwSurface.setScaleMode(axis);
		if (displayViewId == 1) {
			primarySurface.requestLayout();
			
		} else if (displayViewId == 2 ) {
			hwSurface.requestLayout();
			
		}
	}
	
	/** 设置surfaceView比例
	 * @param	mode	模式
	 * @param   percentage  百分比
	 * @param   x_y_axis_percent x,y轴百分比  
	 */
	@Override
	public void setScaleParam(int mode, int percentage, float x_y_axis_percent) {
		// Both surfaces store the values, though setScale ignores a non-positive x_y_axis_percent.
		// Only a ready current surface is relaid out.
		primarySurface.setScale(mode, percentage, x_y_axis_percent);
		hwSurface.setScale(mode, percentage, x_y_axis_percent);
		
		if (displayViewId == 1 && primarySurfaceReady) {
			primarySurface.requestLayout();
		} else if (displayViewId == 2 && hwSurfaceReady) {
			hwSurface.requestLayout();
		}
		
	}

	@Override
	public void drawFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane,
			int width, int height, int strideY, int strideU, float aspectRatio, boolean mirrored) {
		if (displayViewId == 1) {
			
		} else if (displayViewId == 2 ) {
			
		}
		
	}

	@Override
	public int getViewWidth() {
		// Stays 0 until the current surface is ready, and for an id other than 1 or 2.
		int width =0;
		if (displayViewId == 1 && primarySurfaceReady) {
			width = primarySurface.getWidth();
		} else if (displayViewId == 2 && hwSurfaceReady) {
			width = hwSurface.getWidth();
		}
		return width;
	}
	
	@Override
	public int getViewHeight() {
		
		int height =0;
		if (displayViewId == 1 && primarySurfaceReady) {
			height = primarySurface.getHeight();
		} else if (displayViewId == 2 && hwSurfaceReady) {
			height = hwSurface.getHeight();
		}
		return height;
	}

	
	@Override
	public int getViewGroupHeith() {
		// Size of the containing frame, whichever surface is shown.
		return this.getHeight();
	}

	@Override
	public int getViewGroupWidth() {
		return this.getWidth();
	}
	
	
	/* 重设view */
	@Override
	public void resetView() {
		
		// Swaps only after a choice was made; while waiting, or with an id other than 1 or 2,
		// nothing changes. As in chooseDisplayView, the id changes before the visibility, so
		// holder events follow the newly shown surface.
		if (displayViewId == 1 && !awaitingChoice) {
			displayViewId = 2;
			if (hwSurface.getHolder() != null) {
				if (!PlayerInfoUtil.hwAccelEnabled) {
				}
			}
			hwSurface.setVisibility(SurfaceView.VISIBLE);
			primarySurface.setVisibility(SurfaceView.GONE);
		} else if (displayViewId == 2 && !awaitingChoice) {
			displayViewId = 1;
			if (primarySurface.getHolder() != null) {
				if (!PlayerInfoUtil.hwAccelEnabled) {
				}
			}
			primarySurface.setVisibility(SurfaceView.VISIBLE);
			hwSurface.setVisibility(SurfaceView.GONE);
		}
		
	}
	
	/* 获取当前渲染view  */
	@Override
	public View getCurrentDisplayView() {
		// Returns the chosen view even when its surface is not ready yet.
		if (displayViewId == 1) {
			return primarySurface;
		} else if (displayViewId == 2) {
			return hwSurface;
		} else {
			return null;
		}
	}

	
	/* 设置简幕 */
	@Override
	public void setSubtitleString(String subtitle) {
		// The lock is the Runnable itself, the monitor its run method also takes. Each call posts
		// again, and each run reads the latest text.
		synchronized (subtitleRunnable) {
			subtitleText = subtitle;
		}
		handler.post(subtitleRunnable);
	}

	/* 通信用项 */
	@Override
	public String getSeriableNO() {
		return String.valueOf(serialNo);
	}
	
	/** 设置像素格式 */
	@Override
	public void setSurfaceHolderFormat(int format) {
		// This method sets only the primary surface's format, and only when the configured player
		// type is not 1 and the pixel format type is not -1.
		if (primarySurface.getHolder() != null) {
			MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
					"getPlayerType = "+TVK_PlayerConfig.getPlayerType());
			MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
					"getPixelFormatType = "+TVK_PlayerConfig.getPixelFormatType());
			if (1 != TVK_PlayerConfig.getPlayerType() &&
					-1 != TVK_PlayerConfig.getPixelFormatType()) {
				MediaLog.print("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr",
						"chooseDisplayView getPixelFormatType = " + format);
				primarySurface.getHolder().setFormat(format);
			}
		} else {
			MediaLog.print("TVK_PlayerVideoView.java", 0, 10, "MediaPlayerMgr",
					"mSurfaceView.getHolder is null");
		}
	}
	
}
