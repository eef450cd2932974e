/*
 * Stacks three video views in a frame layout, one per display id: texture view 1, texture view 2
 * and a GL texture view 3. Only the view picked by chooseDisplayView is shown. Each view has its
 * own listener, which keeps a ready flag and forwards surface events to the registered callbacks.
 * Before any choice, onSurfaceCreated fires only when a surface comes up while all three flags are
 * true; after a choice, only the chosen view's creation events reach callbacks. Several queries
 * check displayId together with that view's flag, and resetView replaces just the chosen view with
 * a new one of the same kind.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwitchVideoView extends FrameLayout implements IVideoViewBase {

	/**
	 * The context as passed in, reused when resetView rebuilds a view.
	 */
	private Context context;
	/**
	 * Random tag used only in log lines and getSeriableNO.
	 */
	private int serialNo = 0;
	private List<IVideoViewCallBack> callbacks = null;
	private AspectTextureView primaryView = null;
	private AspectTextureView hwView = null;
	private GLTextureView glView = null;
	/**
	 * Ready flags for views 1, 2 and 3; each is set by its view's available callback and cleared
	 * by its destroy callback.
	 */
	private boolean textureReady = false;
	private boolean hwReady = false;
	private boolean glReady = false;

	// Until a view is chosen, surface creation is reported only once all three views are ready
	private boolean displayUnset = true;

	/**
	 * Starts at 1, so queries read view 1 before any choice; chooseDisplayView stores any id it is
	 * given, even one it then rejects.
	 */
	private int displayId = 1;

	private SurfaceTextureListener textureListener = new SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			textureReady = true;
			MediaLog
					.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
							"MediaPlayerMgr", "TextureView surfaceCreate, dispView: " + displayId +", NO: " + serialNo);
			// The check also passes on a later available event if all three flags are true again,
			// so callbacks can be told more than once before a choice.
			if (displayUnset) {
				if (textureReady && hwReady && glReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack cb : callbacks) {
							if (cb != null) {
								cb.onSurfaceCreated(null);
							}
						}
					}
				}
			} else {
				// After a choice, this view's creation is passed on only when it is the chosen
				// one.
				if (displayId == 1) {
					if (callbacks != null) {
						for (IVideoViewCallBack cb : callbacks) {
							if (cb != null) {
								cb.onSurfaceCreated(null);
							}
						}
					}
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			textureReady = false;

			MediaLog
					.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
							"MediaPlayerMgr", "TextureView surfaceDestoryed, dispView: " + displayId + ", NO: " + serialNo);
			// Destruction is reported only for the chosen view, even before any choice, since
			// displayId starts at 1 and displayUnset is not consulted.
			if (displayId == 1) {
				if (callbacks != null) {
					for (IVideoViewCallBack cb : callbacks) {
						if (cb != null) {
							cb.onSurfaceDestory(null);
						}
					}
				}
			}
			// Nothing here keeps the SurfaceTexture for reuse, so TextureView releases it.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

	};

	private SurfaceTextureListener hwTextureListener = new SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

			hwReady = false;


			MediaLog
					.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
							"MediaPlayerMgr", "HWTextureView surfaceDestoryed, dispView: " + displayId + ", NO: " + serialNo);
			// As with view 1, destruction is reported only when view 2 is the chosen id.
			if (displayId == 2) {
				if (callbacks != null) {
					for (IVideoViewCallBack cb : callbacks) {
						if (cb != null) {
							cb.onSurfaceDestory(null);
						}
					}
				}
			}

			// Returning true lets TextureView release this view's SurfaceTexture.
			return true;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {

			hwReady = true;
			MediaLog
					.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
							"MediaPlayerMgr", "HWTextureView surfaceCreate, dispView: " + displayId + ", NO: " + serialNo);
			// Example: if views 1 and 3 are already ready and view 2 comes up last, this callback
			// is the one that notifies; the two earlier ones stayed silent.
			if (displayUnset) {
				if (textureReady && hwReady && glReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack cb : callbacks) {
							if (cb != null) {
								cb.onSurfaceCreated(null);
							}
						}
					}
				}
			} else {
				if (displayId == 2) {
					if (callbacks != null) {
						for (IVideoViewCallBack cb : callbacks) {
							if (cb != null) {
								cb.onSurfaceCreated(null);
							}
						}
					}
				}
			}
		}
	};

	private SurfaceTextureListener glTextureListener = new SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			// Size changes go straight to glView; the other two listeners ignore them.
			glView.onTextureSizeChanged(surface, width, height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

			boolean ret = false;

			glReady = false;

			MediaLog
					.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
							"MediaPlayerMgr", "GLTextureView surfaceDestoryed, dispView: " + displayId + ", NO: " + serialNo);
			// glView is told of the destruction in both branches; callbacks hear of it only when
			// view 3 is chosen.
			if (displayId != 3) {
				glView.onTextureDestroyed(surface);
			} else {
				if (callbacks != null) {
					for (IVideoViewCallBack cb : callbacks) {
						if (cb != null) {
							cb.onSurfaceDestory(null);
						}
					}
				}
				glView.onTextureDestroyed(surface);
				ret = true;
			}

			// True only when view 3 is chosen, letting TextureView release the texture; otherwise
			// false, so TextureView leaves it unreleased.
			return ret;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			glReady = true;
			MediaLog
					.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
							"MediaPlayerMgr", "GLTextureView surfaceCreated, dispView: " + displayId + ", NO: " + serialNo);
			// glView receives the surface before any callback is notified.
			glView.onTextureAvailable(surface, width, height);
			if (displayUnset) {
				if (textureReady && hwReady && glReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack cb : callbacks) {
							if (cb != null) {
								cb.onSurfaceCreated(null);
							}
						}
					}
				}
			} else {
				if (displayId == 3) {
					if (callbacks != null) {
						for (IVideoViewCallBack cb : callbacks) {
							if (cb != null) {
								cb.onSurfaceCreated(null);
							}
						}
					}
				}
			}
		}
	};

	public SwitchVideoView(Context context) {
		// Unlike the single-view class, the given context is kept as it is.
		super(context);
		this.context = context;

		serialNo = new Random().nextInt();

		// Below API level 14 none of the three views is created, and their fields stay null.
		if (Build.VERSION.SDK_INT >= 14) {
			LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			clp.gravity = Gravity.CENTER;
			setLayoutParams(flp);

			primaryView = new AspectTextureView(this.context);
			primaryView.setSurfaceTextureListener(textureListener);

			hwView = new AspectTextureView(this.context);
			hwView.setSurfaceTextureListener(hwTextureListener);

			glView = new GLTextureView(this.context);
			glView.setSurfaceTextureListener(glTextureListener);

			glView.setVisibility(View.VISIBLE);

			// All three share full-size centred params and overlap; glView, added last, is drawn
			// on top.
			addView(primaryView, clp);
			addView(hwView, clp);
			addView(glView, clp);
		}
	}

	@Override
	public void addViewCallBack(IVideoViewCallBack cb) {
		// Created on first registration; copy-on-write lets the listeners iterate while callbacks
		// change, and duplicates are ignored.
		if (callbacks == null) {
			callbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();
		}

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
		// True only when the chosen view's own flag is set; an id other than 1, 2 or 3 gives
		// false.
		return (displayId == 1 && textureReady)
				|| (displayId == 2 && hwReady) || (displayId == 3 && glReady);
	}

	@Override
	public void chooseDisplayView(int dispView) throws Exception {

		// Both fields are written before the id is checked. An unknown id still leaves
		// displayUnset false and displayId set, so isSurfaceReady returns false and
		// getRenderObject and getCurrentDisplayView return null.
		displayUnset = false;
		displayId = dispView;

		MediaLog.print("TVK_PlayerVideoView_Scroll.java", 0, 40,
				"MediaPlayerMgr", "chooseDisplayView, viewID: " + dispView);

		// The chosen view is made visible and opaque, and the other two go GONE, so they take no
		// part in layout.
		if (dispView == 1) {

			primaryView.setVisibility(View.VISIBLE);
			primaryView.setOpaque(true);
			primaryView.setAlpha(1.0f);
			hwView.setVisibility(View.GONE);
			glView.setVisibility(View.GONE);

		} else if (dispView == 2) {

			hwView.setVisibility(View.VISIBLE);
			hwView.setOpaque(true);
			hwView.setAlpha(1.0f);
			primaryView.setVisibility(View.GONE);
			glView.setVisibility(View.GONE);

		} else if (dispView == 3) {

			glView.setVisibility(View.VISIBLE);
			glView.setOpaque(true);
			glView.setAlpha(1.0f);
			hwView.setVisibility(View.GONE);
			primaryView.setVisibility(View.GONE);

		} else {

			throw new Exception("chooseView failed, not contain this view");
		}
	}

	@Override
	public void setSurfaceHolderFormat(int format) {

	}

	@Override
	public void setFixedSize(int width, int height) {
		if(width <= 0 || height <= 0)
			return;

		// Only the chosen view is resized, and only if its surface is ready; with displayId 2 and
		// hwReady false, for instance, the call does nothing. For views 1 and 2 the
		// SurfaceTexture's default buffer size is also set to the video size.
		if (displayId == 1 && textureReady) {
			primaryView.setVideoSize(width, height);
			primaryView.requestLayout();
			primaryView.getSurfaceTexture().setDefaultBufferSize(width, height);
		} else if (displayId == 2 && hwReady) {
			hwView.setVideoSize(width, height);
			hwView.requestLayout();
			hwView.getSurfaceTexture().setDefaultBufferSize(width, height);
		} else if (displayId == 3 && glReady) {
			glView.setSurfaceSize(width, height);
			glView.requestLayout();
		}
	}

	@Override
	public void prepareRender() {
		// Only view 3 has anything to wake.
		if (displayId == 1) {

		} else if (displayId == 2) {

		} else if (displayId == 3) {
			glView.wakeRender();
		}
	}

	@Override
	public void stopRender() {
		// Only view 3 reacts, by calling requestRender on glView.
		if (displayId == 1) {

		} else if (displayId == 2) {

		} else if (displayId == 3 && glView != null) {
			glView.requestRender();
		}
	}

	@Override
	public Object getRenderObject() {
		Object renderObject = null;
		// Null when the chosen view's surface is not ready or the id is unknown.
		if (displayId == 1 && textureReady) {
			renderObject = primaryView.getSurfaceTexture();
		} else if (displayId == 2 && hwReady) {
			renderObject = hwView.getSurfaceTexture();
		} else if (displayId == 3 && glReady) {
			renderObject = glView.getSurfaceTexture();
		}

		return renderObject;
	}

	@Override
	public int getViewWidth() {

		int w = 0;

		// Zero when the chosen view's surface is not ready or the id is unknown; getViewHeight
		// follows the same rule.
		if (displayId == 1 && textureReady) {
			w = primaryView.getWidth();
		} else if (displayId == 2 && hwReady) {
			w = hwView.getWidth();
		} else if (displayId == 3 && glReady) {
			w = glView.getWidth();
		}
		return w;
	}

	@Override
	public int getViewHeight() {

		int h = 0;

		if (displayId == 1 && textureReady) {
			h = primaryView.getHeight();
		} else if (displayId == 2 && hwReady) {
			h = hwView.getHeight();
		} else if (displayId == 3 && glReady) {
			h = glView.getHeight();
		}
		return h;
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
		// All three views take the setting, so whichever view is chosen later has it too; only the
		// chosen view is asked for a new layout. The GL view receives the value through
		// setRotation.
		primaryView.setScaleMode(xy);
		hwView.setScaleMode(xy);
		glView.setRotation(xy);
		if (displayId == 1) {
			primaryView.requestLayout();
		} else if (displayId == 2) {
			hwView.requestLayout();
		} else if (displayId == 3) {
			glView.requestLayout();
		}
	}

	@Override
	public void setScaleParam(int XYaxis, int layoutMode, float scale) {
		// Every view gets the scale parameters, the GL view through setTransform.
		primaryView.setScale(XYaxis, layoutMode, scale);
		hwView.setScale(XYaxis, layoutMode, scale);
		glView.setTransform(XYaxis, layoutMode, scale);
	}

	@Override
	public void setSubtitleString(String text) {

	}

	@Override
	public View getCurrentDisplayView() {
		// Null for an id other than 1, 2 or 3.
		return (displayId == 1 ? primaryView
				: (displayId == 2 ? hwView : (displayId == 3 ? glView : null)));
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

		// Only view 3 takes frames here; for ids 1 and 2 the frame is dropped.
		if (displayId == 3) {
			glView.submitFrame(yPlane, uPlane, vPlane, width, height, strideY,
					strideU, aspectRatio, mirrored);
		}
	}

	@Override
	public void resetView() {

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		// Nothing happens before a view has been chosen. displayUnset is never set back to true,
		// so the new view's surface is reported as soon as it becomes available.
		if (displayId == 1 && !displayUnset) {

			// The outgoing view is made transparent before it is removed.
			primaryView.setOpaque(false);
			primaryView.setAlpha(0.0f);

			// The old view keeps its listener, so if its surface is live, removal raises its
			// destroy callback; that clears the flag and, since this view is chosen, tells
			// callbacks. The new view's available callback then sets the flag again and reports
			// creation.
			removeView(primaryView);

			primaryView = null;

			primaryView = new AspectTextureView(context);
			primaryView.setSurfaceTextureListener(textureListener);
			primaryView.setVisibility(View.VISIBLE);

			// The replacement is added last and so is drawn above the other two.
			addView(primaryView, lp);

			primaryView.requestLayout();

			// The other two views come back to VISIBLE, so all three overlap again until the next
			// chooseDisplayView.
			hwView.setVisibility(View.VISIBLE);
			glView.setVisibility(View.VISIBLE);

		} else if (displayId == 2 && !displayUnset) {

			hwView.setOpaque(false);
			hwView.setAlpha(0.0f);

			removeView(hwView);

			hwView = null;

			hwView = new AspectTextureView(context);
			hwView.setSurfaceTextureListener(hwTextureListener);
			hwView.setVisibility(View.VISIBLE);

			addView(hwView, lp);
			hwView.requestLayout();

			primaryView.setVisibility(View.VISIBLE);
			glView.setVisibility(View.VISIBLE);

		} else if (displayId == 3 && !displayUnset) {

			glView.setOpaque(false);
			glView.setAlpha(0.0f);

			removeView(glView);

			glView = null;

			// The new GLTextureView gets the same listener, so glReady and the callbacks follow it
			// once its surface is available.
			glView = new GLTextureView(context);
			glView.setSurfaceTextureListener(glTextureListener);
			glView.setVisibility(View.VISIBLE);

			addView(glView, lp);

			primaryView.setVisibility(View.VISIBLE);
			hwView.setVisibility(View.VISIBLE);
		}
	}

}
