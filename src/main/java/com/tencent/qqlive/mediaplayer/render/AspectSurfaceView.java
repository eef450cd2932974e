/*
 * Sizes a SurfaceView to the video's aspect ratio. setVideoSize stores the frame size, and
 * setScaleMode or setScale pick a fit rule and a size multiplier. onMeasure combines these with
 * the parent's limits. The setters only store fields, so a relayout must be requested after them
 * for a change to show. The holder is switched to push buffers at construction.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

public class AspectSurfaceView extends SurfaceView 
{
	/* 缩放标识 */
	private int  scaleMode  = 0;
	/* 缩放比例参数  */
	private float scale 	= 1;
	/* 视频分辨率 */
	private int   videoWidth  = 0;
	private int   videoHeight = 0;
	
	
	public AspectSurfaceView(Context context, boolean zorderontop, boolean zordermediaoverlay) 
	{
		super(context);
		/* 重置参数 */
		scale		= 1;
		scaleMode  	= 0;
		
		if (zorderontop) {
			setZOrderOnTop(zorderontop);
		}
		if (zordermediaoverlay) {
			setZOrderMediaOverlay(zordermediaoverlay);
		}

		if (!PlayerInfoUtil.hwAccelEnabled) {
		}
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void setScaleMode(int mode)
	{
		scaleMode 		= mode;
		scale 			= 1;		
	}
	
	/**
	 * Only a positive x_y_axis_percent has any effect: it switches to the fit-inside rule (mode 0)
	 * and sets the multiplier. mode and percentage are not read.
	 */
	public void setScale(int mode, int percentage, float x_y_axis_percent)
	{
		if (x_y_axis_percent > 0) {
			scaleMode 		=  0;
			scale 			= x_y_axis_percent;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		/* 计算大小  */
		int width  = getDefaultSize(videoWidth,  widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		MediaLog.print("QQLiveSurfaceView.java", 0, 40, "MediaPlayerMgr",
				"onMeasure(),before, width = " + width + ", height = " + height + ", videoWidth = " + videoWidth + ", VideoHeight = " + videoHeight);
		
		/* 根据播放器与视频大小判断  */
		if (videoWidth > 0 && videoHeight > 0) 
		{
			if ( scaleMode == 2) //FIT_CENTER = 2
			
			{
				// Cross-multiplied aspect test, true when the video is wider than the box. For
				// 1920x1080 in 1080x1080, 2073600 > 1166400, so width grows to 1920 and the view
				// covers the box and runs past its sides.
				if (videoWidth * height > width * videoHeight) 
				{
					width = height * videoWidth / videoHeight;		// FIX: WIDTH = FIX_PLAYER_HEIGHT
				} 
				else if (videoWidth * height < width * videoHeight) 
				{
					height = width * videoHeight / videoWidth;		// FIX: HEIGHT = FIX_PLAYER_WIDTH
				}
			}
			else if (scaleMode == 1) //FIT_XY
			{
				/*nothing to do */
			}
			else if( scaleMode == 4) //FIX_PLAYER_HEIGHT
			{
				if (videoWidth * height < width * videoHeight) 
				{
    					width = height * videoWidth / videoHeight;		// FIX_HEIGHT
				}
			}
			else if( scaleMode == 3) //FIX_PLAYER_WIDTH
			{
				if (videoWidth * height > width * videoHeight) 
				{
					height = width * videoHeight / videoWidth;		// FIX_LENGTH
				}	
			}
			else //Real_Size
			{
				// Fit-inside rule, used for mode 0 and any unknown mode. The same 1920x1080 video
				// in 1080x1080 keeps width 1080 and shrinks height to 1080*1080/1920 = 607.
				if (videoWidth * height > width * videoHeight) 
				{
					height = width * videoHeight / videoWidth;		// FIX_LENGTH
				} 
				else if (videoWidth * height < width * videoHeight) 
				{
					width = height * videoWidth / videoHeight;		// FIX_HEIGHT
				} 
			}
		}
		
		/* Modify percentage*/
		width  *= scale;
		height *= scale;
		/* 测量修正后的大小*/
		setMeasuredDimension(width, height);
	}//end onMeasure
	
	public void setVideoSize(int w, int h)
	{
		videoWidth 	= w;
		videoHeight = h;
	}

}
