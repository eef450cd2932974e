/*
 * TextureView counterpart of ToggleSurfaceView. The same fit rules, multiplier and bypass flag
 * drive onMeasure, and a missing video size or the bypass flag falls back to the standard
 * TextureView measure. It starts non-opaque with alpha 0, so it draws nothing while its alpha
 * stays at zero. The setters store fields only; the next layout pass applies them.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.view.TextureView;

public class ToggleTextureView extends TextureView
{
    private int scaleMode  = 0;
    private float scale 	= 1;

    private boolean bypassMeasure	= false;
    /* 视频分辨率 */
    private int   videoWidth  = 0;
    private int   videoHeight = 0;
    private final String logTag    = "MediaPlayerMgr";
    private final String sourceFileName = "QQLiveTextureView_N.java";

    public ToggleTextureView(Context context)
    {
        super(context);

        // setup
        setOpaque(false);
        setAlpha(0.0f);

        setScaleX(1.0001f);
        setScaleY(1.0001f);
    }

    /**
     * Resets the multiplier to 1, so a multiplier from setScale does not survive a mode change.
     */
    public void setScaleMode(int mode)
    {
        scaleMode 		= mode;
        scale 			= 1;
    }

    public void setScale(int mode, int percentage, float x_y_axis_percent)
    {
        // Only a positive x_y_axis_percent applies; it forces fit-inside mode 0 and becomes the
        // multiplier.
        if (x_y_axis_percent > 0) {
            scaleMode 		=  0;
            scale 			= x_y_axis_percent;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Checked before the video size, so the bypass wins even when a size is set.
        if (bypassMeasure)
        { // 跳过及进行默认的测量
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Keeps the divisions below away from a zero video size.
        if (videoWidth <= 0 || videoHeight <=0)
        { // 视频宽或高不大于0表明未设置视频分辨率,进行默认的测量
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
		/* 计算大小  */
        int width  = getDefaultSize(videoWidth,  widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

			/* 根据播放器与视频大小判断  */
        if (scaleMode == 2) //FIT_CENTER = 2
        {
            // A video wider than the box widens the view to full height; a narrower one makes it
            // taller. Either way it covers the box.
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
            // For 1920x1080 in 1080x1080, 2073600 > 1166400, so height shrinks to 607 and width
            // stays 1080; a narrower video keeps the full box.
            if (videoWidth * height > width * videoHeight)
            {
                height = width * videoHeight / videoWidth;		// FIX_LENGTH
            }
        }
        else //Real_Size
        {
            // Default fit-inside rule for mode 0 and unknown modes: one side keeps the box size,
            // and the other shrinks to the video ratio.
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
        // Both sides are multiplied by the float scale and truncated to int; scale 2 doubles 607
        // to 1214.
        height *= scale;
		/* 测量修正后的大小*/
        setMeasuredDimension(width, height);
    }

    /**
     * A zero or negative width or height makes onMeasure use the default TextureView measure.
     */
    public void setVideoSize(int w, int h)
    {
        videoWidth 	= w;
        videoHeight = h;
    }

    /**
     * When true, onMeasure skips all fitting until the flag is cleared and a new layout runs.
     */
    public void setBypassMeasure(boolean flag)
    {
        bypassMeasure = flag;
    }

}
