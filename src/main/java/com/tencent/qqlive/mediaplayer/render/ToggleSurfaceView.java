/*
 * A SurfaceView that fits itself to the video's aspect ratio with the same rules and multiplier as
 * AspectSurfaceView. onMeasure falls back to the standard SurfaceView measure in two cases: the
 * bypass flag from setBypassMeasure is on, or the video size is unset. The one-argument
 * constructor leaves the z-order alone; the three-argument one applies each flag only when it is
 * true. Every setter only stores a field for the next layout pass.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ToggleSurfaceView extends SurfaceView 
{
	/* 缩放标识 */
	private int  scaleMode  = 0;
	/* 缩放比例参数  */
	private float scale 	= 1;
	/* 是否跳过onMeasure */
	private boolean bypassMeasure	= false;
	/* 视频分辨率 */
	private int   videoWidth  = 0;
	private int   videoHeight = 0;
	
	
	public ToggleSurfaceView(Context context) 
	{
		super(context);
		/* 重置参数 */
		scale		= 1;
		scaleMode  	= 0;
		
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
		
	public ToggleSurfaceView(Context context, boolean zorderontop, boolean zordermediaoverlay) 
	{
		super(context);

		if (zorderontop) {
			setZOrderOnTop(zorderontop);
		}
		if (zordermediaoverlay) {
			setZOrderMediaOverlay(zordermediaoverlay);
		}

		/* 重置参数 */
		scale		= 1;
		scaleMode  	= 0;
		
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void setScaleMode(int mode)
	{
		scaleMode 		= mode;
		scale 			= 1;		
	}
	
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
		// Checked first, so while bypass is on, the stored video size and fit settings are kept
		// but ignored.
		if (bypassMeasure) { // 跳过及进行默认的测量
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Returning here means the ratio arithmetic below never divides by a zero video size.
		if (videoWidth <= 0 || videoHeight <=0) { // 视频宽或高不大于0表明未设置视频分辨率,进行默认的测量
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		/* 计算大小  */
		int width  = getDefaultSize(videoWidth,  widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		
		/* 根据播放器与视频大小判断  */
		if (scaleMode == 2) //FIT_CENTER = 2
		{
			if (videoWidth * height > width * videoHeight) 
			{
				width = height * videoWidth / videoHeight;		// FIX: WIDTH = FIX_PLAYER_HEIGHT
			} 
			else if (videoWidth * height < width * videoHeight) 
			{
				// Video narrower than the box, as with 1080x1920 in 1080x1080: height grows to
				// 1080*1920/1080 = 1920, so the view covers the box vertically.
				height = width * videoHeight / videoWidth;		// FIX: HEIGHT = FIX_PLAYER_WIDTH
			}
		}
		else if (scaleMode == 1) //FIT_XY
		{
			/*nothing to do */
		}
		else if( scaleMode == 4) //FIX_PLAYER_HEIGHT
		{
			// For 1080x1920 in 1080x1080 the video is narrower, so width shrinks to 1080*1080/1920
			// = 607 and height stays 1080.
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
			if (videoWidth * height > width * videoHeight) 
			{
				height = width * videoHeight / videoWidth;		// FIX_LENGTH
			} 
			else if (videoWidth * height < width * videoHeight) 
			{
				width = height * videoWidth / videoHeight;		// FIX_HEIGHT
			} 
		}
		
		/* Modify percentage*/
		width  *= scale;
		// Like width above, multiplied by the float scale and truncated back to int.
		height *= scale;
		/* 测量修正后的大小*/
		setMeasuredDimension(width, height);
	}//end onMeasure
	
	/**
	 * Stored only; onMeasure reads it on the next layout pass, and a zero or negative value brings
	 * back the default measure.
	 */
	public void setVideoSize(int w, int h)
	{
		videoWidth 	= w;
		videoHeight = h;		
	}
	
	/**
	 * true makes onMeasure use the standard SurfaceView measure; the fit settings stay stored for
	 * when it is cleared.
	 */
	public void setBypassMeasure(boolean flag)
	{
		bypassMeasure = flag;		
	}

}
