/*
 * Builds the splash screen view tree in code, for either a static background image or an ad video.
 * Each tree has a FrameLayout root holding a RelativeLayout plus overlay controls. It keeps the
 * created views in fields so the caller can reach them through the getters. getImageLayout or
 * getVideoLayout must run before those getters return views, and each call replaces the previous
 * tree's root fields. createAdInforUI adds one set of controls based on the app setting. The TV
 * set is a countdown text and a click image sized from Utils.sWidth; the other set is a skip tips
 * view and a bottom jump-to-ad bar with a title, a description and a guide image.
 */
package com.tencent.tads.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.AdSetting.APP;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.SLog;

/**
 * Splash页面样式
 */
public final class SplashLayout {

    /**
     * Inflating the layout background casts this context to Activity. With any other context the
     * cast throws, the error is logged, and no welcome view is added.
     */
    private Context mContext;

    private TextView mSkipTipsView;
    private TextView mJumpTitle;
    private TextView mJumpDesc;
    private ImageView mJumpAdGuideView;

    private FrameLayout mFrameLayout;
    private FrameLayout mSplashContainer;
    private AdVideoView mAdVideoView;
    private ImageView mWelcomeImgView;
    private ImageView mClickImgView;
    private View mWelcomeView;
    private TextView timeTextView;
    private RelativeLayout mRLayout;

    private LinearLayout jumpToAdLLayout;

    public SplashLayout(Context context) {
        this.mContext = context;
    }

    /**
     * Set only when a layout is built in non-TV mode, like the jump title, description and bar
     * getters.
     */
    public TextView getSkipView() {
        return mSkipTipsView;
    }

    public TextView getJumpTitleTextView() {
        return mJumpTitle;
    }

    public TextView getJumpDescTextView() {
        return mJumpDesc;
    }

    public FrameLayout getSplashContainer() {
        return mSplashContainer;
    }

    public AdVideoView getAdVideoView() {
        return mAdVideoView;
    }

    public ImageView getWelcomeImgView() {
        return mWelcomeImgView;
    }
    
    public ImageView getClickImgView() {
        return mClickImgView;
    }

    public View getWelcomeView() {
        return mWelcomeView;
    }
    
    public LinearLayout getJumpToAdLayout() {
        return jumpToAdLLayout;
    }
    
    /**
     * 
     * 用于获取tv端动态倒计时TextView
     *
     * @return
     */
    public TextView getTimeTextView() {
        // Set only when a layout is built in TV mode.
        return timeTextView;
    }

    public FrameLayout getImageLayout() {

        // Fresh root and relative containers are created on every call, replacing references from
        // any earlier build.
        mFrameLayout = new FrameLayout(mContext);

        mRLayout = new RelativeLayout(mContext);

        mSplashContainer = new FrameLayout(mContext);

        FrameLayout.LayoutParams fLParams = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        fLParams.gravity = Gravity.CENTER_HORIZONTAL;

        try {
            // For the LAYOUT background type, the configured resource is inflated as a full-size
            // welcome view inside the splash container.
            if (AppAdConfig.getInstance().getBGType() == AppAdConfig.BGTYPE.LAYOUT && (Activity) mContext != null) {
                LayoutInflater layoutInflater = (LayoutInflater) ((Activity)mContext)
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mWelcomeView = layoutInflater.inflate(AppAdConfig.getInstance().getBGResId(), null);
                mSplashContainer.addView(mWelcomeView, fLParams);
            }
        } catch (Throwable t) {
            SLog.d("SplashLayout", Log.getStackTraceString(t));
        }
        mWelcomeImgView = new ImageView(mContext);
        
        // imageResId stays 0 for the LAYOUT type, so the image view gets no drawable and the
        // inflated view shows through.
        int imageResId = 0;
        if (AppAdConfig.getInstance().getBGType() != AppAdConfig.BGTYPE.LAYOUT) {
            imageResId = AppAdConfig.getInstance().getBGResId();
        }
        // The WINDOW_BG type sets the resource as the image content, so the scale type applies to
        // it; other types set it as the view background.
        if (AppAdConfig.getInstance().getBGType() == AppAdConfig.BGTYPE.WINDOW_BG) {
            mWelcomeImgView.setImageResource(imageResId);
        } else {
            mWelcomeImgView.setBackgroundResource(imageResId);
        }
        mWelcomeImgView.setScaleType(AppAdConfig.getInstance().getScaleType());
        // Added after any inflated welcome view, so it is drawn on top of it in the FrameLayout.
        mSplashContainer.addView(mWelcomeImgView, fLParams);

        RelativeLayout.LayoutParams rfParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // mRLayout is attached to the root only later, in createAdInforUI.
        mRLayout.addView(mSplashContainer, rfParams);

        // Must run after mFrameLayout and mRLayout exist, because it attaches mRLayout to the root
        // and adds overlays to both.
        createAdInforUI();

        return mFrameLayout;
    }

    public FrameLayout getVideoLayout() {

        // The video build creates no splash container or welcome image, so those fields keep
        // whatever an earlier image build set.
        mFrameLayout = new FrameLayout(mContext);

        mRLayout = new RelativeLayout(mContext);

        LinearLayout vLLayout = new LinearLayout(mContext);

        mAdVideoView = new AdVideoView(mContext);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Fill-parent in both directions; the bottom-centre gravity positions the video view
        // within its column.
        lParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        vLLayout.addView(mAdVideoView, lParams);

        RelativeLayout.LayoutParams rlParamsV = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mRLayout.addView(vLLayout, rlParamsV);

        createAdInforUI();

        return mFrameLayout;

    }

    /**
     * 
     * 创建倒计时/跳过提示及跳转广告相关的控件
     *
     */
    private void createAdInforUI() {
        boolean isTV = false;
        if (AdSetting.getApp() == APP.TV) {
            isTV = true;
        }

        if (isTV) {
            timeTextView = new TextView(mContext);
            timeTextView.setVisibility(View.GONE);
            // The text is opaque orange over black at alpha 0xcc, about 80 percent.
            timeTextView.setTextColor(0xfffe7000);
            timeTextView.setBackgroundColor(0xcc000000);
            timeTextView.setGravity(Gravity.CENTER);
            // Text size, box size and margins are all derived from the screen width through
            // getValueRelativeTo1080P.
            int realWidth = Utils.sWidth;
            // 字号根据像素比来算
            float textSize = Utils.getValueRelativeTo1080P(realWidth, 36);
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    Utils.getValueRelativeTo1080P(realWidth, 305), Utils.getValueRelativeTo1080P(realWidth, 80));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin = Utils.getValueRelativeTo1080P(realWidth, 100);
            lp.topMargin = Utils.getValueRelativeTo1080P(realWidth, 50);
            mRLayout.addView(timeTextView, lp);
        } else {
            mSkipTipsView = new TextView(mContext);
            // Dark grey at alpha 0x66, about 40 percent. The 84x32 dp box sits 12 dp from the
            // top-right corner.
            mSkipTipsView.setBackgroundColor(0x66333333);
            mSkipTipsView.setGravity(Gravity.CENTER);
            mSkipTipsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mSkipTipsView.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    Utils.dip2px(84), Utils.dip2px(32));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin = Utils.dip2px(12);
            lp.topMargin = Utils.dip2px(12);
            // Hidden at first; the caller makes it visible.
            mSkipTipsView.setVisibility(View.GONE);
            mRLayout.addView(mSkipTipsView, lp);
        }

        FrameLayout.LayoutParams vFLayout = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // mRLayout is added before the overlay controls below, so those controls draw above the
        // splash content.
        mFrameLayout.addView(mRLayout, vFLayout);

        if (isTV) {
            mClickImgView = new ImageView(mContext);
            mClickImgView.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int marginBottom = Utils.getValueRelativeTo1080P(Utils.sWidth, 50);
            int marginRight = Utils.getValueRelativeTo1080P(Utils.sWidth, 100);
            lp.setMargins(0, 0, marginRight, marginBottom);
            // Pinned to the bottom-right corner with margins derived from the screen width.
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            mFrameLayout.addView(mClickImgView, lp);
        } else {
            jumpToAdLLayout = new LinearLayout(mContext);
            LinearLayout jumpToAdTextLLayout = new LinearLayout(mContext);

            mJumpTitle = new TextView(mContext);
            mJumpDesc = new TextView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Utils.dip2px(5);
            mJumpTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            mJumpTitle.setTextColor(Color.WHITE);
            mJumpTitle.setSingleLine(true);
            // The shadow has a 1 px radius and is offset 2 px downward, in black at 40 percent
            // alpha.
            mJumpTitle.setShadowLayer(1.0f, 0.0f,
                    2.0f, 0x66000000);

            jumpToAdTextLLayout.addView(mJumpTitle, lp);

            lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.dip2px(5);
            mJumpDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mJumpDesc.setTextColor(Color.WHITE);
            mJumpDesc.setSingleLine(true);
            mJumpDesc.setShadowLayer(1.0f, 0.0f,
                    2.0f, 0x66000000);

            jumpToAdTextLLayout.addView(mJumpDesc, lp);

            lp = new LinearLayout.LayoutParams(
                    Utils.dip2px(0), LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            lp.leftMargin = Utils.dip2px(15);
            lp.weight = 1;
            jumpToAdTextLLayout.setOrientation(LinearLayout.VERTICAL);
            jumpToAdLLayout.addView(jumpToAdTextLLayout, lp);

            ImageView imageview = null;
            String filename = "images/splash_ad_guide.png";
            imageview = createImageView(filename, false);
            // Clears the image's content description.
            imageview.setContentDescription(null);
            lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Utils.dip2px(15);
            lp.rightMargin = Utils.dip2px(15);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            jumpToAdLLayout.addView(imageview, lp);
            mJumpAdGuideView = imageview;

            FrameLayout.LayoutParams vLayoutParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Utils.dip2px(100));
            vLayoutParams.gravity = Gravity.BOTTOM;
            vLayoutParams.bottomMargin = Utils.dip2px(100); // remenber to change
                                                 // bottomMargin
                                                 // while change LayoutParams
            jumpToAdLLayout.setBackgroundColor(0x66333333);
            // Hidden until the caller shows it.
            jumpToAdLLayout.setVisibility(View.GONE);
            mFrameLayout.addView(jumpToAdLLayout, vLayoutParams);
        }
    }

    /**
     * Loads the drawable from the assets file, passing Utils.sDensity divided by 2 for ordinary
     * images and by 3 when isSkipIcon is true.
     */
    private ImageView createImageView(String filename, boolean isSkipIcon) {
        ImageView imageview = new ImageView(mContext);
        if (!isSkipIcon) {
            imageview.setBackgroundDrawable(Utils.drawableFromAssets(
                    filename, (Utils.sDensity / 2.0f)));
        } else {
            imageview.setBackgroundDrawable(Utils.drawableFromAssets(
                    filename, (Utils.sDensity / 3.0f)));
        }
        return imageview;
    }

    /**
     * 计算给定字符串的像素宽度
     * @param text 目标字符串
     * @param size 字体大小
     * @return 宽度
     */
    public static float getTextWidth(String text, float size) {
        // A new TextPaint with the default typeface, so the result is the pixel advance width of
        // text at the given pixel size.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(size);
        return textPaint.measureText(text);
    }
}
