package com.tencent.qqlive.mediaplayer.view;

import android.view.View;

/**
 * The player's video view: a layout that picks a surface, keeps the aspect, reports the surface
 * lifecycle and hands out the render target (a SurfaceHolder or a SurfaceTexture).
 */
public interface IVideoViewBase {

	/**
	 * Surface lifecycle of the view. The SurfaceView variants pass their SurfaceHolder, the
	 * TextureView variants null; getRenderObject() gives the target in both cases.
	 */
	public interface IVideoViewCallBack {
		/**
		 * The player attaches its decoders to the render object here.
		 */
		void onSurfaceCreated(Object holder);

		void onSurfaceChanged(Object holder);

		/**
		 * The player detaches its decoders from the surface here.
		 */
		void onSurfaceDestory(Object holder);
	}

	void addViewCallBack(IVideoViewCallBack callback);

	void removeViewCallBack(IVideoViewCallBack callback);

	String getSeriableNO();

	boolean isSurfaceReady();

	void chooseDisplayView(int viewID) throws Exception;

	void setSurfaceHolderFormat(int pixelFormat);

	/**
	 * The player passes each new video size of its decoder.
	 */
	void setFixedSize(int vW, int vH);

	void prepareRender();

	void stopRender();

	/**
	 * The player attaches only a SurfaceHolder or a SurfaceTexture; anything else leaves its
	 * decoders without a surface.
	 */
	Object getRenderObject();

	int getViewWidth();

	int getViewHeight();

	int getViewGroupHeith();

	int getViewGroupWidth();

	void setXYaxis(int XYaxis);

	void setScaleParam(int XYaxis, int layoutMode, float scale);

	void setSubtitleString(String subtitle);

	View getCurrentDisplayView();

	void onPaused();

	void onResume();

	void drawFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int strideY,
			int strideU, float aspectRatio, boolean mirrored);

	void resetView();
}
