/*
 * A VideoView that, once setVideoSize has been called, measures itself at exactly the given pixel
 * size regardless of the parent's measure specs. Until then it measures as a plain VideoView.
 */
package com.tencent.tads.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AdVideoView extends VideoView {
       
    private boolean isSet;

    private int mVideoWidth;

    private int mVideoHeight;
       
    public AdVideoView(Context context) {
        super(context);
    }
   
    public AdVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
   
    public AdVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置ad VideoSize
     * 
     */
    public void setVideoSize(int w, int h) {
        // Once set, the flag stays true for the view's life; later calls only change the size.
        isSet = true;
        mVideoWidth = w;
        mVideoHeight = h;

    }
   

    /**
     * 设置 Ad Size
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSet) {
            // For example, setVideoSize(1080, 1920) yields a 1080x1920 px view even inside a
            // smaller parent.
            setMeasuredDimension(mVideoWidth, mVideoHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
