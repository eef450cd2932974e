/*
 * Shows video in one texture view held by a frame layout, and hands that view's surface to player
 * code through callbacks and getRenderObject. The listener records the current SurfaceTexture and
 * surfaceReady, which getRenderObject, drawFrame and resetView all read. drawFrame sends raw YUV
 * frames to a GLRenderMgr. That renderer is built on the first frame after the surface is ready
 * and the view has a size. chooseDisplayView, stopRender and resetView stop and drop the renderer,
 * so the next frame builds a fresh one. resetView swaps in a new texture view; with reset_del_view
 * on, the old one is removed at once, otherwise it is kept until the next choose or reset.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.TaskScheduler;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class SingleSurfaceVideoView extends FrameLayout implements
		IVideoViewBase {


	/**
	 * Application context, reused to build replacement texture views.
	 */
	private Context context;
	/**
	 * Random tag used only in log lines and getSeriableNO; it can be negative and is not checked
	 * for uniqueness.
	 */
	private int serialNo = 0;
	private List<IVideoViewCallBack> callbacks = null;
	private ToggleTextureView textureView = null;
	/**
	 * Previous texture view left in the layout by resetView when reset_del_view is off; at most
	 * one is kept, since each reset or choose removes the earlier one first.
	 */
	private ToggleTextureView oldTextureView = null;
	private SurfaceTexture surfaceTexture;
	/**
	 * True between the current view's available and destroyed callbacks; chooseDisplayView and
	 * resetView also clear it when they discard the view.
	 */
	private boolean surfaceReady = false;

	private int displayId = 1;
	/**
	 * Set by chooseDisplayView and cleared by resetView; resetView replaces the view only when
	 * this and surfaceReady are both true.
	 */
	private boolean displayChosen = false;

	private SurfaceTextureListener textureListener = new SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			surfaceReady = true;
			MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
					"MediaPlayerMgr", "TextureView surfaceCreate, NO: " + serialNo + ", w: " + width + ", h: " + height + ", pw: " + getWidth() + ", ph: " + getHeight());

			// The texture is stored before the callbacks run, so a callback that calls
			// getRenderObject already receives it.
			surfaceTexture = surface;
			if (callbacks != null) {
				for (IVideoViewCallBack cb : callbacks) {
					if (cb != null) {
						// Callbacks receive null as the argument; the texture itself is read
						// through getRenderObject.
						cb.onSurfaceCreated(null);
					}
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
					"MediaPlayerMgr", "TextureView onSurfaceTextureSizeChanged, NO: " + serialNo + ", w: " + width + ", h: " + height + ", pw: " + getWidth() + ", ph: " + getHeight());
			surfaceTexture = surface;

			// A running renderer is told the new surface size; without one, the next renderer
			// takes its size from the view when it is built.
			if(glRender!= null){
				glRender.setSurfaceSize(width, height);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			surfaceReady = false;

			MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
					"MediaPlayerMgr", "TextureView surfaceDestoryed, NO: " + serialNo);
			
			if (callbacks != null) {
				for (IVideoViewCallBack cb : callbacks) {
					if (cb != null) {
						cb.onSurfaceDestory(null);
					}
				}
			}
			// Returning false tells TextureView not to release the SurfaceTexture itself.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			surfaceTexture = surface;
		}

	};
	
	/**
	 * Volatile so that a renderer created or cleared on one thread is seen by the others.
	 */
	private volatile GLRenderMgr glRender = null;

	public SingleSurfaceVideoView(Context context) {
		// Both the layout and its child use the application context rather than the context passed
		// in.
		super(context.getApplicationContext());

		this.context = context.getApplicationContext();

		serialNo = new Random().nextInt();

		// Below API level 14 no child is created, and textureView stays null.
		if (Build.VERSION.SDK_INT >= 14) {
			LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// Child params are full size and centred; the same params are rebuilt whenever a
			// replacement view is added.
			clp.gravity = Gravity.CENTER;
			setLayoutParams(flp);

			textureView = new ToggleTextureView(this.context);
			textureView.setSurfaceTextureListener(textureListener);

			addView(textureView, clp);
		}
	}

	@Override
	public void addViewCallBack(IVideoViewCallBack cb) {
		// The list is created on first registration; a copy-on-write list lets the surface
		// callbacks iterate while callbacks are added or removed.
		if (callbacks == null) {
			callbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();
		}

		// Duplicates are ignored, so registering twice still gives one notification per event.
		if (!callbacks.contains(cb)) {
			callbacks.add(cb);
		}
	}

	@Override
	public void removeViewCallBack(IVideoViewCallBack cb) {

		if (callbacks != null && callbacks.contains(cb)) {
			callbacks.remove(cb);
		}
	}

	@Override
	public String getSeriableNO() {
		return String.valueOf(serialNo);
	}

	@Override
	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	@Override
	public void chooseDisplayView(int dispView) throws Exception {
		

		
		MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
				"MediaPlayerMgr", "chooseDisplayView, viewID: " + dispView + ", NO: " + serialNo 
					+ ", w: " + textureView.getWidth() + ", h: " + textureView.getHeight() + ", pw: " + getWidth() + ", ph: " + getHeight());

		// With reset_del_view on, resetView has already removed the old view, so only the
		// reference is dropped; otherwise the view kept by resetView is removed here.
		if(MediaPlayerConfig.PlayerConfig.reset_del_view){
			oldTextureView = null;
		}else{
			if(oldTextureView != null){
				removeView(oldTextureView);
			}
	
			oldTextureView = null;
		}

		// Marked chosen before the size check, so this stays true even when the method throws
		// below.
		displayChosen = true;
		textureView.setVisibility(View.VISIBLE);
		int w = textureView.getWidth();
		int h = textureView.getHeight();

		// A view with no size yet is thrown away and rebuilt. For example, dispView 1 on a 0x0
		// view rebuilds and then throws, while dispView 3 on a 0x0 view rebuilds and carries on
		// with the new view.
		if (w <= 0 || h <= 0) {
			MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 10,
					"MediaPlayerMgr", "chooseDisplayView, view size is error, w: " + w + ", h: " + h);
			LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			clp.gravity = Gravity.CENTER;
			
			// The listener is detached before removal so the old view's destroy event cannot clear
			// surfaceReady or notify callbacks once the new view is in place.
			textureView.setSurfaceTextureListener(null);
			this.removeView(textureView);
			surfaceReady = false;
			surfaceTexture = null;
			textureView = null;
			textureView = new ToggleTextureView(this.context);
			textureView.setSurfaceTextureListener(textureListener);
			textureView.setVisibility(View.VISIBLE);
			addView(textureView, clp);
			requestLayout();
			
			if (dispView != 3) {
				throw new Exception("chooseView failed, view size error");
			}
		}

		textureView.setOpaque(true);
		textureView.setAlpha(1.0f);
		textureView.requestFocus();

		// Views 1 and 2 set up the child the same way; only view 3 bypasses measuring. Any other
		// id throws here, after the view was already made visible and opaque, and leaves displayId
		// and the renderer untouched.
		if (dispView == 1) {
			textureView.setBypassMeasure(false);

		} else if (dispView == 2) {
			textureView.setBypassMeasure(false);

		} else if (dispView == 3) {

			textureView.setBypassMeasure(true);

		} else {

			throw new Exception("chooseView failed, not contain this view");
		}
		
		displayId = dispView;

		
		
		// The renderer is stopped and cleared on every accepted choice, so the next drawFrame
		// builds one for the current view and surface; a failing stop is only logged.
		try {
			if (glRender != null) {
				MediaLog
						.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
								"MediaPlayerMgr", "chooseDisplayView, stop glrender, NO: " + serialNo);
				 glRender.stop();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
		 glRender = null;
		 
	}

	@Override
	public void setSurfaceHolderFormat(int format) {

	}

	@Override
	public void setFixedSize(int width, int height) {
		
		MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
				"MediaPlayerMgr", "setFixedSize, vW: " + width + ", vH: " + height + ", NO: " + serialNo);
		// Non-positive sizes are ignored, and the view keeps its previous video size.
		if(width <= 0 || height <= 0)
			return;

		textureView.setVideoSize(width, height);
		textureView.requestLayout();

	}

	@Override
	public void prepareRender() {
		try {
			if (glRender != null) {
				glRender.wakeRender();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
	}

	@Override
	public void stopRender() {

		try {
			if (glRender != null) {
				MediaLog
						.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
								"MediaPlayerMgr", "stopRender, stop glrender, NO: " + serialNo);
				 glRender.stop();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
		 glRender = null;

	}

	@Override
	public Object getRenderObject() {
		// Null until the surface is available, and null again after it is destroyed or the view is
		// replaced.
		return (surfaceReady ? surfaceTexture : null);
	}

	@Override
	public int getViewWidth() {

		return textureView.getWidth();
	}

	@Override
	public int getViewHeight() {
		return textureView.getHeight();
	}

	@Override
	public int getViewGroupHeith() {
		return this.getHeight();
	}

	@Override
	public int getViewGroupWidth() {

		return this.getWidth();
	}

	@Override
	public void setXYaxis(int xy) {

		// The mode is set only on the current child and is not reapplied when resetView or
		// chooseDisplayView replaces that child.
		textureView.setScaleMode(xy);
		
		textureView.requestLayout();
		
	}

	@Override
	public void setScaleParam(int XYaxis, int layoutMode, float scale) {
		textureView.setScale(XYaxis, layoutMode, scale);
	}

	@Override
	public void setSubtitleString(String text) {

	}

	@Override
	public View getCurrentDisplayView() {
		return textureView;
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void drawFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width,
			int height, int strideY, int strideU, float aspectRatio, boolean mirrored) {

		// A renderer is built only when none exists and the surface is ready; every later frame
		// reuses it.
		if (glRender == null && surfaceReady) {
			MediaLog
					.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
							"MediaPlayerMgr", "-------------drawFrame, create glRender-------------"
							+ ", w: " + textureView.getWidth() + ", h: " + textureView.getHeight() + ", pw: " + getWidth() + ", ph: " + getHeight());
			int w = textureView.getWidth();
			int h = textureView.getHeight();
			// Example: with the surface ready but the view still 0x0, a layout is posted to the
			// main thread and this frame is dropped; a later frame on a 1280x720 view builds
			// GLRenderMgr(surfaceTexture, 1280, 720).
			if (w <= 0 || h <= 0) {
				// View not laid out yet: request a layout on the main thread and skip this frame
				TaskScheduler.postToMainThread(new Runnable() {
					@Override
					public void run() {
						MediaLog.print(
								"TVK_PlayerVideoView_Scroll_T.java", 0,
								10, "MediaPlayerMgr",
								"-------------drawFrame, request layout ");
						ViewGroup.LayoutParams lp = textureView.getLayoutParams();
						lp.width = LayoutParams.MATCH_PARENT;
						lp.height = LayoutParams.MATCH_PARENT;
						textureView.setLayoutParams(lp);
						textureView.requestLayout();
						textureView.requestFocus();
						requestLayout();
					}
				});

				MediaLog
						.print("TVK_PlayerVideoView_Scroll_T.java", 0, 10,
								"MediaPlayerMgr", "-------------drawFrame, view size is error, w: " + w + ", h: " + h);

				return;
			}
			

			// w and h are already positive here, so only a missing texture can block creation.
			if (surfaceTexture != null && w > 0
					&& h > 0) {
				glRender = new GLRenderMgr(surfaceTexture,
						w, h);
			}else {
				
                MediaLog
                .print("TVK_PlayerVideoView_Scroll_T.java", 0, 10,
                        "MediaPlayerMgr", "drawFrame, surfaceTexture is null");				
			}
		}

		// Frames arriving before a renderer exists are dropped. The field is read once, as the
		// main thread may clear it between a check and a use.
		GLRenderMgr render = glRender;
		if (render != null) {
			render.submitFrame(yPlane, uPlane, vPlane, width,
					height, strideY, strideU, aspectRatio, mirrored);
		}
	}

	@Override
	public void resetView() {
		
		// The renderer is stopped first in every case; a failing stop is only logged.
		try {
			if (glRender != null) {
				MediaLog
						.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
								"MediaPlayerMgr", "resetView, stop glrender, NO: " + serialNo);
				 glRender.stop();
			}
		} catch (Exception e) {
			MediaLog.warn("MediaPlayerMgr", e);
		}
		 
		// The view is replaced only when a display was chosen and its surface is live; otherwise
		// only the renderer reference is dropped.
		if(surfaceReady && displayChosen){
			
			LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			clp.gravity = Gravity.CENTER;	
			surfaceReady = false;
			surfaceTexture = null;
			glRender=null;
			// Detached so the outgoing view's destroy event cannot clear surfaceReady after the
			// new view's surface comes up.
			textureView.setSurfaceTextureListener(null);
			ToggleTextureView newTextureView = new ToggleTextureView(this.context);
			newTextureView.setSurfaceTextureListener(textureListener);
			newTextureView.setVisibility(View.VISIBLE);
			// The new view is added before the old one is removed; in a frame layout the later
			// child is drawn on top.
			addView(newTextureView, clp);
			if(MediaPlayerConfig.PlayerConfig.reset_del_view){
				removeView(textureView);
				oldTextureView = null;
			}else{
				// Only one old view is kept: any earlier one is removed before the current view
				// takes its place.
				if(oldTextureView != null){
					removeView(oldTextureView);
				}
				oldTextureView = textureView;
			}
			
			textureView = newTextureView;
		}else{
			glRender = null;
		}
		
		// Cleared in both branches, so another chooseDisplayView is needed before the next reset
		// replaces the view.
		displayChosen = false;
		

		MediaLog.print("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
				"MediaPlayerMgr", "resetView , NO: " + serialNo);
		

	}

}
