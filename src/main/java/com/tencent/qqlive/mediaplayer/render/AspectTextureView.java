/*
 * A TextureView that measures itself to the video's aspect ratio with the same fit rules and
 * multiplier as AspectSurfaceView. setVideoSize, setScaleMode and setScale only store fields that
 * onMeasure reads on the next layout pass. It starts non-opaque and fully transparent.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.content.Context;
import android.view.TextureView;

public class AspectTextureView extends TextureView {
    private int scaleMode = 0;
    private float scale = 1;

    // video size
    private int videoWidth = 0;
    private int videoHeight = 0;


    public AspectTextureView(Context context) {
        super(context);

        // setup
        setOpaque(false);
        // Alpha 0 leaves the view drawing nothing while it is still laid out and measured.
        setAlpha(0.0f);

        setScaleX(1.0001f);
        setScaleY(1.0001f);
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
        scale = 1;
    }

    /**
     * A non-positive x_y_axis_percent is ignored; otherwise the fit rule resets to fit-inside and
     * the multiplier is replaced. mode and percentage go unused.
     */
    public void setScale(int mode, int percentage, float x_y_axis_percent) {
        if (x_y_axis_percent > 0) {
            scaleMode = 0;
            scale = x_y_axis_percent;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /* 计算大小  */
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        /* 根据播放器与视频大小判断  */
        if (videoWidth > 0 && videoHeight > 0) {
            if (scaleMode == 2) //FIT_CENTER = 2
            {
                // True when the video is wider than the box, so width is enlarged to keep the
                // ratio at full height; otherwise height is enlarged. Either way the result covers
                // the box.
                if (videoWidth * height > width * videoHeight) {
                    width = height * videoWidth / videoHeight;        // FIX: WIDTH = FIX_PLAYER_HEIGHT
                } else if (videoWidth * height < width * videoHeight) {
                    height = width * videoHeight / videoWidth;        // FIX: HEIGHT = FIX_PLAYER_WIDTH
                }
            } else if (scaleMode == 1) //FIT_XY
            {
                /*nothing to do */
            } else if (scaleMode == 4) //FIX_PLAYER_HEIGHT
            {
                // Keeps the box height and narrows the width only for a video narrower than the
                // box. A wider video leaves the box unchanged, stretched.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;        // FIX_HEIGHT
                }
            } else if (scaleMode == 3) //FIX_PLAYER_WIDTH
            {
                // Keeps the width and shortens the height only for a video wider than the box. For
                // 1920x1080 in 1080x1080, height becomes 607.
                if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;        // FIX_LENGTH
                }
            } else //Real_Size
            {
                if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;        // FIX_LENGTH
                } else if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;        // FIX_HEIGHT
                }
            }
        }

        /* Modify percentage*/
        width *= scale;
        height *= scale;

        setMeasuredDimension(width, height);
    }

    public void setVideoSize(int w, int h) {
        videoWidth = w;
        videoHeight = h;

    }

}
