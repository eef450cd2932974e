/*
 * Hosts a single ToggleSurfaceView inside a full-size FrameLayout and relays that surface's
 * SurfaceHolder lifecycle to every registered IVideoViewCallBack, tracking whether the surface
 * currently exists in surfaceReady. chooseDisplayView picks one of three display ids (only id 3
 * bypasses measuring) and drops any renderer. drawFrame lazily builds a GLRenderMgr on the current
 * holder once the surface is ready and laid out, then hands it YUV frames. resetView stops the
 * renderer and swaps in a fresh surface. Depending on reset_del_view, the old surface is removed
 * at once or kept as previousView until the next chooseDisplayView or resetView.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.TaskScheduler;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/** 渲染控制器
 */
public class PlayerVideoView extends FrameLayout implements IVideoViewBase {
	/**
	 * The surface currently in use. It is replaced by chooseDisplayView when it has zero size, and
	 * by resetView when a surface is live and a view was chosen.
	 */
	private ToggleSurfaceView surfaceView;
	private Context appContext;
	private List<IVideoViewCallBack> viewCallBacks;
	/**
	 * Random per instance; used only in log lines and getSeriableNO, so logs from several players
	 * can be told apart.
	 */
	private int serialNo = 0;
	private TextView subtitleView = null;
	/**
	 * Created with the looper of the constructing thread, so subtitleUpdater always runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	private String subtitleText = "";
	/**
	 * A surface left attached after resetView when reset_del_view is false. At most one is kept,
	 * because each later resetView or chooseDisplayView removes it.
	 */
	private ToggleSurfaceView previousView = null;
	// The constructor's surface options, kept for each replacement surface.
	private boolean zOrderOnTop = false;
	private boolean zOrderMediaOverlay = false;

	// Strips line-break markers and {\...} style tags from the subtitle text; the result is not displayed
	private Runnable subtitleUpdater = new Runnable() {
		public void run() {
			// Here this is the Runnable itself, the same object setSubtitleString locks, so
			// subtitleText cannot change mid-parse.
			synchronized (this) {
				String subs = "";
				// Matches a backslash followed by N or n; for example "a\Nb" becomes "a" and "b",
				// rejoined with a real newline.
				Pattern pat = Pattern.compile("\\\\[Nn]");
				String[] lines = pat.split(subtitleText);

				for (int i = 0; i < lines.length; i++) {
					// Drops tags of the form {\...}; for example "x{\i1}y" splits into "x" and
					// "y", giving "xy".
					pat = Pattern.compile("\\{\\\\[^\\}]+\\}");
					String[] parts = pat.split(lines[i]);
					for (int j = 0; j < parts.length; j++) {
						subs += parts[j];
					}
					if (i < lines.length - 1) {
						subs += "\n";
					}
				}
			}
		}
	};

	/**
	 * Set and cleared only by the surface callbacks and by the surface swaps; it gates
	 * getRenderObject and renderer creation in drawFrame.
	 */
	private boolean surfaceReady = false;
	/**
	 * Set by chooseDisplayView and cleared by resetView; resetView replaces the surface only when
	 * this and surfaceReady are both true.
	 */
	private boolean viewChosen = false;

	/**
	 * The last id accepted by chooseDisplayView; it stays 1 until one is chosen.
	 */
	private int displayViewId = 1;

	/**
	 * One callback object is attached to each surface in turn. Iterating the CopyOnWriteArrayList
	 * walks a snapshot, so listeners may add or remove callbacks during dispatch.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			MediaLog
					.print("TVK_PlayerVideoView_T.java", 0, 40,
							"MediaPlayerMgr",
							"surfaceView surfaceChanged, NO: "
									+ serialNo + ", w: " + width + ", h: "
									+ height + ", pw: " + getWidth() + ", ph: "
									+ getHeight());
			// The renderer learns the new size before any listener is told.
			if (glRender != null) {
				glRender.setSurfaceSize(width, height);
			}
			if (viewCallBacks != null) {
				Iterator<IVideoViewCallBack> it = viewCallBacks.iterator();
				while (it.hasNext()) {
					IVideoViewCallBack backItem = it.next();
					if (backItem != null) {
						backItem.onSurfaceChanged(holder);
					}
				}
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Set before notifying, so listeners already see a non-null getRenderObject.
			surfaceReady = true;
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "surfaceView onsurfaceCreated, NO: "
					+ serialNo);
			if (viewCallBacks != null) {
				Iterator<IVideoViewCallBack> it = viewCallBacks.iterator();
				while (it.hasNext()) {
					IVideoViewCallBack backItem = it.next();
					if (backItem != null) {
						backItem.onSurfaceCreated(holder);
					}
				}
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared before notifying, so getRenderObject returns null while listeners tear down.
			surfaceReady = false;
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
					"surfaceView surfaceDestroyed, NO: " + serialNo);
			if (viewCallBacks != null) {
				Iterator<IVideoViewCallBack> it = viewCallBacks.iterator();
				while (it.hasNext()) {
					IVideoViewCallBack backItem = it.next();
					if (backItem != null) {
						backItem.onSurfaceDestory(holder);
					}
				}
			}
		}
	};

	/**
	 * Volatile because drawFrame reads it on the frame thread while chooseDisplayView, stopRender
	 * and resetView clear it elsewhere.
	 */
	private volatile GLRenderMgr glRender = null;

	public PlayerVideoView(Context context) {
		// The view and every later surface are built on the application context rather than the
		// caller's context.
		super(context.getApplicationContext());
		appContext = context.getApplicationContext();
		serialNo = new Random().nextInt();
		initView(appContext, false, false);
	}

	public PlayerVideoView(Context context, boolean zOrderOnTop, boolean zOrderMediaOverlay) {
		super(context.getApplicationContext());
		appContext = context.getApplicationContext();
		serialNo = new Random().nextInt();
		initView(appContext, zOrderOnTop, zOrderMediaOverlay);
	}

	/**
	 * Stores the z-order flags so that surfaces rebuilt in chooseDisplayView and resetView match
	 * the first one.
	 */
	private void initView(Context context, boolean zOrderOnTop, boolean zOrderMediaOverlay) {
		this.zOrderOnTop = zOrderOnTop;
		this.zOrderMediaOverlay = zOrderMediaOverlay;

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		surfaceParams.gravity = Gravity.CENTER;

		surfaceView = new ToggleSurfaceView(context, zOrderOnTop, zOrderMediaOverlay);

		// The callback is attached before the surface enters the hierarchy, so its surfaceCreated
		// reaches the listeners.
		surfaceView.getHolder().addCallback(surfaceCallback);
		this.setLayoutParams(frameParams);
		this.addView(surfaceView, surfaceParams);
	}

	public void onPaused() {

	}

	public void onResume() {

	}

	/**
	 * The list is created on first use and duplicates are ignored; a null entry can be added but
	 * is skipped during dispatch.
	 */
	public void addViewCallBack(IVideoViewCallBack callback) {
		if (viewCallBacks == null) {
			viewCallBacks = new CopyOnWriteArrayList<IVideoViewCallBack>();
		}
		if (viewCallBacks.contains(callback) == false) {
			viewCallBacks.add(callback);
		}
	}

	public void removeViewCallBack(IVideoViewCallBack callback) {
		if (viewCallBacks != null && viewCallBacks.contains(callback)) {
			viewCallBacks.remove(callback);
		}
	}

	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	/** 选择一个渲染View
	 * @param viewID 渲染View的ID，只支持1、2、3
	 * @throws Exception 抛出的错误信息
	 */
	public void chooseDisplayView(int viewID) throws Exception {
		MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "chooseDisplayView, viewID: " + viewID
				+ ", NO: " + serialNo + ", w: " + surfaceView.getWidth()
				+ ", h: " + surfaceView.getHeight() + ", pw: " + getWidth()
				+ ", ph: " + getHeight());
		// When the flag is true, resetView already removed the old surface, so only the reference
		// is dropped; otherwise the leftover surface is removed here.
		if (MediaPlayerConfig.PlayerConfig.reset_del_view) {
			previousView = null;
		} else {
			if (previousView != null) {
				MediaLog.print("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "chooseDisplayView, delete last view: " + viewID);
				this.removeView(previousView);
			}
			previousView = null;
		}
		viewChosen = true;
		surfaceView.setVisibility(View.VISIBLE);
		// A surface with no size yet is treated as unusable and is swapped for a new one below.
		int w = surfaceView.getWidth();
		int h = surfaceView.getHeight();
		if (w <= 0 || h <= 0) {
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr",
					"chooseDisplayView, view size is error, w: " + w + ", h: "
							+ h);
			FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			surfaceParams.gravity = Gravity.CENTER;
			// The callback is detached first, so the old surface's destruction cannot reach
			// listeners or reset surfaceReady; surfaceReady is cleared by hand instead.
			surfaceView.getHolder().removeCallback(surfaceCallback);
			this.removeView(surfaceView);
			surfaceReady = false;
			surfaceView = null;
			surfaceView = new ToggleSurfaceView(appContext, zOrderOnTop, zOrderMediaOverlay);
			surfaceView.getHolder().addCallback(surfaceCallback);
			surfaceView.setVisibility(View.VISIBLE);
			this.addView(surfaceView, surfaceParams);
			surfaceView.requestLayout();
			// For ids 1 or 2 the new surface stays in place but the call throws, leaving
			// displayViewId unchanged and the renderer not stopped. For example, viewID 2 with w =
			// 0 throws, while viewID 3 with w = 0 continues with bypassed measuring.
			if (viewID != 3) {
				throw new Exception("chooseView failed, view size error");
			}
		}
		// Ids 1 and 2 behave the same. Any other id throws after viewChosen was set and
		// previousView was cleared.
		if (viewID == 1) {
			surfaceView.setBypassMeasure(false);
		}else if(viewID == 2) {
			surfaceView.setBypassMeasure(false);
		}else if(viewID == 3) {
			surfaceView.setBypassMeasure(true);
		}else {
			throw new Exception("chooseView failed, not contain this view");
		}

		displayViewId = viewID;
		// Dropping the renderer makes the next drawFrame build a new one against the current
		// holder and size.
		try {
			if (glRender != null) {
				MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "chooseView, stop glrender, NO: "
						+ serialNo);
				glRender.stop();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
		glRender = null;
	}

	public void setFixedSize(int vW, int vH) {
		MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "setFixedSize, vW: " + vW + ", vH: " + vH
				+ ", NO: " + serialNo);
		// Non-positive sizes are ignored, so a 0 x 720 report leaves the current video size
		// unchanged.
		if (vW <= 0 || vH <= 0) {
			return;
		}
		surfaceView.setVideoSize(vW, vH);
		surfaceView.requestLayout();
	}

	public void prepareRender() {
		try {
			if (glRender != null) {
				// Failures are only logged, so a caller can call this whether or not a renderer
				// exists.
				glRender.wakeRender();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
	}

	public void stopRender() {
		try {
			if (glRender != null) {
				MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
						"stopRender, stop glrender, NO: " + serialNo);
				glRender.stop();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
		glRender = null;
	}

	public Object getRenderObject() {
		// The holder is returned only between surfaceCreated and surfaceDestroyed; otherwise the
		// result is null.
		if (surfaceReady) {
			return surfaceView.getHolder();
		}
		return null;
	}

	public void setXYaxis(int XYaxis) {
		surfaceView.setScaleMode(XYaxis);
		surfaceView.requestLayout();
	}

	public void setScaleParam(int XYaxis, int layoutMode, float scale) {
		surfaceView.setScale(XYaxis, layoutMode, scale);
		surfaceView.requestLayout();
	}

	public void drawFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width,
			int height, int strideY, int strideU, float aspectRatio, boolean mirrored) {
		
		// The renderer is built on the first frame that arrives after the surface is ready. Frames
		// before that are dropped.
		if (glRender == null && surfaceReady) {
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "-------------drawFrame, create glRender-------------, w: " + surfaceView.getWidth() + ", h: "
					+ surfaceView.getHeight() + ", pw: " + getWidth() + ", ph: "
					+ getHeight());
			final int w = surfaceView.getWidth();
			final int h = surfaceView.getHeight();
			// With a zero size the frame is dropped and a relayout is posted; the next frame
			// checks the size again.
			if (w <= 0 || h <= 0) {
				// Layout changes are posted because views may only be touched on the UI thread.
				TaskScheduler.postToMainThread(new Runnable() {
					
					public void run() {
						MediaLog.print("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "-------------drawFrame, request layout ");
						ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
				    	params.width = LayoutParams.FILL_PARENT;
				    	params.height = LayoutParams.FILL_PARENT;
				    	surfaceView.setLayoutParams(params);
				    	surfaceView.requestLayout();
				    	surfaceView.requestFocus();
					}
				});
				MediaLog.print("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr",
						"drawFrame, view size is error, w: " + w + ", h: " + h);
				return;
			}
			// If the holder is null, glRender stays null and this frame is dropped as well.
			if (surfaceView.getHolder() != null) {
				glRender = new GLRenderMgr(surfaceView.getHolder(), w, h);
			}

		}

		// Read once: the main thread may clear the field between a check and a use.
		GLRenderMgr render = glRender;
		if (render != null) {
			render.submitFrame(yPlane, uPlane, vPlane, width, height, strideY, strideU, aspectRatio, mirrored);
		}
	}

	public int getViewWidth() {
		return surfaceView.getWidth();
	}

	public int getViewHeight() {
		return surfaceView.getHeight();
	}

	public int getViewGroupHeith() {
		return this.getHeight();
	}

	public int getViewGroupWidth() {
		return this.getWidth();
	}

	public void resetView() {
		try {
			if (glRender != null) {
				MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
						"resetView, stop glrender, NO: " + serialNo);
				glRender.stop();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}

		// Without a live, chosen surface there is nothing to swap, so only the renderer reference
		// is dropped.
		if (surfaceReady && viewChosen) {
			FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			surfaceParams.gravity = Gravity.CENTER;

			// Cleared so that callers get no holder until the new surface reports surfaceCreated.
			surfaceReady = false;
			glRender = null;
			// Detaching here stops a late surfaceDestroyed from the old surface from clearing
			// surfaceReady after the new surface was created.
			surfaceView.getHolder().removeCallback(surfaceCallback);
			ToggleSurfaceView newSurface = new ToggleSurfaceView(appContext, zOrderOnTop, zOrderMediaOverlay);

			newSurface.getHolder().addCallback(surfaceCallback);
			newSurface.setVisibility(View.VISIBLE);
			// The new surface is added before the old one is removed or parked.
			this.addView(newSurface, surfaceParams);
			
			// When true, the old surface is removed now. Otherwise it stays attached as
			// previousView, and any earlier leftover is removed so that only one remains.
			if (MediaPlayerConfig.PlayerConfig.reset_del_view) {
				this.removeView(surfaceView);
				previousView = null;
			} else {
				if (previousView != null) {
					this.removeView(previousView);
				}
				previousView = surfaceView;
			}
			surfaceView = newSurface;
		} else {
			glRender = null;
		}

		viewChosen = false;
		MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "resetView , NO: " + serialNo);
	}

	public View getCurrentDisplayView() {
		return surfaceView;
	}

	public void setSubtitleString(String subtitle) {
		// Both the write and the parse lock subtitleUpdater; the parse then runs on the handler's
		// thread.
		synchronized (subtitleUpdater) {
			subtitleText = subtitle;
		}
		handler.post(subtitleUpdater);
	}

	public String getSeriableNO() {
		return String.valueOf(serialNo);
	}

	public void setSurfaceHolderFormat(int pixelFormat) {
		if (surfaceView.getHolder() != null) {
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "getPlayerType = "
					+ TVK_PlayerConfig.getPlayerType());
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "getPixelFormatType = "
					+ TVK_PlayerConfig.getPixelFormatType());
			// The format is left unchanged when the player type is 1 or the configured pixel
			// format type is -1.
			if (1 == TVK_PlayerConfig
					.getPlayerType()
					|| -1 == TVK_PlayerConfig.getPixelFormatType()) {
				return;
			}
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "chooseDisplayView getPixelFormatType = " + pixelFormat);

			surfaceView.getHolder().setFormat(pixelFormat);
		} else {
			MediaLog.print("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "mSurfaceView.getHolder is null");
		}

	}

}
