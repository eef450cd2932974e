/*
 * Shows a full-screen splash ad as a video, a static image or an unzipped H5 page, picked in the
 * constructor from the loader's type field, and ends it through one end path that notifies the
 * listener. Type 1 tries the video first; type 2 unzips and loads the page into an MraidAdView;
 * otherwise, or when either of those fails, the cached image is read on a background thread and
 * handed back through mHandler. All timing goes through mHandler messages: MSG_DISMISS ends the ad
 * after its lifetime, MSG_UPDATE_COUNTDOWN ticks once a second, and MSG_RECYCLE frees the bitmap
 * and H5 view 5 s after the end. The recycled flag makes onAdPlayEnd and onAdJump act once, and
 * isNormalFinish and isAdClicked choose which report code goes out. Volume and connectivity
 * receivers live between showing and ending, and the RichMediaAdView callbacks let the H5 page
 * skip, jump or stop the dismiss timer.
 */
package com.tencent.tads.splash;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.ads.mraid.MraidAdView;
import com.tencent.ads.plugin.MraidAdViewFactory;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.fodder.TadImageManager;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.utility.TadUtil;
import com.tencent.tads.utility.VcSystemInfo;

import java.io.File;

public class SplashAdView extends FrameLayout implements RichMediaAdView {

    /**
     * Keeps the playing video's volume in step with the system music volume as the level divided
     * by maxVolume, e.g. level 6 of a maximum 15 gives 0.4 on both channels. lastVolume starts at
     * 0, so a first broadcast reporting level 0 is ignored.
     */
    private class AdVideoVolumnReceiver extends BroadcastReceiver {
        private int lastVolume;

        @Override
        public void onReceive(Context context, Intent intent) {
            int nowVolume;
            float percentVolume = 1.0f;
            String action = intent.getAction();
            // Acts only for the music stream and only when the level differs from the
            // last one seen, so repeated broadcasts for one level are ignored.
            if (TadUtil.isSame(SplashAdView.VOLUMN_CHANGE_ACTION, action) && SplashAdView.this.maxVolume > 0.0f && SplashAdView.this.mMediaPlayer != null && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC && (nowVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)) != this.lastVolume) {
                this.lastVolume = nowVolume;
                percentVolume = nowVolume / SplashAdView.this.maxVolume;
                // A broadcast without the value extra yields -1, which differs from lastVolume but
                // gives a negative ratio that this range check drops.
                if (percentVolume >= 0.0f && percentVolume <= 1.0f) {
                    SplashAdView.this.mMediaPlayer.setVolume(percentVolume, percentVolume);
                }
            }
        }
    }

    /**
     * Forwards the current network status to the H5 page; registered only by showSplashH5View.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        public ConnectionChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The view is nulled by recycle, after which a late broadcast does nothing.
            if (SplashAdView.this.mBaseMraidAdView != null) {
                SplashAdView.this.mBaseMraidAdView.onNetworkStatusChange(SystemUtil.getMraidNetworkStatus(SplashAdView.this.mContext));
            }
        }
    }

    private static final String H5_ERR_MSG = "UnsupportedOperationException for splash h5 ad: ";
    /**
     * Message codes for mHandler; each is handled in handleMessage below and must stay distinct.
     */
    private static final int MSG_DISMISS = 1;
    private static final int MSG_RECYCLE = 3;
    private static final int MSG_SHOW_BM = 2;
    private static final int MSG_UPDATE_COUNTDOWN = 4;
    private static final String TAG = "SplashView";
    private static final String VOLUMN_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private Bitmap bitmap;
    /**
     * Seconds still to show in the countdown text; set by updateCountDown and decremented on each
     * tick.
     */
    private int mCountDown;
    private MediaPlayer mMediaPlayer;
    private AdVideoVolumnReceiver mVolumnReceiver;
    /**
     * Maximum music-stream level, set only on the video path; stays 0 otherwise, which keeps
     * registerReceiver from registering the volume receiver.
     */
    private float maxVolume;
    /**
     * Set by the first onAdPlayEnd or onAdJump so that later calls, dismiss messages and video
     * completions do nothing; openSystemBrowser clears it again to force an end.
     */
    private boolean recycled;
    private IAdUtil.OnSplashAdShowListener dismissListener;
    private FrameLayout frameLayout;
    private ImageView imageView;
    /**
     * Set by the first onJumpClick; blocks further clicks and stops onAdPlayEnd from sending the
     * 956 report.
     */
    private boolean isAdClicked;
    /**
     * Cleared by the skip button, an H5 skip or a jump; 956 is reported only while this is still
     * true and no click happened.
     */
    private boolean isNormalFinish;
    private TextView jumpDesc;
    private TextView jumpTitle;
    private TextView skip;
    private View welcomeView;
    private View jump;
    private SplashAdLoader mAd;
    private MraidAdView mBaseMraidAdView;
    private String mStrJumpDesc;
    private String mStrJumpTitle;
    private Context mContext;
    private BroadcastReceiver mConnectionChangeReceiver;
    private SplashLayout mSplashLayout;
    /**
     * Ad lifetime in ms, replaced by the loader's value in the constructor; it sets the dismiss
     * delay, the countdown length and whether a skip button appears (5000 or more).
     */
    private int mStartHomeTaskDelay = 5000;
    private AdServiceHandler adServiceHandler = AppAdConfig.getInstance().getAdServiceHandler();
    /**
     * Zero or negative count of 1920-row video rows pushed above the screen by resizeVideoArea;
     * 1920 plus this is the visible video height used to size the jump bar.
     */
    private int topCrop;
    /**
     * Makes onRichMediaPageLoaded act on its first call only.
     */
    private boolean pageLoaded = false;
    private boolean mIsTVApp = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the view,
     * so every message below, including the background image result, runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_DISMISS:
                        SplashAdView.this.onAdPlayEnd();
                        return;
                    case MSG_SHOW_BM:
                        // The background read leaves obj null when the image is not cached, and
                        // anything other than a Bitmap ends the ad.
                        if (msg.obj instanceof Bitmap) {
                            Bitmap bm = (Bitmap) msg.obj;
                            SplashAdView.this.showSplashAd(bm);
                            return;
                        }
                        SplashAdView.this.onAdPlayEnd();
                        return;
                    case MSG_RECYCLE:
                        SplashAdView.this.recycle();
                        return;
                    case MSG_UPDATE_COUNTDOWN:
                        TextView textView = SplashAdView.this.mSplashLayout.getTimeTextView();
                        // Each tick shows the current value, decrements it and reschedules itself
                        // 1 s later, stopping once it reaches 0; a 5000 ms lifetime shows 05, 04,
                        // 03, 02, 01 and leaves 01 on screen.
                        if (textView != null && SplashAdView.this.mCountDown > 0) {
                            if (textView.getVisibility() != View.VISIBLE) {
                                textView.setVisibility(View.VISIBLE);
                            }
                            textView.setText(SplashAdView.this.createCountdownText(SplashAdView.this.mCountDown));
                            SplashAdView.this.mCountDown--;
                            SplashAdView.this.mHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNTDOWN, 1000);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    };

    public SplashAdView(Context context, SplashAdLoader ad, IAdUtil.OnSplashAdShowListener listener) {
        super(context);
        this.isNormalFinish = true;
        this.isAdClicked = false;
        this.mContext = context;
        this.dismissListener = listener;
        this.mAd = ad;
        // With no ad or order the listener's onEnd runs before the constructor returns, and
        // mSplashLayout stays null.
        if (this.mAd == null || this.mAd.getOrder() == null) {
            onAdPlayEnd();
            return;
        }
        this.mStartHomeTaskDelay = ad.getTimelife();
        this.mIsTVApp = AdSetting.getApp() == AdSetting.APP.TV;
        this.mSplashLayout = new SplashLayout(this.mContext);
        boolean succ = false;
        // Any Throwable while setting up the video discards the views added so far and falls
        // through to the image or H5 path below.
        if (this.mAd.type == 1) {
            try {
                showSplashVideoAd();
                succ = true;
            } catch (Throwable th) {
                removeAllViews();
            }
        }
        // Falls back to the image/H5 splash when there is no video or it failed
        if (!succ) {
            this.frameLayout = this.mSplashLayout.getImageLayout();
            this.imageView = this.mSplashLayout.getWelcomeImgView();
            this.welcomeView = this.mSplashLayout.getWelcomeView();
            // Without the image container and at least one of the image or welcome views, the
            // constructor returns with nothing shown and no dismiss message queued.
            if (this.frameLayout == null || !(this.imageView != null || this.welcomeView != null)) {
                SLog.v(TAG, "got null");
                return;
            }
            // The image layout is added before H5 is tried, so the page is inserted into a
            // hierarchy that already holds it.
            showSplashViewAd();
            if (this.mAd.type == 2) {
                File h5Zip = new File(this.mAd.getH5Path());
                if (showSplashH5View(h5Zip)) {
                    return;
                }
            }
            // Resetting the type to 0 makes showClickableCover size the jump bar by the image
            // rules when the H5 page could not be shown.
            this.mAd.type = 0;
            final String resUrl = this.mAd.getOrder().resourceUrl0;
            final Message msg = Message.obtain(this.mHandler, MSG_SHOW_BM);
            // The cached image is read off the main thread; the bitmap, or null, is handed back
            // through MSG_SHOW_BM, and null ends the ad.
            new Thread() {
                @Override
                public void run() {
                    Bitmap bitmap = TadImageManager.get().getCacheFile(resUrl);
                    msg.obj = bitmap;
                    msg.sendToTarget();
                }
            }.start();
        }
    }

    /**
     * Plays the local video sized by resizeVideoArea. Preparation stores the player, applies the
     * ad's volume, shows skip, jump bar and countdown, and schedules the end after the lifetime
     * plus 2 s; completion ends it a little earlier, and an error ends it at once with report 952.
     */
    private void showSplashVideoAd() {
        String strLocalPath = this.mAd.getVideoPath();
        final long start = System.currentTimeMillis();
        SLog.d("showSplashVideoAd " + strLocalPath);
        this.frameLayout = this.mSplashLayout.getVideoLayout();
        final AdVideoView adVideoView = this.mSplashLayout.getAdVideoView();
        if (this.frameLayout == null || adVideoView == null) {
            SLog.v(TAG, "got null");
            return;
        }
        showSplashViewAd();
        adVideoView.setVideoPath(strLocalPath);
        resizeVideoArea(adVideoView);
        // The music stream's maximum is the divisor used by the volume receiver.
        this.maxVolume = ((AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        adVideoView.start();
        // The ad volume is a percentage, e.g. 50 becomes 0.5 for both channels in onPrepared.
        final float adVolumn = this.mAd.getVolume() / 100.0f;
        adVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                SLog.d("onCompletion: " + (System.currentTimeMillis() - start));
                // A completion arriving after the ad has already ended is ignored.
                if (SplashAdView.this.recycled) {
                    return;
                }
                // Replacing any pending dismiss keeps exactly one queued, so the ad ends 200 ms
                // after completion at player level 21 or above and 100 ms after it below.
                if (VcSystemInfo.getPlayerLevel() >= 21) {
                    SplashAdView.this.mHandler.removeMessages(MSG_DISMISS);
                    SplashAdView.this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 200);
                    return;
                }
                SplashAdView.this.mHandler.removeMessages(MSG_DISMISS);
                SplashAdView.this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 100);
            }
        });
        adVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int whatError, int extra) {
                SplashAdView.this.onAdPlayEnd();
                TadPing.recordDp3FillItem(SplashAdView.this.mAd.getOrder(), 952);
                return true;
            }
        });
        adVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The player is only known from here on, so the volume receiver and
                // registerReceiver have no effect before preparation.
                SplashAdView.this.mMediaPlayer = mediaPlayer;
                mediaPlayer.setVolume(adVolumn, adVolumn);
                TadPing.recordDp3FillItem(SplashAdView.this.mAd.getOrder(), 953);
                SplashAdView.this.showSkipAndGetTime();
                // Arguments are height then width; with a 1080x1800 screen topCrop is -120, giving
                // a height of 1800 over a width of 1080.
                SplashAdView.this.showClickableCover(SplashAdView.this.topCrop + 1920, 1080);
                SplashAdView.this.registerReceiver();
                SLog.d("onPrepared: ");
                SplashAdView.this.mHandler.removeMessages(MSG_DISMISS);
                SplashAdView.this.updateCountDown();
                // The dismiss fires 2 s after the countdown would run out, e.g. 7000 ms for a 5000
                // ms lifetime, unless completion queues an earlier one.
                SplashAdView.this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, ((long) SplashAdView.this.mStartHomeTaskDelay) + 2000);
            }
        });
    }

    /**
     * Registers the volume receiver only once the video is prepared and the maximum volume is
     * known; a registration failure is swallowed and the volume then stays as set in onPrepared.
     */
    private void registerReceiver() {
        if (this.maxVolume > 0.0f && this.mMediaPlayer != null) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(VOLUMN_CHANGE_ACTION);
                this.mVolumnReceiver = new AdVideoVolumnReceiver();
                this.mContext.registerReceiver(this.mVolumnReceiver, filter);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Called on every end or jump; each unregister failure is swallowed, and clearing the
     * connectivity receiver lets showSplashH5View register a new one.
     */
    private void unregisterReceiver() {
        if (this.mVolumnReceiver != null) {
            try {
                this.mContext.unregisterReceiver(this.mVolumnReceiver);
            } catch (Throwable th) {
            }
        }
        if (this.mConnectionChangeReceiver != null) {
            try {
                this.mContext.unregisterReceiver(this.mConnectionChangeReceiver);
                this.mConnectionChangeReceiver = null;
                SLog.v("unregister ConnectionChangeReceiver");
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Unzips the H5 package next to itself, registers the connectivity receiver and loads
     * index.html into a new MraidAdView. It returns true only when the page was loaded and a
     * dismiss was queued for the lifetime, reporting 962 for an unzip failure, 964 when the view
     * cannot be made, and 963 when index.html is missing.
     */
    private boolean showSplashH5View(File h5Zip) {
        String strLocalPath = h5Zip.getAbsolutePath();
        int lastDotIndex = strLocalPath.lastIndexOf(".");
        // The folder is the path without its extension, e.g. /a/ad.zip becomes /a/ad/; a path
        // without a dot gets the separator appended.
        String unzipPath = lastDotIndex > 0 ? strLocalPath.substring(0, lastDotIndex) + File.separator : strLocalPath + File.separator;
        try {
            File unzipFile = new File(unzipPath);
            // Deleting the folder first leaves only this package's files in it.
            Utils.deleteFile(unzipFile);
            Utils.unZipFile(strLocalPath, unzipFile);
        } catch (Exception e) {
            TadPing.recordDp3FillItem(this.mAd.getOrder(), 962);
            return false;
        }
        // The receiver stays registered when a later step returns false; unregisterReceiver
        // removes it when the ad ends.
        if (this.mConnectionChangeReceiver == null) {
            this.mConnectionChangeReceiver = new ConnectionChangeReceiver();
            try {
                IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                this.mContext.registerReceiver(this.mConnectionChangeReceiver, filter);
                SLog.v(TAG, "registerConnectionChangeReceive:");
            } catch (Throwable th) {
            }
        }
        FrameLayout fr = this.mSplashLayout.getSplashContainer();
        if (fr == null) {
            SLog.v(TAG, "got null");
            return false;
        }
        try {
            // Passing this view as the callback target routes the page's skip, jump and load
            // events to the RichMediaAdView methods below.
            this.mBaseMraidAdView = (MraidAdView) MraidAdViewFactory.createMraidAdView(this.mContext, this, null, this.adServiceHandler, true, true);
        } catch (Throwable e) {
            TadPing.recordDp3FillItem(this.mAd.getOrder(), 964);
            TadUtil.unignoreableException("showSplashH5 Failed", e);
            return false;
        }
        File indexFile = new File(unzipPath + File.separator + "index.html");
        if (indexFile.exists()) {
            if (this.mBaseMraidAdView != null) {
                String path = "file://" + unzipPath + File.separator + "index.html";
                this.mBaseMraidAdView.loadRichAdUrl(path);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The page is inserted at child index 1 of the splash container, filling it.
                fr.addView(this.mBaseMraidAdView, 1, lp);
                this.mHandler.removeMessages(MSG_DISMISS);
                this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, this.mStartHomeTaskDelay);
                return true;
            }
            TadPing.recordDp3FillItem(this.mAd.getOrder(), 964);
            return false;
        }
        TadPing.recordDp3FillItem(this.mAd.getOrder(), 963);
        return false;
    }

    /**
     * Runs on the handler thread with the cached bitmap. Width and height are read before resizing
     * because resizeSplashImage may recycle the original, and they size the jump bar; the
     * countdown and the lifetime dismiss start here.
     */
    private void showSplashAd(Bitmap bm) {
        int imgWidth = bm.getWidth();
        int imgHeight = bm.getHeight();
        this.bitmap = resizeSplashImage(bm);
        this.imageView.setImageBitmap(this.bitmap);
        showSkipAndGetTime();
        showClickableCover(imgHeight, imgWidth);
        updateCountDown();
        this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, this.mStartHomeTaskDelay);
    }

    /**
     * Integer division drops partial seconds, e.g. 5500 ms counts from 5; the first tick is sent
     * at once.
     */
    private void updateCountDown() {
        this.mCountDown = this.mStartHomeTaskDelay / 1000;
        this.mHandler.sendEmptyMessage(MSG_UPDATE_COUNTDOWN);
    }

    /**
     * Builds "广告剩余: NN 秒". The first five characters are the label with its colon, the digits
     * start at index 6, and the last character, at secLen + 7, is 秒. For 5 seconds the digits are
     * "05" at indices 6 and 7 and 秒 is at 9.
     */
    private SpannableString createCountdownText(int leftSec) {
        // Values of 100 or more give three digits, and the span offsets follow secLen.
        String secStr = String.format("%02d", leftSec);
        int secLen = secStr.length();
        SpannableString ss = new SpannableString(String.format("广告剩余: %s 秒", secStr));
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(1.1f), 6, secLen + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), secLen + 7, secLen + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Builds the jump bar only when the ad has both a URL and a title; its height and bottom
     * margin are 200 or 300 px scaled by calcResizeRatio. For a 720x1280 image on a 1080x1920
     * screen the ratio is 1.5, so both become 300. TV apps get a key-driven cover instead.
     */
    private void showClickableCover(int imgHeight, int imgWidth) {
        if (this.mIsTVApp) {
            showClickableCoverForTV();
            return;
        }
        this.mStrJumpTitle = this.mAd.getTitle();
        if (!TextUtils.isEmpty(this.mAd.getUrl()) && !TextUtils.isEmpty(this.mStrJumpTitle)) {
            final LinearLayout jumpToAd = this.mSplashLayout.getJumpToAdLayout();
            this.jumpTitle = this.mSplashLayout.getJumpTitleTextView();
            this.jumpDesc = this.mSplashLayout.getJumpDescTextView();
            if (jumpToAd == null || this.jumpTitle == null || this.jumpDesc == null) {
                SLog.v(TAG, "got null");
                return;
            }
            this.jump = jumpToAd;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) jumpToAd.getLayoutParams();
            float ratio = calcResizeRatio(imgWidth, imgHeight);
            if (this.mAd.type == 0) {
                int jumpHeight = 200;
                int margin = 200;
                // Images taller than 1920 keep the unscaled 200 from the defaults.
                if (imgHeight <= 1280) {
                    jumpHeight = (int) (200 * ratio);
                    margin = (int) (200 * ratio);
                } else if (imgHeight > 1280 && imgHeight <= 1920) {
                    jumpHeight = (int) (300 * ratio);
                    margin = (int) (300 * ratio);
                }
                params.height = jumpHeight;
                params.bottomMargin = margin;
            } else if (this.mAd.type == 2) {
                // The H5 path calls this with 0x0, so the ratio comes from the screen height
                // alone.
                if (TadUtil.sHeight > 1280) {
                    params.height = (int) (300 * ratio);
                    params.bottomMargin = (int) (300 * ratio);
                } else {
                    params.height = (int) (200 * ratio);
                    params.bottomMargin = (int) (200 * ratio);
                }
            } else if (this.mAd.type == 1) {
                params.height = (int) (300 * ratio);
                params.bottomMargin = (int) (300 * ratio);
            }
            jumpToAd.setLayoutParams(params);
            jumpToAd.requestLayout();
            jumpToAd.setVisibility(View.VISIBLE);
            this.jumpTitle.setText(this.mStrJumpTitle);
            this.mStrJumpDesc = this.mAd.getDesc();
            // An empty description hides its view so only the title shows.
            if (this.mStrJumpDesc.length() > 0) {
                this.jumpDesc.setText(this.mStrJumpDesc);
            } else {
                this.jumpDesc.setVisibility(View.GONE);
            }
            // Returning false lets the click listener below still fire after the pressed and
            // released colours are set.
            jumpToAd.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            jumpToAd.setBackgroundColor(0x66222222);
                            break;
                        case MotionEvent.ACTION_UP:
                            jumpToAd.setBackgroundColor(0x66333333);
                            break;
                    }
                    return false;
                }
            });
            jumpToAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SplashAdView.this.onJumpClick(SplashAdView.this.mAd);
                }
            });
        }
    }

    /**
     * Handles only the first click: it pings the click, then either hands scheme types 1 and 2 to
     * the service handler after onAdJump, or opens the landing page.
     */
    private void onJumpClick(SplashAdLoader ad) {
        if (!this.isAdClicked) {
            this.isAdClicked = true;
            TadPing.pingClick(this.mAd.getOrder());
            if (ad.getOpenSchemeType() == 1 || ad.getOpenSchemeType() == 2) {
                try {
                    onAdJump();
                    SLog.e(TAG, "getOpenSchemeType: " + ad.getOpenSchemeType());
                    this.adServiceHandler.handleIntentUri(getContext(), ad.getOpenSchemeData());
                } catch (Throwable e) {
                    SLog.e("Splash Click ERROR: " + e);
                }
                // onAdJump has already set recycled, so this dismiss normally finds nothing left
                // to end.
                this.mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 1000);
                return;
            }
            jumpToAdLandingPage(ad.getUrl());
        }
    }

    /**
     * Scales the 1080x1920 video to cover the screen when its parent is a LinearLayout. If the
     * screen is relatively taller the video fills the width and a negative top margin crops its
     * top; otherwise it fills the height and a negative left margin crops both sides equally, e.g.
     * 1080x2340 gives 1316x2340 with a left margin of -118.
     */
    private void resizeVideoArea(AdVideoView adVideoView) {
        if (adVideoView != null && (adVideoView.getParent() instanceof LinearLayout)) {
            int realHeight = TadUtil.sHeight;
            int realWidth = TadUtil.sWidth;
            int videoWidth = 1080;
            int videoHeight = 1920;
            if (this.mIsTVApp) {
                realWidth = TadUtil.sHeight;
                realHeight = TadUtil.sWidth;
                videoWidth = 1920;
                videoHeight = 1080;
            }
            // Cross-multiplying compares aspect ratios without floats; a 1080x1920 screen matches
            // and gets the video at full size.
            if (realHeight * videoWidth == realWidth * videoHeight) {
                adVideoView.setVideoSize(realWidth, realHeight);
                return;
            }
            LinearLayout.LayoutParams videoParam = (LinearLayout.LayoutParams) adVideoView.getLayoutParams();
            float heightRatio = (float) realHeight / videoHeight;
            float widthRatio = (float) realWidth / videoWidth;
            if (heightRatio < widthRatio) {
                videoParam.width = realWidth;
                videoParam.height = (realWidth * 1920) / 1080;
                videoParam.topMargin = realHeight - videoParam.height;
                this.topCrop = (videoParam.topMargin * 1920) / videoParam.height;
            } else {
                videoParam.height = realHeight;
                videoParam.width = (realHeight * 1080) / 1920;
                videoParam.leftMargin = (realWidth - videoParam.width) / 2;
            }
            adVideoView.setVideoSize(videoParam.width, videoParam.height);
            adVideoView.invalidate();
        }
    }

    /**
     * Shows the skip button only for lifetimes of 5000 ms or more and only with non-empty text
     * from getIcon. A click marks the end as not normal, reports 954 and ends the ad.
     */
    private void showSkipAndGetTime() {
        if (this.mStartHomeTaskDelay >= 5000) {
            this.skip = this.mSplashLayout.getSkipView();
            if (this.skip == null) {
                SLog.v(TAG, "got null");
                return;
            }
            if (!(this.mAd == null || TextUtils.isEmpty(this.mAd.getIcon()))) {
                this.skip.setText(this.mAd.getIcon());
                this.skip.setVisibility(View.VISIBLE);
            }
            this.skip.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            SplashAdView.this.skip.setBackgroundColor(0x66222222);
                            SplashAdView.this.skip.setTextColor(0x66ffffff);
                            return false;
                        case MotionEvent.ACTION_UP:
                            SplashAdView.this.skip.setBackgroundColor(0x66333333);
                            SplashAdView.this.skip.setTextColor(Color.WHITE);
                            return false;
                        default:
                            return false;
                    }
                }
            });
            this.skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SplashAdView.this.isNormalFinish = false;
                    TadPing.recordDp3FillItem(SplashAdView.this.mAd.getOrder(), 954);
                    SplashAdView.this.onAdPlayEnd();
                }
            });
        }
    }

    /**
     * Returns the cover-scale factor: the image is fitted to the screen width, refitted to the
     * height if it would fall short, and the resulting height is divided by the image height. For
     * 720x1280 on 1080x1920 that is 1920/1280 = 1.5. With both sizes 0 it falls back to screen
     * height over 1280 or over 1920, e.g. 2160 gives 1.125.
     */
    private float calcResizeRatio(int imgWidth, int imgHeight) {
        if (imgWidth > 0 || imgHeight > 0) {
            float originalRatio = (float) imgWidth / imgHeight;
            int screenW = TadUtil.sWidth;
            int screenH = TadUtil.sHeight;
            if (imgWidth == screenW && imgHeight == screenH) {
                return 1.0f;
            }
            int currentW = screenW;
            int currentH = (int) (screenW / originalRatio);
            if (currentH < screenH) {
                currentH = screenH;
                currentW = (int) (screenH * originalRatio);
            }
            return (float) currentH / imgHeight;
        } else if (TadUtil.sHeight <= 1280) {
            return TadUtil.sHeight / 1280.0f;
        } else {
            return TadUtil.sHeight / 1920.0f;
        }
    }

    // Scales the image to cover the screen, then crops it horizontally centred and bottom-aligned
    private Bitmap resizeSplashImage(Bitmap bm) {
        int orgW = bm.getWidth();
        int orgH = bm.getHeight();
        float ratio = (float) (orgW / (orgH * 1.0));
        int deviceW = TadUtil.sWidth;
        int deviceH = TadUtil.sHeight;
        if (this.mIsTVApp) {
            deviceW = TadUtil.sHeight;
            deviceH = TadUtil.sWidth;
        }
        // Example: a 720x1280 image on 1080x2340 scales to 1316x2340 and is cut from x 118, y 0; a
        // 1080x1920 image on 1080x1800 is kept at size and cut from y 120, keeping its bottom
        // rows.
        if (orgW != deviceW || orgH != deviceH) {
            int dstW = deviceW;
            int dstH = (int) (deviceW / ratio);
            if (dstH < deviceH) {
                dstH = deviceH;
                dstW = (int) (deviceH * ratio);
            }
            Bitmap dstBm = Bitmap.createScaledBitmap(bm, dstW, dstH, true);
            // The input bitmap is recycled once a new one exists, so callers must not use it after
            // this call.
            if (dstBm != bm) {
                bm.recycle();
            }
            Bitmap tmpBm = Bitmap.createBitmap(dstBm, (dstBm.getWidth() - deviceW) / 2, dstBm.getHeight() - deviceH, deviceW, deviceH);
            if (tmpBm != dstBm) {
                dstBm.recycle();
            }
            bm = tmpBm;
        }
        return bm;
    }

    /**
     * On TV, with a landing URL, the view takes focus and a key down on centre, enter or
     * play/pause triggers the jump. A looping animation of up to four asset frames, 200 ms each,
     * marks the click area; frames that fail to load are left out.
     */
    private void showClickableCoverForTV() {
        if (!TextUtils.isEmpty(this.mAd.getUrl())) {
            ImageView tvClickImg = this.mSplashLayout.getClickImgView();
            tvClickImg.setVisibility(View.VISIBLE);
            setFocusable(true);
            requestFocus();
            setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                    SLog.d(SplashAdView.TAG, "ad received keyevent with keycode: " + keyEvent.getKeyCode() + "-action:" + keyEvent.getAction());
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                SplashAdView.this.onJumpClick(SplashAdView.this.mAd);
                                return true;
                            }
                            return false;
                        default:
                            return false;
                    }
                }
            });
            AnimationDrawable anim = new AnimationDrawable();
            anim.setOneShot(false);
            float scaleFactor = Utils.sWidth / 1080.0f;
            Drawable frame1 = Utils.drawableFromAssets("images/ad_tv_splash_click_cover1.png", scaleFactor);
            if (frame1 != null) {
                anim.addFrame(frame1, 200);
            }
            Drawable frame2 = Utils.drawableFromAssets("images/ad_tv_splash_click_cover2.png", scaleFactor);
            if (frame2 != null) {
                anim.addFrame(frame2, 200);
            }
            Drawable frame3 = Utils.drawableFromAssets("images/ad_tv_splash_click_cover3.png", scaleFactor);
            if (frame3 != null) {
                anim.addFrame(frame3, 200);
            }
            Drawable frame4 = Utils.drawableFromAssets("images/ad_tv_splash_click_cover4.png", scaleFactor);
            if (frame4 != null) {
                anim.addFrame(frame4, 200);
            }
            tvClickImg.setBackgroundDrawable(anim);
            anim.start();
        }
    }

    private void jumpToAdLandingPage(String url) {
        // The in-app landing page is used unless the configured way is the browser and the URL is
        // not intercepted.
        if (AppAdConfig.getInstance().getOpenLandingPageWay() != IAdConfig.BROWSER || Utils.isIntercepted(url)) {
            onAdJump();
            Intent intent = new Intent(this.mContext, AdLandingPageActivity.class);
            // Needed to start an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AD_LANDING_PAGE_URL", url);
            // The extra keys must match what the landing activity reads.
            intent.putExtra("AD_LANDING_PAGE_OERDER", this.mAd.getOrder().oid);
            intent.putExtra("original_from", false);
            this.mContext.startActivity(intent);
            return;
        }
        openSystemBrowser(url);
    }

    /**
     * A null URL does nothing. If no activity can open it, recycled is cleared so onAdPlayEnd runs
     * despite onAdJump, and the listener receives onEnd after onJump.
     */
    private void openSystemBrowser(String url) {
        if (url != null) {
            try {
                onAdJump();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                this.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                this.recycled = false;
                onAdPlayEnd();
            }
        }
    }

    @Override
    public void onRichMediaPageLoaded(boolean succeed) {
        // Acts on the first call whatever succeed says; the 0x0 size sends showClickableCover to
        // its screen-height fallback.
        if (!this.pageLoaded) {
            this.pageLoaded = true;
            showClickableCover(0, 0);
            showSkipAndGetTime();
        }
    }

    /**
     * Ends the ad once, reporting 956 only for a natural end with no click. With no live bitmap
     * and no H5 view the listener is told at once; otherwise the H5 controls are hidden and the
     * actual freeing is queued 5 s later, after the listener's onEnd.
     */
    private void onAdPlayEnd() {
        if (!this.recycled) {
            this.recycled = true;
            if (this.isNormalFinish && !this.isAdClicked && this.mAd != null) {
                TadPing.recordDp3FillItem(this.mAd.getOrder(), 956);
            }
            SLog.d(TAG, "onAdPlayEnd");
            unregisterReceiver();
            if ((this.bitmap == null || this.bitmap.isRecycled()) && this.mBaseMraidAdView == null) {
                if (this.dismissListener != null) {
                    this.dismissListener.onEnd();
                    return;
                }
                return;
            }
            if (this.mBaseMraidAdView != null) {
                destroyH5View();
            }
            this.mHandler.sendEmptyMessageDelayed(MSG_RECYCLE, 5000);
            if (this.dismissListener != null) {
                this.dismissListener.onEnd();
            }
        }
    }

    /**
     * Same shape as onAdPlayEnd for a jump: it reports 955, marks the end as not normal and calls
     * onJump. Setting recycled here makes any later onAdPlayEnd or dismiss do nothing.
     */
    private void onAdJump() {
        if (!this.recycled) {
            this.isNormalFinish = false;
            TadPing.recordDp3FillItem(this.mAd.getOrder(), 955);
            this.recycled = true;
            SLog.d(TAG, "onAdJump");
            unregisterReceiver();
            if ((this.bitmap == null || this.bitmap.isRecycled()) && this.mBaseMraidAdView == null) {
                if (this.dismissListener != null) {
                    this.dismissListener.onJump();
                    return;
                }
                return;
            }
            if (this.mBaseMraidAdView != null) {
                destroyH5View();
            }
            this.mHandler.sendEmptyMessageDelayed(MSG_RECYCLE, 5000);
            if (this.dismissListener != null) {
                this.dismissListener.onJump();
            }
        }
    }

    /**
     * Detaches this view as the page's callback target and hides the skip and jump controls; the
     * page itself is destroyed later in recycle.
     */
    private void destroyH5View() {
        this.mBaseMraidAdView.setRichMediaAdView(null);
        if (this.skip != null) {
            this.skip.setVisibility(View.GONE);
        }
        if (this.jump != null) {
            this.jump.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from MSG_RECYCLE. It destroys the page and deletes its unzipped folder, which for a
     * .zip path is the same folder showSplashH5View made, e.g. /a/ad.zip gives /a/ad/. The bitmap
     * is detached from the ImageView before it is recycled.
     */
    private void recycle() {
        SLog.d(TAG, "recycle");
        if (this.mBaseMraidAdView != null) {
            this.mBaseMraidAdView.destroy();
            String zipPath = this.mAd.getH5Path();
            if (zipPath.endsWith(".zip")) {
                String unzipPath = zipPath.substring(0, zipPath.length() - 4) + File.separator;
                try {
                    Utils.deleteFile(new File(unzipPath));
                } catch (Exception e) {
                    SLog.e("Unzip h5file ERROR: " + e);
                }
            }
            this.mBaseMraidAdView = null;
        }
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            SLog.d(TAG, "recycle:" + this.imageView);
            if (this.imageView != null) {
                this.imageView.setImageBitmap(null);
            }
            SLog.d(TAG, "recycle:" + this.bitmap);
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    private void showSplashViewAd() {
        // Adds whichever layout was last stored in frameLayout, so callers set that field first.
        addView(this.frameLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * This and the other H5 callbacks that only log an unsupported-operation message return fixed
     * defaults and change no state.
     */
    @Override
    public float getVideoPlayedProgress() {
        SLog.e(H5_ERR_MSG + "getProgress");
        return 0.0f;
    }

    @Override
    public void setObjectViewable(int percent, boolean isPlay) {
        SLog.e(H5_ERR_MSG + "setObjectViewable");
    }

    @Override
    public String getParams() {
        SLog.e(H5_ERR_MSG + "getParams");
        return "";
    }

    @Override
    public void pause() {
        SLog.e(H5_ERR_MSG + "pause");
    }

    @Override
    public void resume() {
        SLog.e(H5_ERR_MSG + "resume");
    }

    /**
     * Pings a click on every call, not only the first; an empty or "undefined" URL falls back to
     * the ad's own URL, and if that is empty too nothing more happens.
     */
    @Override
    public void viewMore(String url) {
        SLog.d(TAG, "mraid viewMore:" + url);
        TadPing.pingClick(this.mAd.getOrder());
        if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("undefined")) {
            url = this.mAd.getUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
        }
        jumpToAdLandingPage(url);
    }

    @Override
    public void removeRichAd() {
        // A page's request to remove itself is treated as a skip.
        onH5SkipAd();
    }

    @Override
    public void onH5StageReady() {
        SLog.e(H5_ERR_MSG + "stageReady");
    }

    @Override
    public void onH5SkipAd() {
        TadPing.recordDp3FillItem(this.mAd.getOrder(), 954);
        this.isNormalFinish = false;
        onAdPlayEnd();
    }

    @Override
    public String getUserKey() {
        return TadUtil.getEncryptDataStr();
    }

    @Override
    public void richMediaViewPing() {
        SLog.e(H5_ERR_MSG + "richMediaViewPing");
    }

    @Override
    public void cancelSplashAdCountdown() {
        // Only the pending dismiss is removed; countdown ticks go on, and the ad stays until a
        // skip, jump or the page ends it.
        this.mHandler.removeMessages(MSG_DISMISS);
    }

    @Override
    public void getUrlsForVids(String[] vids, String callbackFunc) {
        SLog.e(H5_ERR_MSG + "getUrlsForVids");
    }

    // Shrinks the jump title and description text until they fit their views
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            if (this.jumpTitle != null && this.jumpDesc != null) {
                // Measured widths are valid once super.onLayout has run; each layout pass starts
                // from the size the previous pass already shrank to.
                int titleWidth = this.jumpTitle.getMeasuredWidth();
                float titleSize = this.jumpTitle.getTextSize();
                float titleLen = SplashLayout.getTextWidth(this.mStrJumpTitle, titleSize);
                // Text size drops 1 px at a time until the text fits, never below 1 px.
                while (titleLen > titleWidth && titleSize > 1.0f) {
                    titleSize -= 1.0f;
                    titleLen = SplashLayout.getTextWidth(this.mStrJumpTitle, titleSize);
                }
                this.jumpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
                int descWidth = this.jumpDesc.getMeasuredWidth();
                float descSize = this.jumpDesc.getTextSize();
                float descLen = SplashLayout.getTextWidth(this.mStrJumpDesc, descSize);
                while (descLen > descWidth && descSize > 1.0f) {
                    descSize -= 1.0f;
                    descLen = SplashLayout.getTextWidth(this.mStrJumpDesc, descSize);
                }
                this.jumpDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
            }
        } catch (Throwable th) {
            SLog.d(TAG, Log.getStackTraceString(th));
        }
    }
}
