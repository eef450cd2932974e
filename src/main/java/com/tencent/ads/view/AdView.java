/*
 * Shows video ads in an overlay over a player container. The view requests ads or takes preloaded
 * ones, filters the returned items and hands their video parts to the listener to play, and draws
 * countdown, skip, volume, detail and fullscreen controls on top. It also builds pause, IVB and
 * corner-sign overlays, which can hold a rich-media view. A normal ad flows loadAd → request
 * callback → handleAdResponse → MESSAGE_INIT_ADVIEW (createUi) → attachTo → MESSAGE_SHOW_UI
 * (showAd). From then on a CountDownRunnable thread polls the listener's play position every 200
 * ms to switch the current item, update the countdown and send progress pings, routing most of its
 * view changes through mHandler on the main looper. The host reports player events through the
 * inform* methods, and stopAd or destroy end the session by restoring the volume, unregistering
 * receivers and sending the monitor report once per request.
 */
package com.tencent.ads.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdParam;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.data.DownloadItem;
import com.tencent.ads.data.LoadAdItem;
import com.tencent.ads.data.VidInfo;
import com.tencent.ads.network.InternetService;
import com.tencent.ads.plugin.BaseMraidAdView;
import com.tencent.ads.plugin.MraidAdViewFactory;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.ads.service.AdCookie;
import com.tencent.ads.service.AdDownloader;
import com.tencent.ads.service.AdLoad;
import com.tencent.ads.service.AdMediaItemStat;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AdQuality;
import com.tencent.ads.service.AdRequestListener;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdService;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.AppConfigController;
import com.tencent.ads.service.LoadService;
import com.tencent.ads.service.PingService;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.AdShareInfo;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A full-size FrameLayout the host lays over its player. It implements RichMediaAdView, so a
 * rich-media view made by MraidAdViewFactory can call back into it for pings, skipping, landing
 * pages and showing or hiding the native controls. One instance can serve several requests,
 * because each loadAd resets the per-request state in initCommonParams and, for video ads, in
 * initLoadingAdParams.
 */
@SuppressLint("RtlHardcoded")
public class AdView extends FrameLayout implements RichMediaAdView {

    private static final String TAG = "AdView";
    
    /**
     * Values accepted by informAppStatus; any other value is only logged as a warning and changes
     * nothing.
     */
    public static final int APP_BACKGROUND = 1;
    public static final int APP_FOREGROUND = 2;

    /**
     * Message codes for mHandler. Each one maps to a single UI action that runs on the main
     * thread, so the countdown thread and the callbacks send one of these codes instead of
     * touching views.
     */
    private static final int MESSAGE_COUNTDOWN = 1000;
    private static final int MESSAGE_SHOW_DETAIL = 1001;
    private static final int MESSAGE_SHOW_UI = 1002;
    private static final int MESSAGE_SHOW = 1003;
    private static final int MESSAGE_HIDE = 1004;
    private static final int MESSAGE_REMOVE = 1005;
    private static final int MESSAGE_INIT_ADVIEW = 1006;
    private static final int MESSAGE_SHOW_PAUSE_AD = 1007;
    private static final int MESSAGE_HIDE_DETAIL = 1008;
    
    private static final int MESSAGE_SCREEN_LANDSCAPE = 1010;
    private static final int MESSAGE_SCREEN_PORTRAIT = 1011;

    private static final int MESSAGE_HIDE_COUNTDOWN = 1012;

    private static final String H5_ERR_MSG = "UnsupportedOperationException for excluded loading h5 ad: ";
    /**
     * Divider drawn between the countdown and the skip text in createSkipUI; it is added only when
     * the countdown is shown.
     */
    private static final String COUNTDOWN_MIDDLE = "|";
    private static final String COUNTDOWN_TOAST = "应版权方要求，好莱坞会员无法跳过该片广告";
    private static final String COUNTDOWN_SKIP = "会员跳过广告";
    private static final String DOWNLOAD_APP_TEXT = "下载APP";
    private static final String START_APP_TEXT = "启动APP";
    private static final String DETAIL_TEXT = "详情点击";
    private static final String TRUEVIEW_SKIPPABLE_TEXT = "关闭广告";
    /**
     * Format string filled with the seconds left before a TrueView ad may be closed: first with
     * cTrueViewSkipPos in createSkipUI, then with mTrueViewSecondsRemaining on each countdown
     * update.
     */
    private static final String TRUEVIEW_COUNTDOWN_SKIP_FORMAT = "你可在%d秒后关闭广告";

    /** 广告音量相对视频音量的比例 */
    private static final float VOLUME_SCALE = 0.6F;

    /** 广告类型 */
    public static final int TYPE_PAUSE_BLUR = -1;
    /**
     * Values of mAdType, copied from AdRequest.getAdType(). loadAd loads LOADING and POSTROLL as
     * video ads and PAUSE, IVB and CORNER_SIGN as overlays, and fails any other type with 101.
     * TYPE_PAUSE_BLUR never comes from a request: it is passed to onReceiveAd when the first pause
     * item has a blurred background.
     */
    public static final int TYPE_LOADING = 1;
    public static final int TYPE_PAUSE = 2;
    public static final int TYPE_POSTROLL = 3;
    public static final int TYPE_MIDROLL = 4;
    public static final int TYPE_IVB = 5;
    public static final int TYPE_CORNER_SIGN = 6;

    /**
     * Set once in initialize from AdSetting.getApp(). TV mode builds none of the touch controls,
     * uses the TV countdown and sponsor tip instead, and handles remote keys in onKeyEvent.
     */
    private boolean mIsTVApp = false;
    private boolean mIsNewsApp = false;
    private boolean mIsMiniView = false;   /** mini view下不显示广告 */

    /**
     * Context used to build views, register receivers and start activities; attachTo replaces it
     * when the anchor's root view carries an Activity context.
     */
    private Context mContext;
    /**
     * Player container that showAd adds this view to; destroy clears it, so a destroyed view is
     * not re-added until attachTo runs again.
     */
    private ViewGroup mAnchor = null;

    /**
     * Stays -1 until loadAd gets past its need-ad check and copies the request type, so failures
     * reported earlier keep whatever type the previous request left here.
     */
    private int mAdType = -1;

    private AudioManager mAudioManager;
    /**
     * Music-stream volume as this view last knew it: set to 60% of the video volume when an ad
     * starts, then kept in step by VolumeReceiver.
     */
    private int mCurrentVolume;
    /**
     * Last non-zero ad volume. The mute button restores it, and resumeAdVolume compares it with
     * the initial ad volume.
     */
    private int mLastUnmuteVolume;
    /**
     * Armed when the volume reached zero through the mute button or a headset unplug;
     * resumeAdVolume brings back a volume from zero only when this is set.
     */
    private boolean shouldBeResumed;

    /**
     * True while the detail button is shown, so updateCountDownUI does not resend
     * MESSAGE_SHOW_DETAIL on every 200 ms tick.
     */
    private boolean detailShowed;
    /**
     * Seconds the current item must play before the detail button appears; read from AdConfig and,
     * in handleAdResponse, overridden by the app config unless that is NOT_SET.
     */
    private int cDetailShowTime;
    private FrameLayout fullScreenLayout;
    private ImageView fullScreenView;

    /**
     * Countdown label. It is null when the app config hides the countdown, so every update checks
     * it for null first.
     */
    private TextView timeTextView;
    private TextView toastTextView;
    private TextView sponsorTip;
    /**
     * Lifecycle marker used as a guard: close does nothing in CLOSED and destroy does nothing in
     * DESTROYED. remove, showUI and the pause/IVB init methods move it to another state, so a
     * reused view can be closed or destroyed again. RESIZED and HIDDEN are never assigned in this
     * class.
     */
    private ViewState mViewState;
    /**
     * Top-right container for the countdown, skip area and toast; setObjectViewable lets rich
     * media hide it and show it again.
     */
    private RelativeLayout rlTopRight;
    private ImageView imgVolume;
    private Button detailButton;

    private AdListener mAdListener;
    private AdServiceHandler mAdServiceHandler;// 外部提供的视频加载处理
    private AdRequest mAdRequest;
    private AdMonitor mAdMonitor;
    /**
     * One runnable reused by every countdown thread; stop() clears its flag and ends whichever
     * thread is running it.
     */
    private CountDownRunnable mCountDownRunnable;
    private BroadcastReceiver mVolumeReceiver;   /** 负责监听音量键和耳机插拔 */
    private BroadcastReceiver mInstallReceiver;
    private BroadcastReceiver mScreenLockReceiver;
    private BroadcastReceiver mConnectionChangeReceiver;
    /**
     * Thread currently running mCountDownRunnable; updateCountDown starts a new one once this one
     * has ended or the runnable is stopped.
     */
    private Thread mCountDownThread;

    /**
     * Config snapshot that initConfigParams takes from AdConfig, once at construction and again
     * before each normal ad load.
     */
    private boolean cIsTestUser;
    private boolean cIsFullScreen;
    private boolean cIsOpenSkip;
    private boolean cIsOpenCache;
    private boolean cIsShowDetailButton;
    private boolean cIsTrueViewAllowed;
    private int cTrueViewSkipPos;  /** 倒计时跳过位置，单位为秒 */
    private int cTrueViewThreshold; /** 支持trueview的视频时长阈值 */

    /**
     * Response of the current request. For normal ads its item array is replaced by the filtered
     * one, and every lookup by mCurrentAdItemIndex uses that filtered array.
     */
    private AdResponse mAdResponse;
    /**
     * Landing page created on the first in-app click of a request and reused for later clicks;
     * initCommonParams drops it for each new request.
     */
    private AdPage mAdPage = null;
    /**
     * Error of the current request. It is set by loadAd, the request callbacks, informAdSkipped
     * and stopAd, read by fireFailedEvent, and reported by handleMonitorPing. Rich-media ads
     * preset 240, which richMediaViewPing or the image fallback clears.
     */
    private ErrorCode mErrorCode = null;
    
    /**
     * Makes handleMonitorPing send the monitor report once per request; initCommonParams resets
     * it.
     */
    private boolean hasMonitorPinged = false;
    /**
     * Set when the first sponsored item becomes current, so MESSAGE_HIDE_COUNTDOWN is sent once
     * per load.
     */
    private boolean isCurAdWk;
    private boolean mIsTrueViewAd;    /** 非TV版本的前贴片，且满足条件时支持倒计时后关闭广告 */
    private int mTrueViewSecondsRemaining;    /** 距离可关闭广告剩余的秒数 */
    /**
     * Index into the filtered item array of the item now playing; it changes only in
     * informCurrentAdIndex and is reset to 0 per request.
     */
    private int mCurrentAdItemIndex;
    /**
     * Sum of all filtered item durations. Minus mAdWKDuration, the sum for sponsored items, it
     * gives the time the countdown shows, which leaves sponsored time out.
     */
    private int mAdTotalDuration; //Milliseconds
    /**
     * Overall position of the ad sequence as last polled from the listener, counted from the first
     * item rather than per item.
     */
    private int mAdPlayedDuration; //Milliseconds
    private int mAdWKDuration; //Milliseconds
    /**
     * Last accepted position; isValidPosition rejects a repeat of it, so a stalled player does not
     * re-run pings and updates.
     */
    private int mLastPlayPosition;
    
    /** 用于倒计时的值 */
    private int mLastCountdown;
    private String mClickTextDesc;

    private boolean isClickWait;    /** 用于限制重复点击 */
    /**
     * One stat per filtered item, in the same order as the item array; it collects load time, play
     * time and landing-page quality and is handed to mAdMonitor.
     */
    private AdMediaItemStat[] mAdMediaItemStats;
    /**
     * Set when the request callback or the preload path has produced a result; informAdSkipped and
     * the inform* methods use it to tell a pending request from a finished one.
     */
    private boolean isAdLoadingFinished = false;
    /**
     * First item of the raw response, kept for the step-200 funnel pings even when filtering
     * removes it.
     */
    private AdItem mFirstAdItem;
    
    /**
     * Blurred player capture plus a dark mask, added to the anchor beneath this view for
     * blur-background pause ads; removeAdView detaches it and recycles mPlayerCapture.
     */
    private FrameLayout mBlurPauseBackground;
    private Bitmap mPlayerCapture;
    private ImageView pauseImageView;
    private ImageView pauseTipView;
    private Button pauseCloseButton;
    private TextView pauseAdTag;
    
    private volatile boolean mIsAppBackground = false; // 用volatile确保是可见的
    private BaseMraidAdView mBaseMraidAdView;/** 富媒体广告视图 */
    private int mVideoVolume;/** 前贴广告播放前的视频音量，用于广告结束后恢复视频音量 */
    /**
     * Time the current item started loading, restarted on each item switch; the difference to now
     * is stored as the item's videott.
     */
    private long mStartLoadTime = 0L;
    private boolean isInitReceive = true; /** 耳机的第一个广播不处理 */

    /**
     * Set by informAdPrepared; until it is true the countdown thread only sleeps.
     */
    private boolean isAdPrepared;
    /**
     * True from handleAdResponse until stopAd. Together with isPlayed, which turns true on the
     * first accepted position, it lets stopAd report 301 for an ad that loaded but never advanced.
     */
    private boolean isAdLoadSuc;
    private boolean isPlayed;
    private AdPageListener mAdPageListener;
    /**
     * Set by pause() from the rich-media view; resume() calls the listener only when this is set,
     * so a resume with no pause before it is dropped.
     */
    private boolean mIsPausing;
    /**
     * Set when rich media hides the detail button (setObjectViewable with 2); while set,
     * updateCountDownUI does not show the button again.
     */
    private boolean mDisableDetail;

    private AppConfigController mAppConfigController;
    private AdConfig mAdConfig;
    private AppAdConfig mAppAdConfig;

    /**
     * Empty-ad placeholders (no video item, oid 1) collected by getValidAd; doEmptyPing reports
     * and removes them as playback passes their lcount.
     */
    private ArrayList<AdItem> mEmptyAdList;

    /**
     * Skip-area views built by createSkipUI. They stay null when the skip area is not built, which
     * MESSAGE_HIDE_COUNTDOWN and updateCountDownValue check for.
     */
    private TextView mTxtSkipAd;
    private TextView mTxtRTDiv;
    private LinearLayout mViewSkip;
    private ImageView mImgSkipClose;

    /**
     * Last cause passed to informAdSkipped; null until a skip happens in the current load.
     */
    private SkipCause mSkipCause = null;

    /**
     * Set by richMediaViewPing; the delayed check in onRichMediaPageLoaded counts the page as
     * failed while this is still false.
     */
    boolean isPinged = false;

    /**
     * Reason passed to informAdSkipped. PLAY_FAILED, PLAY_STUCK and REQUEST_TIMEOUT each set an
     * error code, USER_RETURN sets one only while the request is still pending, and the other
     * causes keep the current error.
     */
    public enum SkipCause {
        /** 用户主动跳过 */
        USER_SKIP,
        /** 用户返回 */
        USER_RETURN,
        /** 请求超时 */
        REQUEST_TIMEOUT,
        /** App关闭 */
        APP_CLOSE,
        /** 播放失败 */
        PLAY_FAILED,
        /** 播放卡顿 */
        PLAY_STUCK,
        /** 强制跳过*/
        FORCE_SKIP,
        /** 其它 */
        OTHER_REASON;
    }
    
    private enum ViewState {
        DEFAULT,
        RESIZED,
        HIDDEN,
        OPENED,
        REMOVED,
        CLOSED,
        DESTROYED
    }

    /**
     * Bound to the main looper, so every case below runs on the UI thread whichever thread sent
     * the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            
            switch (msg.what) {
                case MESSAGE_COUNTDOWN:
                    // arg1 holds the countdown in whole seconds, set by setCountDownValue.
                    updateCountDownValue(msg.arg1);
                    break;
                case MESSAGE_INIT_ADVIEW:
                    // Builds the controls after handleAdResponse has fixed the type, the TrueView
                    // flag and the durations, and keeps the view invisible until showAd makes it
                    // visible.
                    createUi();
                    setVisibility(View.INVISIBLE);
                    break;
                case MESSAGE_SHOW_UI:
                    showAd();
                    break;
                case MESSAGE_SHOW:
                    setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_HIDE:
                    setVisibility(View.GONE);
                    break;
                case MESSAGE_REMOVE:
                    removeAdView();
                    break;
                case MESSAGE_SCREEN_LANDSCAPE:
                    refreshLayout(Configuration.ORIENTATION_LANDSCAPE);
                    break;
                case MESSAGE_SCREEN_PORTRAIT:
                    refreshLayout(Configuration.ORIENTATION_PORTRAIT);
                    break;
                case MESSAGE_SHOW_DETAIL:
                    // TV builds no detail button, so this case stops here instead of touching a
                    // null field.
                    if (mIsTVApp) {// 直接隐藏
                        break;
                    }
                    detailShowed = true;
                    // The button fades in to 90% opacity over 800 ms.
                    Animation animFadein = new AlphaAnimation(0f, 0.9f);
                    animFadein.setDuration(800);

                    // For download ads the label shows whether the app is already installed. A
                    // fresh AdDownloader checks the status: AppReady gives the start text and any
                    // other status the download text. InstallReceiver resends this message after
                    // package changes, so the label follows installs and removals.
                    if (isDownloadAd() )
                    {
                        AdItem adItem =  mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
                        DownloadItem downloadItem = adItem.getDownloadItem();

                        mAdConfig.isUseDownloaderSDK();
                        // The downloader SDK flag is switched off before every AdDownloader is
                        // built, here, in doClick and in createRightBottomLayout.
                        AdDownloader.setUseDownloaderSDK(false);

                        AdDownloader downloader = new AdDownloader(downloadItem);
                        downloader.init(mContext);
                        downloader.setVia(mAdType, adItem.getClickUrl());
                        final AdDownloader.AppAndDownloaderStatus itemStatus = downloader.checkAppAndDownloaderStatus(mContext);

                        SLog.v(TAG, "MESSAGE_SHOW_DETAIL\n" + downloader.toString());

                        if ( itemStatus.equals(AdDownloader.AppAndDownloaderStatus.AppReady) )
                        {
                            detailButton.setText(START_APP_TEXT);
                        } else {
                            detailButton.setText(DOWNLOAD_APP_TEXT);
                        }
                    } else {
                        // Other ads show the item's own click text, or the default detail text
                        // when the item has none.
                        detailButton.setText(getClickTextDesc());
                    }
                    
                    detailButton.startAnimation(animFadein);
                    detailButton.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_HIDE_DETAIL:
                    if (mIsTVApp) {// 直接隐藏
                        break;
                    }
                    detailShowed = false;
                    detailButton.setVisibility(View.GONE);
                    break;
                case MESSAGE_HIDE_COUNTDOWN:// 倒计时隐藏
                    // Divider and timer are hidden once the first sponsored item starts. At index
                    // 0 they need not be shown yet, so a sequence that opens with a sponsored item
                    // hides them before they appear.
                    if (mTxtRTDiv != null) {
                        if (mTxtRTDiv.isShown() || mCurrentAdItemIndex == 0) {
                            mTxtRTDiv.setVisibility(View.GONE);
                        }
                    }
                    if (timeTextView != null) {
                        if (timeTextView.isShown() || mCurrentAdItemIndex == 0) {
                            timeTextView.setVisibility(View.GONE);
                        }
                    }
                    if (mTxtSkipAd != null) {
                        if (mTxtSkipAd.isShown() || mCurrentAdItemIndex == 0) {
                            // The skip text is hidden only when the app is SPORT and the
                            // response's isVip is 10; everyone else keeps it during sponsored
                            // items.
                            if (isQQSportsVip()) {
                                mTxtSkipAd.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The sponsor tip exists only on TV (createSponsorTip) and fades in over 800
                    // ms as the countdown hides.
                    if (sponsorTip != null) {// 动画
                        Animation animationTipAlpha = new AlphaAnimation(0f, 1f);
                        animationTipAlpha.setDuration(800);
                        sponsorTip.startAnimation(animationTipAlpha);
                        sponsorTip.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            
        };
    };

    /**
     * Construction only reads the app type and the config singletons; nothing is requested or
     * attached until loadAd and attachTo.
     */
    public AdView(Context context) {
        super(context);

        mContext = context;

        initialize();

        SLog.d("new AdView:" + context);
    }

    private void initialize() {
        // Utils.initParams runs before any view is built, since the builders scale by
        // Utils.sDensity.
        initGlobalParams(mContext);
        
        // NEWS is checked only when the app is not TV, so at most one of the two flags is set.
        if (AdSetting.getApp() == AdSetting.APP.TV) {
            mIsTVApp = true;
        } else if (AdSetting.getApp() == AdSetting.APP.NEWS) {
            mIsNewsApp = true;
        }

        mAppConfigController = AppConfigController.getInstance();
        mAdConfig = AdConfig.getInstance();
        mAppAdConfig = AppAdConfig.getInstance();

        // Caches the config flags at construction; initLoadingAdParams refreshes them before each
        // normal ad.
        initConfigParams();
    }

    /**
     * 设置广告监听器
     * @param adListener 广告监听器
     */ 
    public void setAdListener(AdListener adListener) {
        // Stored here and copied onto each AdRequest by initCommonParams, so a listener set after
        // loadAd reaches this view but not the request already running.
        mAdListener = adListener;
        // 把Device对象缓存到AdStore中
        if(adListener != null) {
            AdStore.getInstance().setDevice(adListener.getDevice());
        }
    }

    /**
     * 外部提供处理视频加载的handler
     * @param adServiceHandler 处理视频加载的handler类
     */
    public void setAdServieHandler(AdServiceHandler adServiceHandler) {
        mAdServiceHandler = adServiceHandler;
    }

    /**
     * 获取处理视频加载的handler，未设置时使用全局配置中的
     */
    protected AdServiceHandler getVideoAdServieHandler() { 
        AdServiceHandler handler = null;
        // A handler set on this instance wins over the global one in AppAdConfig, which may itself
        // be null.
        if (mAdServiceHandler != null) {
            handler = mAdServiceHandler;
        } else {
            handler = AppAdConfig.getInstance().getAdServiceHandler();
        }
        
        return handler; 
    }
    
    /**
     * 删除广告监听器
     */
    public void removeAdListener() {
        // Callbacks check for null, so events after this are dropped; destroy calls this too.
        mAdListener = null;
    }
    
    /**
     * 根据拉广告请求初始化公共变量
     */
    private void initCommonParams(AdRequest adRequest) {
        // A null request leaves all earlier state as it was, and loadAd then fails with 113.
        if (adRequest != null) {
            if (mAdListener != null) {
                adRequest.setAdListener(mAdListener);
            }
            mAdRequest = adRequest;
            mAdMonitor = mAdRequest.getAdMonitor();
            // Without a preloaded ad the request's own monitor is reset. With one, the preload's
            // request id and monitor are reused so a single report covers both loading and
            // playing, and the start time is reset to now.
            if (!AdStore.getInstance().hasPreLoadAd(adRequest)) {
                mAdMonitor.init();
            } else {
                LoadAdItem loadAdItem = AdStore.getInstance().getPreLoadAd(adRequest);
                if (loadAdItem != null && loadAdItem.getAdRequest() != null) {
                    adRequest.setRequestId(loadAdItem.getAdRequest().getRequestId());
                    mAdMonitor = loadAdItem.getAdRequest().getAdMonitor();
                }
                mAdMonitor.setRequestId(adRequest.getRequestId());
                mAdMonitor.setStartReqTime(System.currentTimeMillis());
            }
            mAdMonitor.setPu(adRequest.getPu());
            mAdMonitor.setLive(String.valueOf(adRequest.getLive()));
            
            // Refreshes AdConfig and starts PingService before any request or ping of this load.
            AdConfig.getInstance().update();
            PingService.getInstance().start();
            
            // Copies the request id and the other-info map onto whichever monitor is current after
            // the preload branch.
            if (adRequest != null) {
                mAdMonitor.setRequestId(adRequest.getRequestId());
                // 设置other info
                mAdMonitor.setOtherInfo(adRequest.getOtherInfoMap());
            }
            
            // Clears the previous request's results so a stale response, landing page or error is
            // not reused.
            mAdResponse = null;
            mAdPage = null;
            mErrorCode = null;

            hasMonitorPinged = false;

            isAdLoadingFinished = false;
            mCurrentAdItemIndex = 0;
            
            mFirstAdItem = null;
            // Landing-page callbacks. Presented and closed are forwarded to the listener, and
            // closing also tells the rich-media view. A pause ad closes itself when its landing
            // page starts closing outside landscape, matching loadAd, which loads pause ads only
            // in landscape.
            mAdPageListener = new AdPageListener() {

                @Override
                public void onLandingViewWillPresent() {
                }

                @Override
                public void onLandingViewPresented() {
                    if (mAdListener != null) {
                        mAdListener.onLandingViewPresented();
                    }
                }

                @Override
                public void onLandingViewWillClose() {
                    if (mAdType == TYPE_PAUSE) {
                        int orientation = getScreenOrientation();
                        if(orientation != Configuration.ORIENTATION_LANDSCAPE) {
                            close();
                        }
                    }
                }

                @Override
                public void onLandingViewClosed() {
                    if (mAdListener != null) {
                        mAdListener.onLandingViewClosed();
                    }
                    if (mBaseMraidAdView != null) {
                        mBaseMraidAdView.onLandingPageClosed();
                    }
                }

                @Override
                public void onCloseButtonClicked() {
                }
            };
        }
    }

    /**
     * Resets the per-load counters before a normal ad request. mLastCountdown starts at
     * Integer.MAX_VALUE so the first positive countdown is lower and gets posted.
     */
    private void initLoadingAdParams() {
        detailShowed = false;
        mLastCountdown = Integer.MAX_VALUE;
        mAdTotalDuration = 0;
        mAdWKDuration = 0;
        mAdPlayedDuration = 0;
        mLastPlayPosition = 0;
        mStartLoadTime = 0;
        mCurrentVolume = 0;
        mSkipCause = null;
        mEmptyAdList = null;

        isAdLoadSuc = false;
        isPlayed = false;
        isCurAdWk = false;
        mIsTrueViewAd = false;
        
        // Created once and reused; its thread is started later in updateCountDown.
        if (mCountDownRunnable == null) {
            mCountDownRunnable = new CountDownRunnable();
        }

        initConfigParams();
    }

    private void initConfigParams() {
        cIsTestUser = mAdConfig.isTestUser();
        cIsFullScreen = mAdConfig.isFullScreen();
        cIsOpenSkip = mAdConfig.isOpenSkip();
        cIsOpenCache = mAdConfig.isOpenCache();
        cIsShowDetailButton = mAdConfig.isOpenClick();
        cDetailShowTime = mAdConfig.getClickShowTime();
        cIsTrueViewAllowed = mAdConfig.isTrueViewAllowed();
        cTrueViewSkipPos = mAdConfig.getTrueViewSkipPos();
        cTrueViewThreshold = mAdConfig.getTrueViewThreshold();
    }

    /**
     * 加载广告，失败时通过onFailed回调错误码
     */
    public void loadAd(AdRequest adRequest) {
        // Checks run in this order, and the first failure reports through fireFailedEvent: null
        // request or empty vid (113), need-ad flag off (116), mini view (121), WUTUOBANG app with
        // pu 2 (200), the play-mode check, then the app-config precheck for LOADING and POSTROLL,
        // H5 support for IVB and CORNER_SIGN (101), and any other type (101). Requests that pass
        // go to loadNormalAd or loadOtherAd.
        SLog.d(TAG, "loadAd: " + adRequest);

        // Pause requests outside landscape return quietly: no state is reset and no failure is
        // reported.
        if (adRequest != null && adRequest.getAdType() == TYPE_PAUSE) {
            // 暂停广告只在横屏状态下加载
            int orientation = getScreenOrientation();
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
        }
        
        // Runs before the vid check, so even a failing request gets a fresh monitor and listener
        // for its failure report.
        initCommonParams(adRequest);

        // 加载中不允许点击
        setClickable(false);

        if (adRequest != null && !TextUtils.isEmpty(adRequest.getVid())) {
            SLog.d(TAG, "needAd: " + adRequest.getNeedAdFlag());
            if (adRequest.getNeedAdFlag() == false) {
                mErrorCode = new ErrorCode(116, "no ad due to operating closed." );
                fireFailedEvent();
            } else {
                // The type is stored only after the need-ad check. Earlier failures therefore keep
                // the previous mAdType, which fireFailedEvent uses to decide whether to destroy.
                mAdType = adRequest.getAdType();
                mAdMonitor.setAdType(mAdType, false);
                mAdMonitor.setTpid(adRequest.getTpid());
                if (mIsMiniView) {
                    mErrorCode = new ErrorCode(
                            121, "no ad due to mini view.");
                    fireFailedEvent();
                } else {
                    if (mIsTVApp
                            && AdConfig.getInstance().getAdaptor() == 3) {
                        adRequest.setDtype("3");
                    }

                    if ((AdSetting.getApp() == AdSetting.APP.WUTUOBANG) && (adRequest.getPu() == 2)) {
                        mErrorCode = new ErrorCode(200, "User is vip.");
                        fireFailedEvent();
                    } else {
                        // A non-null result from the play-mode check blocks every ad type below.
                        mErrorCode = AdService.getInstance().checkPlayModeForAd(adRequest);
                        if (mAdType == TYPE_LOADING
                                || mAdType == TYPE_POSTROLL) {
                            if (mErrorCode == null) {
                                // Test users and isOS() skip the app-config precheck.
                                if (!cIsTestUser && !AdStore.getInstance().isOS()) {
                                    mErrorCode = AdService.getInstance().preCheckAppConfig();
                                }
                            }
                            if (mErrorCode == null) {
                                loadNormalAd(adRequest);
                            } else {
                                fireFailedEvent();
                            }
                        } else if (mAdType == TYPE_PAUSE) {
                            if (mErrorCode == null) {
                                loadOtherAd(adRequest, true);
                            } else {
                                fireFailedEvent();
                            }
                        } else if (mAdType == TYPE_IVB
                                || mAdType == TYPE_CORNER_SIGN) {
                            if (mErrorCode == null) {
                                if (Utils.isH5Supported()) {
                                    loadOtherAd(adRequest, false);
                                } else {
                                    mErrorCode = new ErrorCode(101, "no ad for this vid.");
                                    fireFailedEvent();
                                }
                            } else {
                                fireFailedEvent();
                            }
                        } else {
                            mErrorCode = new ErrorCode(
                                    101, "no ad for this vid.");
                            fireFailedEvent();
                        }
                    }
                }
            }
        } else {
            mErrorCode = new ErrorCode(113, "request is null or vid is null or vid is empty.");
            fireFailedEvent();
        }
    }

    /**
     * Works on a local copy, so turning 101 into 200 changes only what the listener sees and the
     * destroy decision; mErrorCode keeps 101 for later reports.
     */
    private void fireFailedEvent() {
        ErrorCode errorCode = mErrorCode;
        if (errorCode != null) {
            if (errorCode.getCode() == 101) {
                // 好莱坞会员且非特殊视频时按会员处理
                if (isHollyWoodVip() && !isSpecialVideo()) {
                    errorCode = new ErrorCode(200, "User is vip.");
                }
            }
        }

        if (mAdListener != null && errorCode != null) {
            mAdListener.onFailed(errorCode);
            SLog.d(TAG, "Failed: " + errorCode.getMsg());
        }
        // A 101 on LOADING or POSTROLL keeps the view alive, and informVideoPlayed,
        // informVideoFinished or informVideoResumed later send the empty pings and destroy. Any
        // other error, including a 101 turned into 200, destroys at once.
        if (errorCode != null
                && errorCode.getCode() == 101
                && (mAdType == TYPE_LOADING
                || mAdType == TYPE_POSTROLL)) {
            // 什么都不做，保持等待状态
        } else {
            destroy();
        }
    }

    /**
     * An ad still open from an earlier load is reported as skipped, then the overlay is removed
     * and the counters reset.
     */
    private void loadNormalAd(AdRequest adRequest) {
        if (mViewState == ViewState.OPENED) {
            informAdSkipped(SkipCause.OTHER_REASON);
        }

        // 移除可能存在的广告界面
        remove();

        initLoadingAdParams();

        // 从AdStore中获取提前加载的广告
        if (loadPreloadAd(adRequest)) {
            // A preloaded response, or a final preload error, ends the load here; a retryable
            // preload error falls through to a network request.
            return;
        }

        //缓存没有广告，发请求
        final AdLoad adLoad = new AdLoad(adRequest);
        // Once the load is marked canceled both callbacks are ignored, so a late result cannot
        // show an ad or fail the view.
        adLoad.setRequestListener(new AdRequestListener() {
            @Override
            public void onResponse(AdResponse adResponse) {
                if (!adLoad.isCanceled()) {
                    isAdLoadingFinished = true;
                    try {
                        // Exceptions while handling the response are reported by exception ping
                        // and not passed back into the network code; isAdLoadingFinished is
                        // already set by then.
                        handleAdResponse(adResponse);
                    } catch (Exception e) {
                        AdPing.doExceptionPing(e, "onResponse");
                    }
                }
            }

            @Override
            public void onFailed(ErrorCode errorCode) {
                if (!adLoad.isCanceled()) {
                    isAdLoadingFinished = true;
                    mErrorCode = errorCode;
                    fireFailedEvent();
                }
            }
        });
        AdService.getInstance().doRequest(adLoad);
    }

    // 使用预加载的广告，已处理时返回true
    private boolean loadPreloadAd(AdRequest adRequest) {
        // Returns true when the preloaded item settled the request: a stored response is handled,
        // or a stored error is reported. Errors 201, 202, 203 and 205 instead reset the monitor
        // and return false, so loadNormalAd requests again.
        boolean result = false;
        if (AdStore.getInstance().hasPreLoadAd(adRequest)) {
            LoadAdItem loadAdItem = AdStore.getInstance().getPreLoadAd(adRequest);
            if (loadAdItem != null) {
                if (loadAdItem.getAdResponse() != null) {
                    isAdLoadingFinished = true;

                    // 给request设置response
                    adRequest.setAdResponse(loadAdItem.getAdResponse());
                    // The response is set on the request first because the ticker check below
                    // reads it back from the request.
                    try {
                        if (adRequest.getAdListener() != null && adRequest.getAdResponse().getTickerInfoList() != null) {
                            // Ticker info is filtered through AdResponse.getFilteredTickerInfoList
                            // before the listener receives it.
                            ArrayList<AdTickerInfo> tickerInfoList = AdResponse.getFilteredTickerInfoList(adRequest.getAdResponse().getTickerInfoList());
                            adRequest.getAdListener().onGetTickerInfoList(tickerInfoList);
                        }

                        handleAdResponse(loadAdItem.getAdResponse());
                    } catch (Exception e) {
                        // 区分前后贴
                        if (adRequest.getAdType() == TYPE_LOADING) {
                            AdPing.doExceptionPing(e, "loadPreRollAd preLoad");
                        } else {
                            AdPing.doExceptionPing(e, "loadPostRollAd preLoad");
                        }
                    }
                    
                    result = true;
                } else if (loadAdItem.getErrorCode() != null) {
                    mErrorCode = loadAdItem.getErrorCode();
                                
                    switch (mErrorCode.getCode()) {
                        case 201:
                        case 202:
                        case 203:
                        case 205:
                            mAdMonitor.init();
                            break;
                        default:
                            isAdLoadingFinished = true;
                            fireFailedEvent();
                                    
                            result = true;
                            break;
                    }
                }
            }
        }
        
        return result;
    }

    private void cancelLoading() {
        SLog.d(TAG, "cancelLoading");

        AdService.getInstance().cancelRequest();
    }

    /**
     * Null before a response; otherwise reads the current item of the filtered array.
     */
    private String getAdClickUrl() {
        String adClickUrl = null;

        if (mAdResponse != null) {
            adClickUrl = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getClickUrl();
        }

        return adClickUrl;
    }

    /**
     * Falls back to the default detail text when the item has no click text; the result is also
     * kept in mClickTextDesc.
     */
    private String getClickTextDesc() {
        mClickTextDesc = DETAIL_TEXT;

        String clickTextDesc = null;
        if (mAdResponse != null) {
            clickTextDesc = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getClickTextDesc();
        }

        if (!TextUtils.isEmpty(clickTextDesc)) {
            mClickTextDesc = clickTextDesc;
        }

        return mClickTextDesc;
    }

    private boolean isAdClickable() {
        boolean isAdClickable = false;

        if (mAdResponse != null) {
            isAdClickable = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].isClickable();
        }

        return isAdClickable;
    }

    /**
     * Launches the installed package. Any failure, such as a missing launch intent, falls back to
     * the H5 page when the downloader needs a newer version and to the APK link otherwise.
     */
    private void startApp( AdDownloader downloader ) {
        try {
            SLog.v(TAG, "startApp");
            String pname =  downloader.getPname();

            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pname);
            mContext.startActivity(intent);

        } catch(Exception e) {
            SLog.v(TAG, "" + e);

            if ( downloader.isNeedNewDownloaderVersion() ) {
                downloadAppViaH5(downloader);
            } else {
                downloadAppViaApk(downloader);
            }
        }
    }

    /**
     * Opens the APK link with ACTION_VIEW; if that throws, falls back to the H5 page.
     */
    private void downloadAppViaApk( AdDownloader downloader ) {

        try {
            SLog.v(TAG, "downloadAppViaApk");
            String urlApk  = downloader.getJumpUrl(AdDownloader.DownloadWith.APK);
            SLog.v(TAG, "" + Uri.parse(urlApk));
            Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse(urlApk));

            mContext.startActivity(intent);
        } catch (Exception e){
            SLog.v(TAG, "" + e);
            downloadAppViaH5(downloader);
        }
    }

    /**
     * Opens the H5 download page as a download, which skips the interception check and the click
     * ping in openLandingPage; errors are only logged.
     */
    private void downloadAppViaH5( AdDownloader downloader ) {
        try{ 
            SLog.v(TAG, "downloadAppViaH5");
            String urlH5 = downloader.getJumpUrl(AdDownloader.DownloadWith.H5);
            SLog.v(TAG, "" + Uri.parse(urlH5));
            openLandingPage(urlH5, true);
        } catch (Exception e){
            SLog.v(TAG, "" + e);
        }
    }

    /**
     * Hands the downloader's bundle to the downloader SDK; any failure falls back to the H5 page.
     */
    private void downloadAppViaSDK( AdDownloader downloader, String appid ) {
        try{
            SLog.v(TAG, "downloadAppViaSDK");
            Bundle bundle = downloader.getBundle();

            AdDownloader.DownloadViaSDK(bundle, mContext);

        } catch (Exception e) {
            SLog.v(TAG, "" + e);
            downloadAppViaH5(downloader);
        }
    }

    /**
     * Locks against re-entry, builds the click URL from the click map for the item's lcount and
     * the request id, and then starts the download flow or opens the landing page. The lock is
     * released at the end whether or not anything opened.
     */
    private void doClick() {
        if (!isClickWait) {
            // 先锁定,避免重复点击
            isClickWait = true;
            String url = getAdClickUrl();
            // Nothing happens unless the current item is clickable and has a click URL.
            if (isAdClickable() && url != null) {
                if (mAdListener != null) {
                    mAdListener.onLandingViewWillPresent();
                }
                int lcount = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getLcount();
                url = InternetService.createUrl(url, AdPing.getClickMap(mAdResponse, lcount), true, mAdRequest.getRequestId());
                // Download ads register InstallReceiver so the button text follows package
                // changes. They ping both the built URL and the item's report-click items here,
                // since openLandingPage skips that ping for downloads.
                if (isDownloadAd()) {
                    if (mInstallReceiver == null) {
                        mInstallReceiver = new InstallReceiver();
                    }
                    try {
                        final IntentFilter filter = new IntentFilter();

                        filter.addAction("android.intent.action.PACKAGE_ADDED");
                        filter.addAction("android.intent.action.PACKAGE_REPLACED");
                        filter.addAction("android.intent.action.PACKAGE_REMOVED");
                        filter.addDataScheme("package");

                        // A registration failure is ignored so the click still goes ahead.
                        mContext.registerReceiver(mInstallReceiver, filter);
                        SLog.v("registerInstallReceiver");
                    } catch (Throwable e) {}

                    AdItem adItem =  mAdResponse.getAdItemArray()[mCurrentAdItemIndex];

                    // 点击上报
                    AdPing.doClickPing(url);
                    AdPing.doClickPing(adItem.getReportClickItems(), true);

                    DownloadItem downloadItem = adItem.getDownloadItem();

                    mAdConfig.isUseDownloaderSDK();
                    AdDownloader.setUseDownloaderSDK(false);

                    AdDownloader downloader = new AdDownloader(downloadItem);
                    downloader.init(mContext);
                    downloader.setVia(mAdType, adItem.getClickUrl());

                    final AdDownloader.AppAndDownloaderStatus stat = downloader.checkAppAndDownloaderStatus(mContext);
                    SLog.v(TAG, "doClick\n" + downloader.toString() );

                    String appid = String.valueOf(adItem.getOid());
                    // The status picks the route: an installed app is started, AppNotReady goes
                    // through the SDK, a ready downloader gets the APK link, and
                    // AppNotReadyDownloaderNotReady gets the H5 page. Each route falls back to
                    // another if it fails.
                    if ( stat.equals(AdDownloader.AppAndDownloaderStatus.AppReady) ) {

                        startApp(downloader);

                    } else if ( stat.equals(AdDownloader.AppAndDownloaderStatus.AppNotReady) ) {

                        downloadAppViaSDK(downloader, appid);
                    } else if ( stat.equals(AdDownloader.AppAndDownloaderStatus.AppNotReadyDownloaderReady) ) {

                        downloadAppViaApk(downloader);
                    } else if ( stat.equals(AdDownloader.AppAndDownloaderStatus.AppNotReadyDownloaderNotReady) ) {

                        downloadAppViaH5(downloader);
                    }
                } else {
                    SLog.d(TAG, "doClick: " + url);
                    openLandingPage(url, false);
                }
            }
            isClickWait = false; // 点击完成可再点击
        }
    }

    /**
     * Chooses between the system browser and the in-app AdPage. Open type "1" or a BROWSER config
     * picks the browser, but for non-download links Utils.isIntercepted forces the in-app page.
     * Either way an AdQuality record is appended to the current item's stats.
     */
    private void openLandingPage(String url, boolean isDownload) {
        SLog.v("openLandingPage: " + url);
        AdItem adItem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
        int openLandingPageWay = mAppAdConfig.getOpenLandingPageWay();
        boolean useNormalBrowser;
        if ("1".equals(adItem.getOpenUrlType()) || openLandingPageWay == IAdConfig.BROWSER) {
            useNormalBrowser = true;
        } else {
            useNormalBrowser = false;
        }

        if(!isDownload){
            // 只拦截非下载类广告
            useNormalBrowser &= !Utils.isIntercepted(url);

            // Download clicks were already pinged in doClick, so only non-download links ping
            // here.
            AdPing.doClickPing(adItem.getReportClickItems(),true);
        }
        if(useNormalBrowser){
            AdQuality quality = new AdQuality();
            if(mAdListener!=null){
                // On the browser path the shown time is the listener's raw overall position.
                quality.setAdDidShownTime(mAdListener.reportPlayPosition());
            }
            mAdMediaItemStats[mCurrentAdItemIndex].addItem(quality);

            openSystemBrowser(url);
        } else{
            if (mBaseMraidAdView != null) {/** 通知富媒体广告进入落地页 */
                mBaseMraidAdView.onApplicationResignActive(BaseMraidAdView.ActiveType.LANDING_PAGE);
            }

            // Created on the first in-app click of a request and reused for later ones; the
            // safe-interface choice comes from the item clicked first.
            if (mAdPage == null) {
                boolean useSafeInterface = adItem.useSafeInterface();
                mAdPage = new AdPage(mContext, mAdPageListener, true, useSafeInterface, getVideoAdServieHandler());
            }

            String oid = String.valueOf(adItem.getOid());
            AdShareInfo shareInfo = adItem.getShareInfo();

            mAdPage.attachToCurrentActivity();

            AdQuality quality = new AdQuality();
            mAdPage.setQuality(quality);

            // 获取当前时间,用于设置adDidShownTime
            if(mAdListener!=null){
                // Shown time here is the position within the current item: with items of 15000 and
                // 10000 ms and position 18000 on item 1, it is 18000 - 15000 = 3000.
                quality.setAdDidShownTime(mAdListener.reportPlayPosition() - getPrevAdDuration(mCurrentAdItemIndex));
            }

            if (mAdRequest != null) {
                mAdPage.setRequestId(mAdRequest.getRequestId());
            }

            mAdPage.setOid(oid);
            mAdPage.setShareInfo(shareInfo);
            mAdPage.loadWebView(url);


            mAdMediaItemStats[mCurrentAdItemIndex].addItem(quality);
        }
        
        // Also clears the click lock, which matters for viewMore because it calls this without
        // going through doClick.
        isClickWait = false; // 点击完成可再点击
    }

    /**
     * Opens the URL in any activity that handles ACTION_VIEW; when none exists a short toast is
     * shown instead.
     */
    private void openSystemBrowser(String url) {
        if (url != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri intentUrl = Uri.parse(url);
                intent.setData(intentUrl);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.shortToast("您还没安装浏览器");
            }
        }
    }

    /**
     * Builds the non-TV overlay: the return button (not in NEWS, and only when configured), the
     * volume button, the top-right countdown and skip area, and the bottom-right detail and
     * fullscreen row. TV builds its countdown and sponsor tip later in addNormalAd, once the view
     * has a parent.
     */
    private void createUi() {
        if (!mIsTVApp) {
            if (!mIsNewsApp && mAppAdConfig.isShowReturn()) {
                createReturnUI();
            }

            if (mAppAdConfig.isShowVolume()) {
                createVolumeButton();
            }

            createRightTopUI();

            if (mAppAdConfig.isShowFullScrn() ||
                    mAppAdConfig.isShowAdDetailButton()) {
                createRightBottomLayout();
            }
        }
    }

    /**
     * Runs on the main thread from MESSAGE_SHOW_UI. It adds the content for the ad type and makes
     * the view visible unless mini view is on. Exceptions are reported by ping instead of crashing
     * the UI thread.
     */
    private void showAd() {
        try {
            if (mIsTVApp) {
                // On TV the overlay does not take focus.
                setFocusable(false);
            }

            if (mAdType == TYPE_LOADING || mAdType == TYPE_POSTROLL) {
                addNormalAd();
            } else if (mAdType == TYPE_PAUSE) {
                addPauseAd();
            } else if (mAdType == TYPE_IVB || mAdType == TYPE_CORNER_SIGN) {
                addIvbAd();
            }

            if (!mIsMiniView) {
                setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AdPing.doExceptionPing(e, "AdView showAd");
        }
    }

    private void addNormalAd() {
        // Adds itself full-size to the anchor. With no anchor it stays detached, and the TV
        // builders below then return early because they need a parent.
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        if (mAnchor != null) {
            mAnchor.addView(this, params);
        }

        if (mIsTVApp) {
            // The TV countdown is built only when non-sponsored time exists, and the sponsor tip
            // only when sponsored time exists.
            if (mAdTotalDuration > mAdWKDuration) {
                createCountdownUIForTV();
            }

            if (mAdWKDuration > 0) {
                createSponsorTip();
            }

            // TV selects index 0 here, after its views exist; non-TV already did so in
            // handleAdResponse.
            informCurrentAdIndex(0);
        }
        
        // The first countdown leaves sponsored time out: a total of 30000 ms with 5000 ms
        // sponsored gives round(25.0) = 25 s.
        int countdown = (int) Math.round((mAdTotalDuration - mAdWKDuration) / 1000.0);
        updateCountDownValue(countdown);

        // Starts the polling thread that drives every later countdown update.
        updateCountDown();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdType == TYPE_LOADING
                        || mAdType == TYPE_POSTROLL) {
                    doClick(); // 跳转至落地页
                }
            }
        });

        // Whole-view clicks are on only when isFullScreenClickableAd allows them for the current
        // item; informCurrentAdIndex checks again on each switch.
        setClickable(isFullScreenClickableAd());

        // The volume receiver is registered only together with the volume button, and destroy
        // unregisters it.
        if (!mIsTVApp && mAppAdConfig.isShowVolume()) {
            if (mVolumeReceiver == null) {
                mVolumeReceiver = new VolumeReceiver();
            }

            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
                intentFilter.addAction("android.intent.action.HEADSET_PLUG");
                mContext.registerReceiver(mVolumeReceiver, intentFilter);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * For LOADING, POSTROLL and MIDROLL every touch is consumed, and parents are asked not to
     * intercept from DOWN until UP or CANCEL, so the player behind cannot take over the gesture.
     * The super call still delivers clicks. Other types return the normal result.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean handled;
        if (mAdType == TYPE_LOADING
                || mAdType == TYPE_POSTROLL
                || mAdType == TYPE_MIDROLL) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                requestDisallowInterceptTouchEvent(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                requestDisallowInterceptTouchEvent(false);
            }
            super.onTouchEvent(event);
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }
        
        return handled;
    }

    
    /**
     * This method and the three after it only post messages; the work runs later on the main
     * thread.
     */
    private void initAdView() {
        mHandler.sendEmptyMessage(MESSAGE_INIT_ADVIEW);
    }

    private void showUI() {
        mHandler.sendEmptyMessage(MESSAGE_SHOW_UI);
        // The state becomes OPENED at once, before showAd has run, so a following loadNormalAd
        // treats the ad as open and reports it skipped.
        mViewState = ViewState.OPENED;
    }
    
    private void show() {
        mHandler.sendEmptyMessage(MESSAGE_SHOW);
    }

    private void hide() {
        mHandler.sendEmptyMessage(MESSAGE_HIDE);
    }

    /**
     * Reports empty-ad placeholders. With true it reports every one and clears the list; with
     * false it reports only those whose lcount is below the current item's, removing them. Each
     * report also adds oid "1" to the monitor. Example: current lcount 3 and placeholders with
     * lcount 1 and 4 report only the first.
     */
    private void doEmptyPing(boolean isCompleteSuccess) {
        if (mAdResponse == null || mEmptyAdList == null) {
            return;
        }
        
        if (mEmptyAdList.size() != 0) {  // 空广告上报
            if (isCompleteSuccess) {  // 上报全部空广告
                for (AdItem emptyAdItem : mEmptyAdList) {
                    AdPing.doEmptyPing(mAdResponse, emptyAdItem);
                    mAdMonitor.addOid("1");
                }
                mEmptyAdList.clear();
            } else {// 只上报当前广告之前的空广告
                if (mAdResponse.getAdItemArray().length > 0) {// 当前lcount
                    int lcount = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getLcount();

                    for (Iterator<AdItem> iterator = mEmptyAdList.iterator();
                            iterator.hasNext();) {
                        AdItem emptyAdItem = iterator.next();
                        if (emptyAdItem.getLcount() < lcount) {
                            AdPing.doEmptyPing(mAdResponse, emptyAdItem);
                            mAdMonitor.addOid("1");
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a response into a playable sequence. It keeps the first raw item, filters invalid
     * items, and for non-test users drops recently played ads (602), trims to the maximum count
     * (604) and stops users with pu 2 on ordinary videos (230). It then sets the TrueView state,
     * stores the filtered array, sums durations, builds stats, sets the ad volume, posts UI
     * creation and passes the video items to onReceiveAd.
     */
    @SuppressWarnings("ConstantConditions")
    private void handleAdResponse(AdResponse adResponse) {
        if (adResponse == null) {
            return;
        }

        mAdResponse = adResponse;
        
        AdItem[] adItemArray = mAdResponse.getAdItemArray();
        SLog.d(TAG, "original adItemArray length: " + adItemArray.length);
        
        if (adItemArray != null && adItemArray.length > 0) {
            mFirstAdItem = adItemArray[0];
        }
        
        // getValidAd also rebuilds mEmptyAdList and assigns lcounts, which doEmptyPing and the
        // click pings read later.
        adItemArray = getValidAd(adItemArray);
        boolean isStreaming = false;
        // Streaming is decided from the first valid item alone; the whole sequence is then
        // delivered as one video item.
        if (adItemArray.length > 0
                && adItemArray[0].getAdVideoItem() != null
                && adItemArray[0].getAdVideoItem().isStreaming()) {
             isStreaming = true;
        }
        SLog.d(TAG, "valid adItemArray length: " + adItemArray.length);

        //start to play ad
        isAdLoadSuc = true;
        // The load counts as successful before the filters run; stopAd later turns a loaded but
        // unplayed ad into 301.
        isPlayed = false;
        SLog.v("ad load suc");

        // Nothing valid gives 101, which for LOADING and POSTROLL keeps the view waiting in
        // fireFailedEvent.
        if (adItemArray.length == 0) {
            mErrorCode = new ErrorCode(
                    101, "no ad for this vid.");
            fireFailedEvent();
            return;
        }

        //test user ignore the follow
        if (!cIsTestUser) {
            // The three filters below are skipped for test users.
            adItemArray = removePlayedAd(adItemArray);
            SLog.d(TAG, "removePlayedAd adItemArray length: " + adItemArray.length);
            if (adItemArray.length == 0) {
                mErrorCode = new ErrorCode(602,
                        "No proper ad due to same ad interval control.");
                fireFailedEvent();
                return;
            }

            adItemArray = checkAdAmount(adItemArray);
            SLog.d(TAG, "checkAdAmount adItemArray length: " + adItemArray.length);  
            if (adItemArray.length == 0) {
                mErrorCode = new ErrorCode(604,
                        "MaxAdAmount is 0.");
                fireFailedEvent();
                return;
            }

            // Users with pu 2 get 230 unless the video is special and the config wants ads on
            // special videos.
            if (isHollyWoodVip() && (!isSpecialVideo() || !mAppAdConfig.shouldWarnerHaveAd()) && adItemArray.length > 0) {
                SLog.d(TAG, "User is vip with Ad.");
                mErrorCode = new ErrorCode(230, "User is vip with Ad.");
                fireFailedEvent();
                return;
            }
        }

        // TrueView is decided on the final array; the skip countdown starts at cTrueViewSkipPos
        // seconds and the monitor records the first item.
        mIsTrueViewAd = checkTrueView(adItemArray);
        if (mIsTrueViewAd && adItemArray.length > 0) {
            mTrueViewSecondsRemaining = cTrueViewSkipPos;
            mAdMonitor.trueView.isExist = true;
            mAdMonitor.trueView.oid = String.valueOf(adItemArray[0].getOid());
            mAdMonitor.trueView.adDuration = adItemArray[0].getDuration();
        }
        // From here mAdResponse holds the filtered array, so the indexes used by pings, clicks and
        // the countdown refer to it and not to the raw response.
        mAdResponse.setAdItemArray(adItemArray);

        mAdMediaItemStats = new AdMediaItemStat[adItemArray.length];
        int i = 0;
        // Adds to totals that initLoadingAdParams reset; sponsored items count in both. Example: a
        // 15000 ms normal item and a 5000 ms sponsored item give a total of 20000 and a sponsored
        // sum of 5000.
        for (int len = adItemArray.length; i < len; i++) {
            AdItem adItem = adItemArray[i];
            mAdTotalDuration += adItem.getDuration();
            if (AdParam.AD_TYPE_SPONSOR_VALUE.equals(adItem.getType())) {
                mAdWKDuration += adItem.getDuration();
            }
            mAdMediaItemStats[i] = new AdMediaItemStat(adItem.getVid(), adItem.getOid());
        }
        mAdMonitor.setAdMediaItemStats(mAdMediaItemStats);

        // The app's own detail time wins unless it is NOT_SET, and the detail button is on only
        // when both configs allow it.
        if( mAppAdConfig.getAdDetailShowTime() != IAdConfig.NOT_SET ) {
            cDetailShowTime = mAppAdConfig.getAdDetailShowTime();
        } else {
            cDetailShowTime = mAdConfig.getClickShowTime();
        }

        cIsShowDetailButton = 
                mAppAdConfig.isShowAdDetailButton()
                && mAdConfig.isOpenClick();
        
        // Ad volume is 60% of the video volume, rounded by adding 0.5 and truncating: video 10
        // gives 6, video 7 gives 4. A zero result leaves mLastUnmuteVolume unchanged.
        if (!mIsTVApp && mAppAdConfig.isShowVolume()) {
            mAudioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            mVideoVolume = getCurrentVolume();
            mCurrentVolume = (int) (mVideoVolume * VOLUME_SCALE + 0.5f);
            if (mCurrentVolume > 0) {
                mLastUnmuteVolume = mCurrentVolume;
            }
            setAdVolume(mCurrentVolume);
        }

        // Only posts UI creation, which runs after this method with the TrueView flag and
        // durations already set.
        initAdView();

        if (!mIsTVApp) {// 通知当前广告序号
            // Non-TV selects index 0 now, which sets clickability and may load a rich-media first
            // item; TV does this in addNormalAd.
            informCurrentAdIndex(0);
        }

        mAdMonitor.setStartFbt();
        
        AdVideoItem[] videoItemArray = null;
        // A streaming sequence becomes one item carrying the first item's URLs and the
        // non-sponsored total duration.
        if (isStreaming) {
            videoItemArray = new AdVideoItem[1];
            videoItemArray[0] = new AdVideoItem(true, adItemArray[0].getAdVideoItem().getUrlList(), mAdTotalDuration - mAdWKDuration);
        } else {
            videoItemArray = new AdVideoItem[adItemArray.length];
            for (i = 0; i < videoItemArray.length; i++) {
                videoItemArray[i] = adItemArray[i].getAdVideoItem();
                // With the countdown hidden, sponsored items are passed on with duration 0; the
                // totals above were already summed from the AdItem durations.
                if (AdParam.AD_TYPE_SPONSOR_VALUE.equals(adItemArray[i].getType())
                        && !AppAdConfig.getInstance().isShowCountDown()) {
                    videoItemArray[i].setDuration(0);
                }
            }
        }

        // The listener receives the response's type, not mAdType.
        if (mAdListener != null) {
            mAdListener.onReceiveAd(videoItemArray, adResponse.getType());
        }
    }

    /**
     * 检查是否trueview广告：非TV的前贴片，视频时长不超过阈值，且只有一条非冠名的trueview广告
     */
    private boolean checkTrueView(AdItem[] adItemArray) {
        // Every condition must hold: config allows it, the type is LOADING, the app is not TV, the
        // video duration is at most cTrueViewThreshold, and there is exactly one non-null item
        // that is TrueView and whose type is not WK, case ignored. Two items fail even if both are
        // TrueView.
        boolean ret = false;
        
        if (cIsTrueViewAllowed) {
            if (mAdType == TYPE_LOADING) {
                if (!mIsTVApp) {
                    int videoDuration = mAdResponse.getVideoDuration();
                    if (videoDuration <= cTrueViewThreshold) {
                        if (adItemArray.length == 1
                                && adItemArray[0] != null
                                && adItemArray[0].isTrueView()
                                && !adItemArray[0].getType().equalsIgnoreCase("WK")) {
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /** 当前广告是否全屏可点击 */
    private boolean isFullScreenClickableAd() {
        // Since && binds tighter than ||, the forced-clickable config alone is enough; otherwise
        // support, the full-screen config and the item's own flag must all be true.
        boolean ret = false;

        if (mAdResponse != null && mAdResponse.getAdItemArray() != null) {
            if (mAdResponse.getAdItemArray()[mCurrentAdItemIndex] != null) {
                // 配置强制全屏可点击，或支持全屏点击、全屏模式且广告本身允许全屏点击
                ret = mAppAdConfig.useFullSrcnClickable()
                        || mAppAdConfig.isSupportFullscreenClick()
                        && cIsFullScreen
                        && mAdResponse.getAdItemArray()[mCurrentAdItemIndex].isFullScreenClickable();
            }
        }

        return ret;
    }

    /** 判断是否当前为下载类型广告 */
    private boolean isDownloadAd() {
        // Any exception, such as an index past the array, counts as not a download.
        try {
            if (mAdResponse != null && mAdResponse.getAdItemArray() != null) {
                return mAdResponse.getAdItemArray()[mCurrentAdItemIndex].isDownload();
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Numbers items with two lcount counters, one for sponsored items and one for the rest, both
     * starting at 1, then keeps items that have a video item, moving sponsored ones behind the
     * others. Items with no video and oid 1 become placeholders; others are dropped. Example: [A,
     * sponsored B, C with no video and oid 1, D] gives lcounts 1,1,2,3, result [A, D, B] and
     * placeholder C.
     */
    private AdItem[] getValidAd(AdItem[] adItemArray) {
        ArrayList<AdItem> adList = new ArrayList<AdItem>();
        ArrayList<AdItem> wkAdList = new ArrayList<AdItem>();

        mEmptyAdList = new ArrayList<AdItem>();
        int lcountNormal = 1;
        int lcountWK = 1;
        for (AdItem adItem : adItemArray) {
            int lcount;
            if (AdParam.AD_TYPE_SPONSOR_VALUE.equals(adItem.getType())) {
                lcount = lcountWK ++;
            } else {
                lcount = lcountNormal;
                lcountNormal ++;
            }
            adItem.setLcount(lcount);

            if (adItem.getAdVideoItem() != null) {
                if (AdParam.AD_TYPE_SPONSOR_VALUE.equals(adItem.getType())) {
                    wkAdList.add(adItem);
                } else {
                    adList.add(adItem);
                }
            } else if (adItem.getOid() == 1L) {
                mEmptyAdList.add(adItem);
            }
        }

        if (!wkAdList.isEmpty()) {
            adList.addAll(wkAdList);
        }

        return adList.toArray(new AdItem[adList.size()]);
    }

    /**
     * 去除在同广告间隔内播放过的广告
     */
    private AdItem[] removePlayedAd(AdItem[] adItemArray) {
        // When an interval in seconds is set, drops items whose oid was played within it according
        // to AppConfigController; NOT_SET keeps all of them.
        int interval = mAppAdConfig.getMaxSameAdInterval();
        SLog.d(TAG, "MaxSameAdInterval: " + interval);
        if(interval != IAdConfig.NOT_SET){
            List<AdItem> items = new ArrayList<AdItem>();
            for ( AdItem it : adItemArray ) {
                if (!isPlayedAd(it.getOid(), interval)) {
                    items.add(it);
                }
            }
            adItemArray = items.toArray(new AdItem[items.size()]);
        }
        return adItemArray;
    }

    /**
     * 限制贴片广告数
     */
    private AdItem[] checkAdAmount(AdItem[] adItemArray) {
        // Keeps the first maxAmount items when there are more; NOT_SET or a negative maximum keeps
        // all. Example: maximum 2 with 3 items keeps the first two, and maximum 0 leaves an empty
        // array, which handleAdResponse reports as 604.
        int maxAmount = mAppAdConfig.getMaxAdAmount();
        int adAmount = adItemArray.length;
        SLog.d(TAG, "MaxAdAmount: " + maxAmount);
        if(maxAmount != IAdConfig.NOT_SET && adAmount > maxAmount && maxAmount >= 0){
            AdItem[] newAdItemArray = new AdItem[maxAmount];
            System.arraycopy(adItemArray, 0, newAdItemArray, 0, maxAmount);
            adItemArray = newAdItemArray;
        }
        return adItemArray;
    }

    /**
     * True when the last play time lies in the past and within interval seconds: interval 600 and
     * a play 120000 ms ago give 120000 <= 600000. A difference of zero or less counts as not
     * played.
     */
    private boolean isPlayedAd(long id, int interval) {
        long lastPlayedTime = mAppConfigController.getAdPlayedTime(id);
        long curTime = System.currentTimeMillis();
        long diff = curTime - lastPlayedTime;

        return diff > 0 && diff <= interval * 1000;
    }

    /**
     * 设置成mini view后隐藏广告
     * @param isMiniView
     */
    public void setMiniView(boolean isMiniView) {
        // Only changes visibility through messages, but loadAd also refuses new requests while
        // mini view is on.
        if (isMiniView) {
            mIsMiniView = true;
            hide();
        } else {
            mIsMiniView = false;
            show();
        }
    }

    /**
     * 把广告view附着到播放器容器中
     *
     * @param vg
     */
    public void attachTo(ViewGroup vg) {
        SLog.d(TAG, "attachTo");
        // 已经attach过就不重复attach了
        if (mAnchor != null && getParent() == mAnchor) {
            return;
        }

        mAnchor = vg;
        // the window's root holds the activity only on old systems; else the context given at creation stays
        Context rootContext = vg.getRootView().getContext();
        mContext = rootContext instanceof Activity ? rootContext : mContext;

        SLog.d(TAG, "attachTo: " + mContext);

        // Posting MESSAGE_SHOW_UI makes showAd add this view to the new anchor.
        showUI();
    }

    /**
     * 获取当前广告已播放的时长，单位为毫秒
     */
    public int getAdPlayedDuration() {
        // Overall position of the sequence as last polled, not the position within one item.
        return mAdPlayedDuration;
    }

    public int getVideoDuration() {
        return mAdResponse != null ? mAdResponse.getVideoDuration() : 0;
    }

    /**
     * Special means any adFlag value that maps to a type other than NORMAL.
     */
    public boolean isSpecialVideo() {
        return getVideoType() != VideoType.NORMAL;
    }

    public boolean isWarnerVideo() {
        return getVideoType() == VideoType.WARNER;
    }

    public boolean isHBOVideo() {
        return getVideoType() == VideoType.HBO;
    }

    /**
     * A numeric adFlag of 1 or 2 maps to one of the two special types; a missing, non-numeric or
     * other value means NORMAL.
     */
    public VideoType getVideoType() {
        VideoType videoType = VideoType.NORMAL;

        if (mAdResponse != null) {
            String adFlag = mAdResponse.getAdFlag();
            if (Utils.isNumeric(adFlag)) {
                int flag = Integer.parseInt(adFlag);

                switch (flag) {
                    case 1:
                        videoType = VideoType.WARNER;
                        break;
                    case 2:
                        videoType = VideoType.HBO;
                        break;
                    default:
                        break;
                }
            }
        }

        return videoType;
    }

    public enum VideoType {
        NORMAL, WARNER, HBO
    }

    /**
     * Vip only when the response's isVip is exactly "1".
     */
    private boolean isVip() {
        if (mAdResponse != null) {
            String isVip = mAdResponse.getIsVip();
            if ("1".equals(isVip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taken from the request's pu value of 2, independent of the response.
     */
    private boolean isHollyWoodVip() {
        return mAdRequest != null && mAdRequest.getPu() == 2;
    }

    /**
     * Needs the SPORT app and an isVip value of "10".
     */
    private boolean isQQSportsVip() {
        return AdSetting.getApp().equals(AdSetting.APP.SPORT) && mAdResponse != null
                && "10".equals(mAdResponse.getIsVip());
    }

    /**
     * 关闭广告浮层
     */
    public void close() {
        // Removes the overlay once. Pause, IVB and corner-sign ads are also destroyed, while
        // LOADING and POSTROLL ads stay alive for the host's inform* calls.
        SLog.d(TAG, "close");

        if (mViewState != ViewState.CLOSED) {
            SLog.d(TAG, "closed");
            
            remove();
            if (mAdType == TYPE_PAUSE
                    || mAdType == TYPE_IVB
                    || mAdType == TYPE_CORNER_SIGN) {
                destroy();
            }

            mViewState = ViewState.CLOSED;
        }
    }

    public void informWXLaunched() {
    }

    private void remove() {
        // The state changes at once; the view is detached later on the main thread through
        // MESSAGE_REMOVE.
        mViewState = ViewState.REMOVED;
        mHandler.sendEmptyMessage(MESSAGE_REMOVE);
    }

    /**
     * The outer frame intercepts every touch, so the button inside never receives one and the
     * larger 24x36 dp frame is the tap target that calls onReturnClicked.
     */
    private void createReturnUI() {
        FrameLayout flOuter = new FrameLayout(mContext) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };

        String filename = "images/ad_return.png";
        Button button = createButton(filename);
        LayoutParams lp = new FrameLayout.LayoutParams(
                (int)(16 * Utils.sDensity),
                (int)(24 * Utils.sDensity));
        lp.gravity = Gravity.CENTER;
        flOuter.addView(button, lp);
        
        lp = new FrameLayout.LayoutParams((int)(24 * Utils.sDensity), (int)(36 * Utils.sDensity));
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.topMargin = Math.round(4 * Utils.sDensity);
        lp.leftMargin = Math.round(12 * Utils.sDensity);
        
        flOuter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdListener != null) {
                    mAdListener.onReturnClicked();
                }
            }
        });

        this.addView(flOuter, lp);
    }

    private void createCountdownUIForTV() {
        // Needs a parent because the sizes come from the parent's height in
        // updateCountdownUIForTV.
        if (getParent() == null || !(getParent() instanceof View)) {
            return ;
        }

        // rlTopRight为最外层容器
        rlTopRight = new RelativeLayout(mContext);

        int vMargin = (int) (4 * Utils.sDensity);
        int hMargin = (int) (6 * Utils.sDensity);
        if (mAppAdConfig.isShowCountDown()) {
            timeTextView = new TextView(mContext);
            // Timer id 1 is the anchor for the toast's LEFT_OF and ALIGN_BOTTOM rules.
            timeTextView.setTextColor(0xfffe7000);
            timeTextView.setText("  ");
            timeTextView.setId(1);
            timeTextView.setBackgroundColor(0xcc000000);
            timeTextView.setGravity(Gravity.CENTER);
            rlTopRight.addView(timeTextView);
        }
        LinearLayout llToast = null;
        // The toast shows for special videos whose config wants ads, and only to vip users.
        if (isSpecialVideo() && mAppAdConfig.shouldWarnerHaveAd() && isVip()) {
            llToast = new LinearLayout(mContext);
            llToast.setPadding(hMargin, vMargin, hMargin, vMargin);
            llToast.setId(0);
            llToast.setGravity(Gravity.CENTER);
            llToast.setOrientation(LinearLayout.HORIZONTAL);
            llToast.setBackgroundColor(0x88000000);

            // isFocused returns true so the single-line MARQUEE text keeps scrolling without real
            // focus.
            toastTextView = new TextView(mContext) {
                @Override
                public boolean isFocused() {
                    return true;
                }
            };
            toastTextView.setTextColor(Color.WHITE);
            AdConfig config = AdConfig.getInstance();
            String toast = config.getAdToast();
            toastTextView.setText(toast);
            toastTextView.setSingleLine();
            toastTextView.setGravity(Gravity.CENTER);
            toastTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            llToast.addView(toastTextView);
        } 
        if (llToast != null) {
            RelativeLayout.LayoutParams lpToast = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 倒计时存在就和它同行
            if (rlTopRight.getChildCount() > 0) {
                lpToast.addRule(RelativeLayout.LEFT_OF, 1);
                lpToast.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
            } else {
                lpToast.bottomMargin = vMargin;
                lpToast.topMargin = vMargin;
            }
            lpToast.rightMargin = Math.round(5 * Utils.sDensity);

            rlTopRight.addView(llToast, lpToast);
        }

        rlTopRight.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// 用于屏蔽在本身view上的点击跳转
            }
        });

        // The container is added only when it has at least one child.
        if (rlTopRight.getChildCount() > 0) {
            // 创建最终的外层容器
            LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            addView(rlTopRight, lp);
        }

        updateCountdownUIForTV();
    }

    /**
     * Sizes text and margins from the parent's height through Utils.getValueRelativeTo1080P, so
     * they follow resizes via handleSizeChangedForTV; before a parent exists nothing changes.
     */
    private void updateCountdownUIForTV() {
        if (getParent() == null) {
            return ;
        }

        int height = ((View) getParent()).getHeight();
        final float textSize = Utils.getValueRelativeTo1080P(height, 36);
        if (timeTextView != null) {
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ViewGroup.LayoutParams lpTimeText = timeTextView.getLayoutParams();
            if (lpTimeText != null && lpTimeText instanceof RelativeLayout.LayoutParams) {
                lpTimeText.width = Utils.getValueRelativeTo1080P(
                        height, 305);
                lpTimeText.height = Utils.getValueRelativeTo1080P(
                        height, 80);
                ((RelativeLayout.LayoutParams) lpTimeText).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        if (toastTextView != null) {
            toastTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ViewGroup.LayoutParams lpToastText = toastTextView.getLayoutParams();
            if (lpToastText != null && lpToastText instanceof LinearLayout.LayoutParams) {
                lpToastText.height = Utils.getValueRelativeTo1080P(
                        height, 80);
            }
        }
        
        if (rlTopRight != null) {
            if (rlTopRight.getLayoutParams() != null
                    && rlTopRight.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) rlTopRight.getLayoutParams();

                int topMargin = Utils.getValueRelativeTo1080P(
                        height, 50);
                int rightMargin = Utils.getValueRelativeTo1080P(
                        height, 100);
                lp.topMargin = Math.round(topMargin);
                lp.rightMargin = Math.round(rightMargin);
                lp.leftMargin = Math.round(rightMargin);
            }
        }
    }

    /**
     * 创建广告倒计时、好莱坞提示、会员跳过
     */
    private void createRightTopUI() {
        // rlTopRight为最外层容器，里面是倒计时/跳过容器和可选的好莱坞提示容器
        rlTopRight = new RelativeLayout(mContext);

        // Sizes are dp values multiplied by Utils.sDensity: H_MARGIN 8 at density 2 gives 16 px of
        // padding.
        int H_MARGIN = 8;
        int V_MARGIN = 0;
        int ROUND = 5;
        // 包含倒计时和会员跳过的容器
        LinearLayout ll = new LinearLayout(mContext);
        // Id 1 lets the toast sit LEFT_OF this container and align with its bottom.
        ll.setId(1);
        int hMargin = (int) (H_MARGIN * Utils.sDensity);
        int vMargin = (int) (V_MARGIN * Utils.sDensity);
        ll.setPadding(hMargin, vMargin, hMargin, vMargin);
        ll.setGravity(Gravity.RIGHT);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        float rv = ROUND;
        // Eight radii, an x and y pair per corner, all 5 px.
        float[] roundedCorner = new float[] {rv, rv, rv, rv, rv, rv, rv, rv};
        RoundRectShape rs = new RoundRectShape(roundedCorner, null, null);
        ShapeDrawable sd = new ShapeDrawable(rs);
        sd.getPaint().setColor(0x88000000);
        sd.getPaint().setStyle(Paint.Style.FILL);
        ll.setBackgroundDrawable(sd);
        // 倒计时
        int T_MARGIN = 4;
        int margin = (int) (T_MARGIN * Utils.sDensity);
        if (mAppAdConfig.isShowCountDown()) {
            timeTextView = new TextView(mContext);
            timeTextView.setTextColor(0xfffbcf3f);
            timeTextView.setText("  ");
            timeTextView.setGravity(Gravity.CENTER);
            timeTextView.setPadding(0, margin, 0, margin);
            ll.addView(timeTextView);
        }
        // 好莱坞提示
        LinearLayout llToast = null;
        // Same toast condition as on TV; the local toastTextView hides the field, so the field
        // stays null outside TV.
        if (isSpecialVideo() && mAppAdConfig.shouldWarnerHaveAd() && isVip()) {
            llToast = new LinearLayout(mContext);
            llToast.setId(0);
            llToast.setPadding(hMargin, vMargin, hMargin, vMargin);
            llToast.setGravity(Gravity.RIGHT);
            llToast.setOrientation(LinearLayout.HORIZONTAL);
            RoundRectShape rs1 = new RoundRectShape(roundedCorner, null, null);
            ShapeDrawable sd1 = new ShapeDrawable(rs1);
            sd1.getPaint().setColor(0x88000000);
            sd1.getPaint().setStyle(Paint.Style.FILL);
            llToast.setBackgroundDrawable(sd1);

            TextView toastTextView = new TextView(mContext) {
                @Override
                public boolean isFocused() {
                    return true;
                }
            };
            toastTextView.setTextColor(Color.WHITE);
            AdConfig config = AdConfig.getInstance();
            String toast = config.getAdToast();
            toastTextView.setText(toast);
            toastTextView.setSingleLine();
            toastTextView.setGravity(Gravity.CENTER);
            toastTextView.setPadding(0, margin, 0, margin);
            toastTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            llToast.addView(toastTextView);
        }
        
        // The skip area is built only when configured and only if createSkipUI's duration check
        // passes.
        if (mAppAdConfig.isShowSkip()) {
            createSkipUI(ll, margin);
        }

        int layMargin = 4;
        // An empty container is not added, and the toast then aligns to the right edge instead.
        if (ll.getChildCount() > 0) {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp1.topMargin = Math.round(layMargin * Utils.sDensity);
            lp1.rightMargin = Math.round(layMargin * Utils.sDensity);
            rlTopRight.addView(ll, lp1);
        }

        if (llToast != null) {
            RelativeLayout.LayoutParams lpToast = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 倒计时/跳过容器存在就和它同行，否则靠右
            if (ll.getChildCount() > 0) {
                lpToast.addRule(RelativeLayout.LEFT_OF, 1);
                lpToast.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
            } else {
                lpToast.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            lpToast.topMargin = Math.round(layMargin * Utils.sDensity);
            lpToast.rightMargin = Math.round(layMargin * Utils.sDensity);

            rlTopRight.addView(llToast, lpToast);
        }
        
        rlTopRight.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// 用于屏蔽在本身view上的点击跳转
            }
        });
        
        // 最终添加到广告view上
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.topMargin = Math.round(layMargin * Utils.sDensity);
        lp.rightMargin = Math.round(layMargin * Utils.sDensity);
        // 36 dp is the return button frame's 12 dp left margin plus its 24 dp width.
        lp.leftMargin = Math.round(36 * Utils.sDensity);
        addView(rlTopRight, lp);
    }

    private void createSkipUI(LinearLayout ll, int marginVertical) {
        // 会员跳过
        int skipAdThreshold;
        // The threshold is compared with the response's video duration. NEWS uses
        // AdConfig.getDuration; other apps use the app config and fall back to that value. Videos
        // at or above the threshold get no skip area, and without a response none is built either.
        if (mIsNewsApp) {
            skipAdThreshold = mAdConfig.getDuration();
        } else {
            skipAdThreshold = mAppAdConfig.getSkipAdThreshold();
            if (skipAdThreshold == IAdConfig.NOT_SET) {
                skipAdThreshold = mAdConfig.getDuration();
            }
        }

        if (mAdResponse == null || mAdResponse.getVideoDuration() >= skipAdThreshold) {
            return;
        }
        SLog.d(TAG, "video duration: " + mAdResponse.getVideoDuration() + ", skip: " + skipAdThreshold);
        
        // 华纳视频且要求播放广告时不显示会员跳过
        if (!(isWarnerVideo() && mAppAdConfig.shouldWarnerHaveAd())) {
            mViewSkip = new LinearLayout(mContext);
            mViewSkip.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            mViewSkip.setOrientation(LinearLayout.HORIZONTAL);

            mTxtRTDiv = new TextView(mContext);
            mTxtRTDiv.setTextColor(0xff484848);
            mTxtRTDiv.setText(COUNTDOWN_MIDDLE);
            mTxtRTDiv.setGravity(Gravity.CENTER);
            mTxtRTDiv.setPadding(marginVertical, marginVertical, 0, marginVertical);

            mTxtSkipAd = new TextView(mContext);
            mTxtSkipAd.setTextColor(Color.WHITE);
            mTxtSkipAd.setGravity(Gravity.CENTER);
            mTxtSkipAd.setPadding(marginVertical, marginVertical, 0, marginVertical);


            // TrueView clicks count only after the skip countdown reaches zero: they mark the
            // monitor as user-closed with the played duration and force-skip. Other ads ask the
            // listener to skip.
            mViewSkip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsTrueViewAd) {
                        if (mTrueViewSecondsRemaining <= 0) {
                            mAdMonitor.trueView.isUserClose = true;
                            mAdMonitor.trueView.playDuration = mAdPlayedDuration;
                            if (mAdListener != null) {
                                mAdListener.onForceSkipAd();
                            }
                        }
                    } else {
                        skipAd();
                    }
                }
            });

            // The divider is added only together with the countdown, so the skip text never starts
            // with a stray bar.
            if (mAppAdConfig.isShowCountDown()) {
                mViewSkip.addView(mTxtRTDiv);
            }
            mViewSkip.addView(mTxtSkipAd);

            // TrueView adds a hidden close icon and a text with cTrueViewSkipPos seconds;
            // updateCountDownValue later reveals the icon and switches the text.
            if (mIsTrueViewAd) {
                Bitmap bitmapClose = Utils.bitmapFromAssets("images/ad_trueview_skip.png");
                mImgSkipClose = new ImageView(mContext);
                mImgSkipClose.setImageBitmap(bitmapClose);
                mImgSkipClose.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = (int) (4 * Utils.sDensity);

                mViewSkip.addView(mImgSkipClose, lp);
                mImgSkipClose.setVisibility(View.GONE);
                String skipText = String.format(TRUEVIEW_COUNTDOWN_SKIP_FORMAT, cTrueViewSkipPos);
                mTxtSkipAd.setText(skipText);
            } else {
                mTxtSkipAd.setText(COUNTDOWN_SKIP);
            }

            ll.addView(mViewSkip);

            // In NEWS with skip turned off, a non-TrueView skip area is built but hidden.
            if (mIsNewsApp && !cIsOpenSkip && !mIsTrueViewAd) {
                mViewSkip.setVisibility(View.GONE);
            }
        }
    }

    private void createSponsorTip() {
        // A TV-only tip at the bottom left, hidden until MESSAGE_HIDE_COUNTDOWN fades it in when
        // the first sponsored item plays; it needs a parent for its sizes.
        if (getParent() == null || !(getParent() instanceof View)) {
            return ;
        }

        sponsorTip = new TextView(mContext);
        sponsorTip.setTextColor(Color.WHITE);
        sponsorTip.setText("冠名广告");
        sponsorTip.setGravity(Gravity.CENTER);
        sponsorTip.setShadowLayer(10.0f, 1.0f, 1.0f, 0x5AFFFFFF);
        sponsorTip.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;

        addView(sponsorTip, lp);

        updateSponsorTip();
    }

    private void updateSponsorTip() {
        // Text size and margins follow the parent's height, like the TV countdown.
        if (sponsorTip == null || getParent() == null) {
            return ;
        }

        int height = ((View) getParent()).getHeight();
        final float textSize = Utils.getValueRelativeTo1080P(height, 26);
        sponsorTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        if (sponsorTip.getLayoutParams() != null
                && sponsorTip.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sponsorTip.getLayoutParams();

            int marginBottom = Utils.getValueRelativeTo1080P(height, 50);
            int marginLeft = Utils.getValueRelativeTo1080P(height, 100);
            lp.bottomMargin = marginBottom;
            lp.leftMargin = marginLeft;
        }
    }

    /**
     * 创建左下角的声音按钮
     */
    private void createVolumeButton() {
        // The StateListDrawable shows the mute image when selected. The first matching state wins,
        // so the selected state comes before the empty default, and the icon starts selected when
        // the ad volume is already zero.
        imgVolume = new ImageView(mContext);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, Utils
                .drawableFromAssets("images/ad_sound_mute.png", Utils.sDensity / 2));
        drawable.addState(new int[]{}, Utils
                .drawableFromAssets("images/ad_sound.png", Utils.sDensity / 2));
        imgVolume.setImageDrawable(drawable);
        // 根据当前音量来判断是否静音
        imgVolume
                .setSelected(mAudioManager != null && mCurrentVolume <= 0);

        FrameLayout fl = new FrameLayout(mContext);
        float rv = 3;
        float[] roundedCorner = new float[] {rv, rv, rv, rv, rv, rv, rv, rv};
        RoundRectShape rs = new RoundRectShape(roundedCorner, null, null);
        ShapeDrawable sd = new ShapeDrawable(rs);
        sd.getPaint().setColor(0x88000000);
        sd.getPaint().setStyle(Paint.Style.FILL);
        fl.setBackgroundDrawable(sd);

        LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        fl.addView(imgVolume, lp);
        fl.setPadding(4, 4, 4, 4);

        // The image is not clickable so taps reach the frame's listener.
        imgVolume.setClickable(false);

        int size = (int) (35 * Utils.sDensity);
        lp = new FrameLayout.LayoutParams(size, size);
        lp.bottomMargin = Math.round(4 * Utils.sDensity);
        lp.leftMargin = Math.round(10 * Utils.sDensity);
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        addView(fl, lp);

        // Toggles the icon and sets the stream to 0 or back to mLastUnmuteVolume; mCurrentVolume
        // itself changes only in VolumeReceiver, not here.
        fl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SLog.v("onClick : " + mCurrentVolume);
                imgVolume.setSelected(!imgVolume.isSelected());
                if (mCurrentVolume > 0) {
                    setAdVolume(0);
                } else {
                    setAdVolume(mLastUnmuteVolume);
                }
            }
        });
    }

    /**
     * 创建全屏和详情按钮
     */
    private void createRightBottomLayout() {
        // Builds the bottom-right row. The detail button starts INVISIBLE and appears through
        // MESSAGE_SHOW_DETAIL. The fullscreen button asks for fullscreen in portrait and, in NEWS,
        // for return in landscape. The row's frame swallows touches so they do not trigger the ad
        // click.
        String filename = "images/ad_detail.png";
        detailButton = createButton(filename);
        detailButton.setTextColor(0xfffbcf3f);
        detailButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // This runs from MESSAGE_INIT_ADVIEW while the index is 0, so the label first reflects
        // item 0; MESSAGE_SHOW_DETAIL updates it later.
        if (isDownloadAd()) {
            AdItem adItem =  mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
            DownloadItem downloadItem = adItem.getDownloadItem();

            mAdConfig.isUseDownloaderSDK();
            AdDownloader.setUseDownloaderSDK(false);

            AdDownloader downloader = new AdDownloader(downloadItem);
            downloader.init(mContext);
            downloader.setVia(mAdType, adItem.getClickUrl());

            final AdDownloader.AppAndDownloaderStatus stat = downloader.checkAppAndDownloaderStatus(mContext);
            SLog.v(TAG, "createRightBottomLayout\n" + downloader.toString() );

            if ( stat.equals(AdDownloader.AppAndDownloaderStatus.AppReady) )
            {
                detailButton.setText(START_APP_TEXT);
            } else {
                detailButton.setText(DOWNLOAD_APP_TEXT);
            }

        } else {
            detailButton.setText(getClickTextDesc());
        }

        detailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick();
            }
        });

        detailButton.setVisibility(View.INVISIBLE);
        fullScreenLayout = new FrameLayout(mContext);
        fullScreenLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int orientation = getScreenOrientation();
                
                if (mAdListener != null) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mAdListener.onFullScreenClicked();
                    } else if (mIsNewsApp) {
                        mAdListener.onReturnClicked();
                    }
                }
            }
        });

        // Outside portrait the fullscreen button is hidden except in NEWS, matching refreshLayout.
        int orientation = getScreenOrientation();
        if (orientation != Configuration.ORIENTATION_PORTRAIT && !mIsNewsApp) {
            fullScreenLayout.setVisibility(View.GONE);
        }
        float rv = 3;
        float[] roundedCorner = new float[] {rv, rv, rv, rv, rv, rv, rv, rv};
        RoundRectShape rs = new RoundRectShape(roundedCorner, null, null);
        ShapeDrawable sd = new ShapeDrawable(rs);
        sd.getPaint().setColor(0x88000000);
        sd.getPaint().setStyle(Paint.Style.FILL);
        fullScreenLayout.setBackgroundDrawable(sd);
        
        fullScreenView = new ImageView(mContext);
        fullScreenView.setImageDrawable(getFullScreenDrawable());

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        fullScreenLayout.addView(fullScreenView, flp);
        
        LinearLayout ll = new LinearLayout(mContext);
        ll.setGravity(Gravity.RIGHT);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons are always built but added to the row only when their config flags are on.
        if (mAppAdConfig.isShowDetail()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            ll.addView(detailButton, lp);
        }
        if (mAppAdConfig.isShowFullScrn()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int) (5 * Utils.sDensity);
            ll.addView(fullScreenLayout, lp);
        }

        FrameLayout fl = new FrameLayout(mContext);
        // The row has a fixed height of 35 dp.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (35 * Utils.sDensity));
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int frameMargin = 4;
        lp.bottomMargin = Math.round(frameMargin * Utils.sDensity);
        lp.rightMargin = Math.round(frameMargin * Utils.sDensity);
        fl.addView(ll);
        
        fl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// 用于屏蔽在本身view上的点击跳转
            }
        });

        addView(fl, lp);
    }

    /**
     * NEWS switches between expand and contract images by orientation; other apps always use the
     * fullscreen image.
     */
    private Drawable getFullScreenDrawable() {
        int orientation = getScreenOrientation();
        String filename = "images/ad_fullscreen.png";
        if (mIsNewsApp) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                filename = "images/ad_expand_news.png";
            } else {
                filename = "images/ad_contract_news.png";
            }
        }

        return Utils.drawableFromAssets(filename, Utils.sDensity / 2);
    }

    // 创建以assets图片为背景的按钮
    private Button createButton(String filename) {
        Button btn = new Button(mContext);
        btn.setBackgroundColor(Color.TRANSPARENT);// 透明背景
        btn.setBackgroundDrawable(Utils.drawableFromAssets(filename, Utils.sDensity / 2));
        return btn;
    }

    private void skipAd() {
        if (mAdListener != null) {
            mAdListener.onSkipAdClicked();
        }
    }

    // 根据屏幕方向刷新布局
    private void refreshLayout(int orientation) {
        // Pause ads close when the screen leaves landscape unless a landing page is open. Other
        // types refresh the fullscreen icon and its visibility, and stretch this view's height to
        // the parent's when they differ, then request a new layout.
        if (mAdType == TYPE_PAUSE) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE
                    && !hasLandingView()) {
                close();
            }
        } else {
            if (fullScreenLayout != null) {
                if (mIsNewsApp && fullScreenView != null) {
                    fullScreenView.setImageDrawable(getFullScreenDrawable());
                }

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    fullScreenLayout.setVisibility(View.VISIBLE);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !mIsNewsApp) {
                    fullScreenLayout.setVisibility(View.GONE);
                }
            }
            
            if (getParent() != null) {
                int parentHeight = ((ViewGroup) getParent()).getHeight();
                int selfHeight = getHeight();
                SLog.d(TAG, "parent height: " + parentHeight + ", self height: " + selfHeight);
                if (parentHeight != selfHeight) {
                    LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    if (lp != null) {
                        lp.height = parentHeight;
                        requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread from MESSAGE_REMOVE. It clears the children and leaves the parent;
     * the blur background is detached too, and the capture is recycled only when that background
     * was attached.
     */
    private void removeAdView() {
        // 移除自身
        if (getParent() != null) {
            removeAllViews();
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mBlurPauseBackground != null) {
            if (mBlurPauseBackground.getParent() != null) {
                mBlurPauseBackground.removeAllViews();
                ((ViewGroup) mBlurPauseBackground.getParent()).removeView(mBlurPauseBackground);
                if (mPlayerCapture != null && !mPlayerCapture.isRecycled()) {
                    mPlayerCapture.recycle();
                    mPlayerCapture = null;
                }
            }
        }
    }

    /**
     * Sum of the durations of the items before index, capped at the array length. Example:
     * durations 15000, 10000 and 5000 with index 2 give 25000, and index 0 gives 0; the countdown
     * thread passes index + 1 to get the end of the current item.
     */
    private int getPrevAdDuration(int index) {
        int prevAdDuration = 0;

        if (mAdResponse != null) {
            AdItem[] arr = mAdResponse.getAdItemArray();
            for (int i = 0; i < index && i < arr.length; i++) {
                AdItem item = arr[i];
                prevAdDuration += item.getDuration();
            }
        }

        return prevAdDuration;
    }

    /**
     * Rejects zero, negative and unchanged positions and records each accepted one, so a given
     * position is processed once.
     */
    private boolean isValidPosition(int position) {
        boolean ret = true;
        if (position <= 0 || position == mLastPlayPosition) {
            ret = false;
        } else {
            mLastPlayPosition = position;
        }
        return ret;
    }

    /**
     * 开始倒计时线程
     */
    private void updateCountDown() {
        // Starts a new thread on the shared runnable when none exists, the last one has ended, or
        // the runnable is stopped.
        if (mCountDownThread == null || !mCountDownThread.isAlive() || !mCountDownRunnable.isRunning()) {
            try {
                mCountDownThread = new Thread(mCountDownRunnable);
                mCountDownThread.start();
            } catch (Throwable e) {
                SLog.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Runs on the main thread. TV and non-TrueView ads show the styled countdown text. TrueView
     * shows the bare two-digit countdown and switches the skip text: the remaining-seconds text
     * while time is left, and at zero or below the close icon plus the closable text.
     */
    private void updateCountDownValue(int countdown) {
        if (timeTextView != null) {
            if (mIsTVApp) {
                timeTextView.setText(createCountdownText(countdown));
            } else {
                SLog.d("updateCountDownValue: " + countdown + "-" + mTrueViewSecondsRemaining + "-" + mIsTrueViewAd);
                // mViewSkip is null when createSkipUI returned early, and TrueView then falls back
                // to the normal text.
                if (mIsTrueViewAd && mViewSkip != null) {
                    timeTextView.setText(String.format("%02d", countdown));
                    if (mTrueViewSecondsRemaining <= 0) {
                        SLog.d("updateCountDownValue: " + mTrueViewSecondsRemaining);
                        mImgSkipClose.setVisibility(VISIBLE);
                        mTxtSkipAd.setText(TRUEVIEW_SKIPPABLE_TEXT);
                    } else {
                        String skipText = String.format(TRUEVIEW_COUNTDOWN_SKIP_FORMAT, mTrueViewSecondsRemaining);
                        SLog.d("updateCountDownValue: " + skipText);
                        mTxtSkipAd.setText(skipText);
                    }
                } else {
                    SLog.d("not Trueview: " + countdown);
                    timeTextView.setText(createCountdownText(countdown));
                }
            }
        }
    }

    /**
     * Pads to two digits and styles by character offsets: the five-character label is white, the
     * digits from offset 6 are 1.1 times larger, and the character after the space that follows
     * them is white. Example: 7 becomes 07 at offsets 6 and 7 with the unit at 9; 123 has length 3
     * and moves the unit to 10.
     */
    private SpannableString createCountdownText(int countdown) {
        String counter = String.format("%02d", countdown);
        final int length = counter.length();
        String textCountDown = String.format("广告剩余: %s 秒", counter);
        SpannableString styledText = new SpannableString(textCountDown);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
        styledText.setSpan(span, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.1f);
        styledText.setSpan(bigSizeSpan, 6, length + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span = new ForegroundColorSpan(Color.WHITE);
        styledText.setSpan(span, length + 7, length + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return styledText;
    }

    /**
     * Called from the countdown thread with the overall position. It shows the detail button once
     * the current item has played cDetailShowTime seconds, updates the TrueView seconds, and posts
     * a countdown only when it is positive and below the last posted one. Example: total 30000,
     * sponsored 5000 and position 12400 give round(12.6) = 13.
     */
    private void updateCountDownUI(int position) {
        int singleAdPosition = position - getPrevAdDuration(mCurrentAdItemIndex);
        int playedTime = (int)Math.round(singleAdPosition / 1000.0);

        /** 达到展示时间且广告可点击时显示详情按钮 */
        if (cIsShowDetailButton && !detailShowed && !mDisableDetail) {
            if (playedTime >= cDetailShowTime) {
                String clickUrl = getAdClickUrl();
                if (isAdClickable() && clickUrl != null) {
                    mHandler.sendEmptyMessage(MESSAGE_SHOW_DETAIL);
                }
            }
        }
        
        int countdown;
        if (mIsTrueViewAd) {
            // TrueView seconds count from the start of the sequence: a skip position of 5 s and
            // position 2300 ms give round(2.7) = 3.
            mTrueViewSecondsRemaining = (int) Math.round((cTrueViewSkipPos * 1000 - position) / 1000.0);
        }
        countdown = (int) Math.round((mAdTotalDuration - mAdWKDuration - position) / 1000.0);
        SLog.d(TAG, "position: " + position + " singleAdPosition: " + singleAdPosition + " mAdTotalDuration: " + mAdTotalDuration
                + " mAdWKDuration: " + mAdWKDuration + " playedTime: " + playedTime + " mLastCountdown: " + mLastCountdown
                + " countdown: " + countdown);

        // Requiring a strictly lower value keeps a rewinding player or a rounding wobble from
        // moving the display back up, and 0 is never posted from here.
        if (countdown > 0 && countdown < mLastCountdown) {
            mLastCountdown = countdown;
            setCountDownValue(countdown);
        }
    }
    
    /**
     * arg1 carries the value to MESSAGE_COUNTDOWN on the main thread.
     */
    private void setCountDownValue(int countdown) {
        Message msg = mHandler.obtainMessage(MESSAGE_COUNTDOWN);
        msg.arg1 = countdown;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Ends a normal ad session: detaches the view, restores the volume, stops the countdown, and
     * stores the current item's load time. It records 301 when the ad loaded but no position
     * advanced and no error other than 101 is set, then destroys.
     */
    private void stopAd() {
        SLog.d(TAG, "stopAd");
        
        remove();
        if (!mIsTVApp && mAppAdConfig.isShowVolume()) {
            resumeAdVolume();
        }
        
        if (mCountDownRunnable != null) {
            mCountDownRunnable.stop();
        }

        if (mAdMediaItemStats != null
                && mCurrentAdItemIndex < mAdMediaItemStats.length
                && mStartLoadTime > 0) {
            mAdMediaItemStats[mCurrentAdItemIndex].setVideott(
                    System.currentTimeMillis() - mStartLoadTime);
        }

        if (isAdLoadSuc && !isPlayed &&
                (mErrorCode == null || mErrorCode.getCode() == 101)) {
            SLog.d("EC301");
            mErrorCode = new ErrorCode(301, "ad not played.");
        }

        isAdLoadSuc = false;
        isPlayed = false;

        destroy();
    }

    /**
     * Sends the final ping for an item, using the listener's current position made relative to
     * that item.
     */
    private void checkLastFramePing(int lastIndex) {
        if (mAdListener != null) {
            SLog.d(TAG, "checkLastFramePing index " + lastIndex);
            int singleAdPosition = mAdListener.reportPlayPosition() - getPrevAdDuration(lastIndex);
            AdPing.handlePing(mAdResponse, lastIndex, singleAdPosition, false, true);
        }
    }
    
    /**
     * Switches the current item and ignores out-of-range indexes. It loads a rich-media item on
     * the main thread. When moving past an item, it reports placeholders before the new item,
     * sends the last-frame ping of the old one, stores its play time, hides the detail button and
     * closes its stats. It also restarts the load timer, hides the countdown on the first
     * sponsored item and rechecks full-view clickability.
     */
    private void informCurrentAdIndex(int index) {
        SLog.d(TAG, "informCurrentAdIndex: " + index);
        if (mAdResponse != null) {

            int totalCount = mAdResponse.getAdItemArray().length;
            if ((index < 0) || (index >= totalCount)) {
                // 序号越界
                return;
            }

            int lastIndex = index - 1;

            mCurrentAdItemIndex = index;
            mAdMonitor.setCurrentAdIndex(mCurrentAdItemIndex);

            if (Looper.myLooper() == Looper.getMainLooper()) {
                handleRichMediaAd();
            } else { // the countdown thread: the rich-media view is changed on the main thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleRichMediaAd();
                    }
                });
            }
            
            if (index > 0) {// 切换到下一条广告时处理上一条广告
                doEmptyPing(false);  // 将当前广告之前的空广告上报
                checkLastFramePing(lastIndex);
                mAppConfigController.setAdPlayedTime(mAdResponse
                        .getAdItemArray()[lastIndex].getOid());
                mHandler.sendEmptyMessage(MESSAGE_HIDE_DETAIL);

                // videott is the time since the previous item began loading; videopt is set to its
                // full duration.
                mAdMediaItemStats[lastIndex].setVideott(System.currentTimeMillis() - mStartLoadTime);
                mAdMediaItemStats[lastIndex].setVideopt(mAdResponse.getAdItemArray()[lastIndex].getDuration());
            }

            //set loading time
            mStartLoadTime = System.currentTimeMillis();

            AdItem curItem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
            if (!isCurAdWk && AdParam.AD_TYPE_SPONSOR_VALUE.equals(curItem.getType())) {
                isCurAdWk = true;
                mHandler.sendEmptyMessage(MESSAGE_HIDE_COUNTDOWN);
            }

            // 设置当前广告是否全屏可点击
            setClickable(isFullScreenClickableAd());
        }
    }

    /**
     * Until the host calls this, the countdown thread does no work. It also starts the load timer
     * for the first item and calls setFbt on the monitor.
     */
    public void informAdPrepared() {
        SLog.d(TAG, "informAdPrepared");

        isAdPrepared = true;

        mStartLoadTime = System.currentTimeMillis();
        mAdMonitor.setFbt();
    }

    /**
     * Records the cause and maps some causes to error codes. It cancels a pending request on
     * timeout, and on a user return while loading. It then marks the monitor as skipped and stops
     * the ad.
     */
    public void informAdSkipped(SkipCause cause) {
        SLog.d(TAG, "informAdSkipped: " + cause.toString());

        mSkipCause = cause;

        if (mSkipCause == SkipCause.PLAY_FAILED) {
            mErrorCode = new ErrorCode(204, "player played ad failed.");
        } else if (mSkipCause == SkipCause.PLAY_STUCK) {
            mErrorCode = new ErrorCode(207, "AD is closed by partner.");
        } else if (mSkipCause == SkipCause.REQUEST_TIMEOUT) {
            cancelLoading();
            mErrorCode = new ErrorCode(300, "ad request is canceled by app.");
        } else if (mSkipCause == SkipCause.USER_RETURN) {
            if (!isAdLoadingFinished) {
                cancelLoading();

                mErrorCode = new ErrorCode(208, "AD request is closed by user.");
            }
        }

        mAdMonitor.setIsskip(true);

        stopAd();
    }


    /**
     * 根据错误码进行漏斗上报
     */
    private void doStepPing() {
        // Routes the current error to a funnel. The first group goes to step 100 unless
        // isLviewRequested, the second group is decided by doFunnelPing, 204 goes to step 200 only
        // on the first item, and 240, 301 and 602 go to step 200 with the first raw item. Other
        // codes send nothing.
        if (mErrorCode != null && mAdRequest != null) {
            switch (mErrorCode.getCode()) {
                // 上报到100漏斗
                case 111:
                case 112:
                case 115:
                case 116:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 206:
                case 209:
                case 601:
                case 603:
                    if (mAdRequest != null && !mAdRequest.isLviewRequested()) {
                        AdPing.doStepPing100(mAdRequest, mErrorCode.getCode());
                    }
                    break;
                
                // 根据请求状态上报到100或200漏斗
                case 200:
                case 201:
                case 203:
                case 205:
                case 208:
                case 300:
                case 605:
                    doFunnelPing(mErrorCode.getCode());
                    break;

                // 播放失败，只在第一条广告时上报到200漏斗
                case 204:
                    if (mCurrentAdItemIndex == 0) {
                        AdPing.doStepPing200(mFirstAdItem, mAdResponse, mErrorCode.getCode());
                    }
                    break;

                // 上报到200漏斗
                case 240:
                case 301:
                case 602:
                    AdPing.doStepPing200(mFirstAdItem, mAdResponse, mErrorCode.getCode());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Before isLviewRequested the request goes to step 100; after it, step 200 uses the first item
     * of the request's own response and is skipped when there is none.
     */
    private void doFunnelPing(int errorCode) {
        if (mAdRequest != null) {
            if (!mAdRequest.isLviewRequested()) {
                AdPing.doStepPing100(mAdRequest, errorCode);
            } else {
                AdResponse response =  mAdRequest.getAdResponse();
                // 加空判断防止崩溃
                if (response != null && response.getAdItemArray() != null && response.getAdItemArray().length > 0) {
                    AdItem item = response.getAdItemArray()[0];
                    AdPing.doStepPing200(item, response, errorCode);
                }
            }
        }
    }

    /**
     * For LOADING ads the main video starting means the sequence is over: remaining placeholders
     * are reported and the view is destroyed.
     */
    public void informVideoPlayed() {
        SLog.d(TAG, "informVideoPlayed");

        if (mAdType == TYPE_LOADING) {
            doEmptyPing(true);
            destroy();
        }
    }
    
    /**
     * Only for MIDROLL: a pending request counts as timed out, and a finished one that ended in
     * 101 reports all placeholders and destroys.
     */
    public void informVideoResumed() {
        SLog.d(TAG, "informVideoResumed");

        if (mAdType == TYPE_MIDROLL) {
            if (!isAdLoadingFinished) {
                informAdSkipped(SkipCause.REQUEST_TIMEOUT);
            } else {
                if (mErrorCode != null
                        && mErrorCode.getCode() == 101) {
                    doEmptyPing(true);
                    destroy();
                }
            }
        }
    }

    /**
     * A pending request of any type counts as timed out. For POSTROLL with a 101 result,
     * placeholders are reported and the view destroyed, ending the wait that fireFailedEvent kept
     * for 101.
     */
    public void informVideoFinished() {
        SLog.d(TAG, "informVideoFinished");

        if (!isAdLoadingFinished) {
            informAdSkipped(SkipCause.REQUEST_TIMEOUT);
        } else {
            if (mAdType == TYPE_POSTROLL) {
                if (mErrorCode != null
                        && mErrorCode.getCode() == 101) {
                    doEmptyPing(true);
                    destroy();
                }
            }
        }
    }

    /**
     * Called when the whole sequence ends normally. It clears the skip flag, reports all
     * placeholders, raises the played count and updates play times, closes the current item's
     * pings and stats, caches the vid and ticker info for LOADING ads, then stops.
     */
    public void informAdFinished() {
        SLog.d(TAG, "informAdFinished");

        mAdMonitor.setIsskip(false);

        doEmptyPing(true);

        //每次播放成功后增加广告播放次数
        mAppConfigController.addAdPlayedAmount();
        if (mAdConfig != null) {//广告播放成功则更新播放时间
            mAdConfig.updateLastAdPlayTime();
            if(mAdRequest != null && mAdRequest.getPlayMode() == 8){
                mAdConfig.updateLastLoopPreAdPlayTime();
            }
        }
        // Guards against an index past a shorter array; the else branch still caches the vid for
        // LOADING ads, without ticker info.
        if (mAdResponse != null && mAdResponse.getAdItemArray().length > mCurrentAdItemIndex) {
            checkLastFramePing(mCurrentAdItemIndex);
            
            mAppConfigController.setAdPlayedTime(mAdResponse
                    .getAdItemArray()[mCurrentAdItemIndex].getOid());
            
            mAppConfigController.setAdPlayedLastTime();
            
            mAdMediaItemStats[mCurrentAdItemIndex].setVideopt(mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getDuration());
            if (mAdType == TYPE_LOADING) {
                AdPlayController.getInstance().updateLastPlayedInfo(
                        mAdRequest.getVid(),
                        mAdResponse.getTickerInfoList());// 缓存贴片广告已经播放过
            }
        } else {
            if (mAdType == TYPE_LOADING) {
                AdPlayController.getInstance().updateLastPlayedInfo(mAdRequest.getVid(), null);// 缓存贴片广告已经播放过
            }
        }

        stopAd();
    }

    /**
     * Called with AdView#APP_BACKGROUND when the application goes in background.
     * Called with AdView#APP_FOREGROUND when the application restores in foreground.
     */
    public void informAppStatus(int appStatus) {
        if(appStatus == APP_BACKGROUND) {
            mIsAppBackground = true;
        } else if (appStatus == APP_FOREGROUND) {
            mIsAppBackground = false;
        } else {
            SLog.w(TAG, "informAppStatus called with invalid status code");
        }
    }

    /**
     * 判断是否有落地页
     */
    public boolean hasLandingView() {
        boolean ret = false;

        if (mAdPage != null) {
            ret = mAdPage.hasLandingView();
        } else {
            SLog.d(TAG, "hasLandingView false");
        }

        return ret;
    }


    /**
     * 关闭落地页
     */
    public void closeLandingView() {
        if (mAdPage != null) {
            mAdPage.closeLandingView();
        }
    }

    /**
     * TV LOADING ads refresh their sizes only on real resizes where the old size is non-zero,
     * posted so the layout parameters change after the current layout pass. Other apps send an
     * orientation message on each size change, and a square display sends none.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mIsTVApp) {
            if (mAdType == TYPE_LOADING && oldw != 0 && oldh != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleSizeChangedForTV();
                    }
                });
            }
        } else {
            int orientation = getScreenOrientation();
            SLog.d(TAG, "onSizeChanged: " + orientation + ", w: " + w + ", h: "
                    + h + ", oldw: " + oldw + ", oldh: " + oldh);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                handlePortrait();
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                handleLandscape();
            }
        }
    }

    /**
     * Reapplies the parent-height sizes and requests a new layout so the changed parameters take
     * effect.
     */
    private void handleSizeChangedForTV() {
        updateCountdownUIForTV();
        updateSponsorTip();

        requestLayout();
    }

    private void handleLandscape() {
        SLog.d(TAG, "handleLandscape");

        mHandler.sendEmptyMessage(MESSAGE_SCREEN_LANDSCAPE);
    }

    private void handlePortrait() {
        SLog.d(TAG, "handlePortrait");

        mHandler.sendEmptyMessage(MESSAGE_SCREEN_PORTRAIT);
    }

    /**
     * Derives orientation from the default display's width and height rather than from the
     * Configuration: equal sides give SQUARE, taller gives PORTRAIT, and wider gives LANDSCAPE.
     * Example: 1080x1920 is portrait.
     */
    private int getScreenOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        int orientation;
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (display.getWidth() < display.getHeight()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }
    
    /**
     * Sets the music stream with no flags, so the system volume UI is not shown.
     */
    private void setAdVolume(int adVolume) {
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, adVolume, 0);
        }
    }

    /**
     * Zero without an AudioManager, which is fetched only when the volume button is enabled.
     */
    private int getCurrentVolume() {
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            return 0;
        }
    }
    
    /**
     * Restores the video volume only when the user kept the ad volume. If the stream is still the
     * initial ad volume, or it was muted by the button or an unplug while the last unmuted volume
     * equals that initial value, the video volume returns. A mute after a user change brings back
     * the last unmuted volume. Any other user volume stays. Example: video 10, ad 6; untouched
     * gives 10, raised to 8 stays 8.
     */
    private void resumeAdVolume() {
        if (mAudioManager != null) {
            int initialAdVolume = (int) (mVideoVolume * VOLUME_SCALE + 0.5f);
            if (mCurrentVolume == 0 && shouldBeResumed) { // 广告音量为零时才恢复视频音量
                if (initialAdVolume == mLastUnmuteVolume) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastUnmuteVolume, 0);
                }
            } else if (mCurrentVolume == initialAdVolume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
            }
        }
    }
    
    /**
     * 音量键、耳机插拔等监听器
     */
    private class VolumeReceiver extends BroadcastReceiver {

        /**
         * Keeps mCurrentVolume, mLastUnmuteVolume, shouldBeResumed and the mute icon in step with
         * headset and volume broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                    // 耳机的第一个广播不处理
                    if (isInitReceive) {
                        // The headset broadcast is sticky, so registering delivers the current
                        // state at once; that first delivery is skipped.
                        isInitReceive = false;
                        return;
                    }

                    int state = intent.getIntExtra("state", -1);
                    // Unplugging, meaning any state other than 1 including a missing extra, mutes
                    // the ad and arms resumeAdVolume. Plugging back in reapplies mCurrentVolume,
                    // which is 0 after an earlier unplug.
                    if (state != 1) { // 耳机拔出
                        shouldBeResumed = true;
                        if (mCurrentVolume > 0) {
                            mLastUnmuteVolume = mCurrentVolume;
                        }
                        setAdVolume(0);
                        mCurrentVolume = 0;
                        imgVolume.setSelected(true);
                    } else {// 耳机插入
                        setAdVolume(mCurrentVolume);
                        imgVolume
                                .setSelected(mCurrentVolume <= 0);
                    }
                } else {// 音量变化
                    // Only the music stream counts; a missing extra gives -1 and is ignored.
                    int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                    if (streamType == AudioManager.STREAM_MUSIC) {
                        int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                        // Unchanged values are skipped. A volume reaching 0 arms the resume only
                        // if the icon is already selected, which is the case when the mute button
                        // was clicked first but not when keys turned the volume down.
                        if (volume != mCurrentVolume) {
                            if (volume > 0) {
                                mLastUnmuteVolume = volume;
                            } else {
                                shouldBeResumed = imgVolume.isSelected();// 点击过静音按钮才恢复
                            }
                            mCurrentVolume = volume;
                            imgVolume.setSelected(mCurrentVolume <= 0);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Polls every 200 ms on its own thread until stop() clears keepRunning. Each new valid
     * position advances the item once the end of the current one is passed, updates the countdown
     * and detail button, sends progress pings and stores the item's played time. Any exception
     * ends the loop and is reported.
     */
    class CountDownRunnable implements Runnable {
        private final static int period = 200;
        private volatile boolean keepRunning;

        @Override
        public void run() {
            // keepRunning is set inside run, so isRunning stays false until the thread has
            // actually started.
            keepRunning = true;

            try {
                while (keepRunning) {
                    if (isAdPrepared && mAdListener != null && mAdResponse != null) {
                        int position = mAdListener.reportPlayPosition();
                        mAdPlayedDuration = position;
                        
                        if (!isValidPosition(position)) {
                            Thread.sleep(period);
                            continue;
                        }
                        
                        // Placeholders ahead of item 0 are reported once, at the first accepted
                        // position.
                        if (!isPlayed && mCurrentAdItemIndex == 0) {
                            doEmptyPing(false); // 上报第一条广告之前的空广告
                        }
                        isPlayed = true;

                        int currAdFinishedPosition = getPrevAdDuration(mCurrentAdItemIndex + 1);
                        int nextAdIndex = mCurrentAdItemIndex + 1;
                        // Example: durations 15000 and 10000 with position 15200 pass 15000 and
                        // switch to index 1; the last item never switches further.
                        if (position > currAdFinishedPosition && nextAdIndex < mAdResponse.getAdItemArray().length) {
                            informCurrentAdIndex(nextAdIndex);
                        }

                        // Offset inside the current item: 15200 - 15000 = 200.
                        int singleAdPosition = position - getPrevAdDuration(mCurrentAdItemIndex);

                        updateCountDownUI(position);
                        AdPing.handlePing(mAdResponse, mCurrentAdItemIndex, singleAdPosition, false, false);

                        // Negative offsets are not stored.
                        if (singleAdPosition >= 0) {
                            mAdMediaItemStats[mCurrentAdItemIndex].setVideopt(singleAdPosition);
                        }
                    }

                    Thread.sleep(period);
                }
            } catch (Exception e) {
                AdPing.doExceptionPing(e, "CountDownRunnable");
                e.printStackTrace();
            }
        }

        public void stop() {
            keepRunning = false;
        }

        public boolean isRunning() {
            return keepRunning;
        }
    }

    /**
     * 富媒体页面加载完成后，超时仍未上报则按加载失败处理
     */
    @Override
    public void onRichMediaPageLoaded(boolean success) {
        // Gives a loaded page a type-dependent time to send its ping: 5 s for PAUSE, 15 s for IVB
        // and 90 s for CORNER_SIGN. If isPinged is still false by then, or the page failed to
        // load, loadRichMediaFailed runs; other types do nothing.
        int time = 0;
        switch (mAdType) {
            case TYPE_PAUSE:
                time = 5000;
                break;

            case TYPE_IVB:
                time = 15000;
                break;
            case TYPE_CORNER_SIGN:
                time = 90000;
                break;
            default:
                break;
        }
        if (time > 0) {
            if (success) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPinged ) {
                            loadRichMediaFailed();
                        }
                    }
                }, time);
            } else {
                loadRichMediaFailed();
            }
        }
    }

    /**
     * A pause ad with an image falls back to it: the 240 error is cleared, the image with its tip,
     * close button and tag is shown, and the impression ping is sent. Everything else removes the
     * rich view, which closes IVB, corner and pause ads.
     */
    private void loadRichMediaFailed() {
        if (mAdType == TYPE_PAUSE && pauseImageView != null) {
            mErrorCode = null;
            pauseImageView.setVisibility(View.VISIBLE);
            updatePauseAdView(true);
            
            AdPing.handlePing(mAdResponse, 0, 0, true, false);
        } else {
            removeRichMediaView();
        }
    }

    /**
     * Lets the touch pass by returning false.
     */
    public boolean onTouchEvent(View v, MotionEvent event) {
        return false;
    }

    /**
     * Only TV handles keys. During LOADING, direction, enter and play/pause keys go to an existing
     * rich-media view and are consumed. During PAUSE, back asks the listener to return on key up
     * but returns false so the host still handles it; up is consumed, and down returns on key up
     * and is consumed. Everything else returns false.
     */
    public boolean onKeyEvent(KeyEvent event) {
        if (event == null) {
            SLog.e(TAG, "ad received null key event");
            return false;
        }
        
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        
        SLog.d(TAG, "ad received keyevent with keycode: " + keyCode);
        if (mIsTVApp) {
            switch (mAdType) {
                case TYPE_LOADING:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:// 播放/暂停
                            if (mBaseMraidAdView != null) {
                                mBaseMraidAdView.dispatchKeyEvent(event);
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case TYPE_PAUSE:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:// 点击返回键时，隐藏广告界面
                            if (action == KeyEvent.ACTION_UP && mAdListener != null) {
                                mAdListener.onReturnClicked();
                            }
                            return false;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (action == KeyEvent.ACTION_UP && mAdListener != null) {
                                mAdListener.onReturnClicked();
                            }
                            return true;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        return false;
    }

    /**
     *  销毁广告，重复调用无效果
     */
    public void destroy() {
        // Guarded by the DESTROYED state. It destroys the rich view, unregisters all four
        // receivers while ignoring errors, stops the countdown, sends the monitor report once,
        // stops LoadService, saves cookies on a new thread, and drops the listener and anchor.
        // Detaching the view is left to remove.
        SLog.d(TAG, "ad is destroyed");

        if (mViewState != ViewState.DESTROYED) {
            if (mBaseMraidAdView != null) {
                mBaseMraidAdView.destroy();
                mBaseMraidAdView = null;
            }

            if (mVolumeReceiver != null) {
                try {
                    mContext.unregisterReceiver(mVolumeReceiver);
                    mVolumeReceiver = null;
                    SLog.v("unregisterVolumeReceiver");
                } catch (Throwable e) {
                }
            }
            
            // 注销安装广播
            if (mInstallReceiver != null) {
                try {
                    mContext.unregisterReceiver(mInstallReceiver);
                    mInstallReceiver = null;
                    SLog.v("unregisterInstallReceiver");

                } catch (Throwable e) {
                }
            }
            
            if (mScreenLockReceiver != null) {
                try {
                    mContext.unregisterReceiver(mScreenLockReceiver);
                    mScreenLockReceiver = null;
                    SLog.v("unregisterScreenLockReceiver");
                } catch (Throwable e) {
                }
            }

            if (mConnectionChangeReceiver != null) {
                try {
                    mContext.unregisterReceiver(mConnectionChangeReceiver);
                    mConnectionChangeReceiver = null;
                    SLog.v("unregister ConnectionChangeReceiver");
                } catch (Throwable e) { }
            }
            
            if (mCountDownRunnable != null) {
                mCountDownRunnable.stop();
            }

            handleMonitorPing();

            LoadService.getInstance().stop();
            
            // Cookies are saved only on GINGERBREAD and later, matching the setup in
            // initGlobalParams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // 更新cookie文件
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AdCookie.getInstance().saveCookie();
                        }
                    }).start();
                } catch (Throwable e) {
                    SLog.e(TAG, e.getMessage());
                }
            }   
            
            removeAdListener();
            mAnchor = null;

            mViewState = ViewState.DESTROYED;
        }
    }

    /**
     * Attaches the error and sends its funnel ping, closes the landing page's quality record, then
     * sends the monitor report; the flag turns later calls within the same request into no-ops.
     */
    private void handleMonitorPing() {
        if (!hasMonitorPinged) {
            if (mErrorCode != null) {
                mAdMonitor.setErrorCode(mErrorCode);
                doStepPing();
            }

            if (mAdPage != null) {
                if (mAdPage.getAdQuality() != null) {
                    SLog.d("mAdPage.getAdQuality().exit()");
                    mAdPage.getAdQuality().exit();
                }
            }
            
            AdPing.doMonitorPing(mAdMonitor);
            hasMonitorPinged = true;
        }
    }

    /**
     * Sets up Utils and, on GINGERBREAD and later, the cookie store before the view reads any
     * config.
     */
    private void initGlobalParams(Context context) {
        Utils.initParams(context);
        
        // 初始化Cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            AdCookie.getInstance().initCookie();
        }
    }

    /**
     * 暂停广告，贴角标广告，IVB广告
     * @param adRequest
     */
    private void loadOtherAd(AdRequest adRequest, boolean isPauseAd) {
        // 移除可能存在的广告界面
        remove();

        // Overlay ads skip preload and filtering: the response is stored as it is, and the
        // listener gets null video items with mAdType, or TYPE_PAUSE_BLUR when the first item has
        // a blurred background. Users with pu 2 get 230 like normal ads. The overlay itself is
        // built when attachTo leads to showAd.
        if (isPauseAd) {
            initPauseAdParameters();
        } else {
            initIvbAdParameters();
        }

        final AdLoad adLoad = new AdLoad(adRequest);
        adLoad.setRequestListener(new AdRequestListener() {
            @Override
            public void onResponse(AdResponse adResponse) {
                if (!adLoad.isCanceled()) {
                    isAdLoadingFinished = true;
                    
                    mAdResponse = adResponse;
                    if (mAdListener != null) {
                        // Listener exceptions are swallowed; without a listener nothing is
                        // reported, though the response is kept.
                        try {
                            int adType = mAdType;
                            if (mAdResponse != null) {
                                if (isHollyWoodVip() && !(isSpecialVideo() && mAppAdConfig.shouldWarnerHaveAd()) && mAdResponse.getAdItemArray().length > 0) {
                                    SLog.d(TAG, "User is vip with Ad.");
                                    mErrorCode = new ErrorCode(230, "User is vip with Ad.");
                                    fireFailedEvent();
                                    return;
                                }
                                if (mAdResponse.getAdItemArray().length > 0
                                        && mAdResponse.getAdItemArray()[0].isBlurBgAd()) {
                                    adType = TYPE_PAUSE_BLUR;
                                }
                            }
                            mAdListener.onReceiveAd(null, adType);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            
            @Override
            public void onFailed(ErrorCode errorCode) {
                if (!adLoad.isCanceled()) {
                    isAdLoadingFinished = true;
                    
                    mErrorCode = errorCode;
                    fireFailedEvent();
                }
            }
        });
        AdService.getInstance().doRequest(adLoad);
    }

    /**
     * Resetting the state lets close and destroy act on the new overlay.
     */
    private void initPauseAdParameters() {
        mViewState = ViewState.DEFAULT;
    }

    private void initIvbAdParameters() {
        mViewState = ViewState.DEFAULT;
    }

    // 添加ivb广告和贴角标广告
    private void addIvbAd() {
        // Uses the first item only, with one stat entry. On the main thread it adds itself to the
        // anchor if not yet attached and, for a rich-media item, presets error 240 and loads the
        // page straight into this view; other items add no content.
        SLog.d("addIvbAd");
        if (mAdResponse == null || mAdResponse.getAdItemArray().length == 0) {
            return;
        }

        final AdItem ivbAdItem = mAdResponse.getAdItemArray()[0];

        mAdMediaItemStats = new AdMediaItemStat[1];
        mAdMonitor.setAdMediaItemStats(mAdMediaItemStats);
        mAdMediaItemStats[0] = new AdMediaItemStat(ivbAdItem.getVid(), ivbAdItem.getOid());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutParams params = new FrameLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                if (mAnchor != null && getParent() == null) {
                    mAnchor.addView(AdView.this, params);
                }

                if (ivbAdItem != null) {
                    if (ivbAdItem.isRichMediaAd()) {
                        // 加载richmedia广告
                        String richMediaUrl = ivbAdItem.getRichMediaUrl();
                        mErrorCode = new ErrorCode(240, "Richmedia is not pinged.");
                        showMraidAdView(richMediaUrl, ivbAdItem.useSafeInterface(), AdView.this, null);
                    }
                }
            }
        });
    }

    /**
     * Blurs the player frame only for a blur-background first item of a response already loaded.
     * Otherwise, or when blurring fails, the passed bitmap is recycled, so the caller cannot use
     * it afterwards.
     */
    public void setPlayerCapture(Bitmap capture) {
        if (capture != null && mAdResponse != null && mAdResponse.getAdItemArray() != null
                && mAdResponse.getAdItemArray().length > 0) {
            AdItem pauseAdItem = mAdResponse.getAdItemArray()[0];

            if (pauseAdItem != null) {
                if (pauseAdItem.isBlurBgAd()) {
                    SLog.d(TAG, "origin blur image: " + capture.getWidth() + "&" + capture.getHeight());
                    SLog.d(TAG, "Start blur image: " + System.currentTimeMillis());
                    try {
                        mPlayerCapture = Utils.blurImage(capture);
                    } catch (Exception e) {
                        SLog.e(TAG, e.getMessage());
                    }
                    SLog.d(TAG, "End blur image: " + System.currentTimeMillis());
                }
            }
        }

        if (mPlayerCapture == null && capture != null) {
            capture.recycle();
        }
    }

    /**
     * Builds the pause overlay from the first item when it has an image or a supported rich-media
     * page. Size starts from the image or a default (400x300, or 1280x620 on TV); TV scales to a
     * height relative to the parent, other apps to a width of half Utils.sHeight, keeping the
     * aspect ratio. TV stacks the image over a tip; others add a close button and tag.
     */
    private void addPauseAd() {
        SLog.d("addPauseAd");
        if (mAdResponse == null || mAdResponse.getAdItemArray().length == 0) {
            return;
        }

        AdItem pauseAdItem = mAdResponse.getAdItemArray()[0];

        mAdMediaItemStats = new AdMediaItemStat[1];
        mAdMonitor.setAdMediaItemStats(mAdMediaItemStats);
        mAdMediaItemStats[0] = new AdMediaItemStat(pauseAdItem.getVid(), pauseAdItem.getOid());

        boolean isRichMediaAd = false;
        if (pauseAdItem.isRichMediaAd() && Utils.isH5Supported()) {
            isRichMediaAd = true;
        }

        Bitmap pauseAdImage = pauseAdItem.getPauseAdImage();

        if (isRichMediaAd || pauseAdImage != null) {
            FrameLayout pauseLayout = new FrameLayout(mContext);

            // 默认图片宽高
            int imageDefaultWidth = 400;
            int imageDefaultHeight = 300;
            if (mIsTVApp) {
                imageDefaultWidth = 1280;
                imageDefaultHeight = 620;
            }

            int width = imageDefaultWidth;
            int height = imageDefaultHeight;

            if (pauseAdImage != null) {
                width = pauseAdImage.getWidth();
                height = pauseAdImage.getHeight();
            }

            if (mIsTVApp) {
                // TV falls back to Utils.sWidth when no anchor is set.
                int parentHeight = mAnchor == null ? Utils.sWidth : mAnchor.getHeight();

                int newHeight = Utils.getValueRelativeTo1080P(parentHeight, imageDefaultHeight);
                width = newHeight * width / height;
                height = newHeight;
            } else {
                // Example: a 600x400 image with sHeight 1080 gives width 540 and height 400 * 540
                // / 600 = 360, with integer division truncating.
                int newWidth = Utils.sHeight / 2;
                height = height * newWidth / width;
                width = newWidth;
            }

            if (pauseAdImage != null) {
                pauseImageView = new ImageView(mContext);
                pauseImageView.setImageBitmap(pauseAdImage);
                FrameLayout.LayoutParams lp = new LayoutParams(width, height);
                lp.gravity = Gravity.CENTER;
                pauseLayout.addView(pauseImageView, lp);

                pauseImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doClick();
                    }
                });
            }

            if (mIsTVApp) {
                if (mAnchor != null) {
                    int parentHeight = mAnchor.getHeight();
                    // 广告图和提示图纵向排列
                    LinearLayout llPause = new LinearLayout(mContext);
                    llPause.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
                    llp.topMargin = Utils.getValueRelativeTo1080P(parentHeight, 154);
                    llp.bottomMargin = Utils.getValueRelativeTo1080P(parentHeight, 40);
                    llPause.addView(pauseLayout, llp);
                    // 提示图水平居中，按高度比例缩放
                    Bitmap tipBM = Utils.bitmapFromAssets("images/ad_tv_tips.png");
                    pauseTipView = new ImageView(mContext);
                    pauseTipView.setImageBitmap(tipBM);
                    // The tip image scales by parentHeight / 1080, so a 720 px parent gives a
                    // factor of about 0.667.
                    float ratio = 1.0f * parentHeight / 1080;
                    llp = new LinearLayout.LayoutParams((int) (tipBM.getWidth() * ratio), (int) (tipBM.getHeight() * ratio));
                    llp.gravity = Gravity.CENTER_HORIZONTAL;
                    llPause.addView(pauseTipView, llp);

                    FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
                    lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    addView(llPause, lParams);
                }
            } else {
                String filename = "images/ad_close_normal.png";
                pauseCloseButton = createButton(filename);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        (int) (40 * Utils.sDensity), (int) (40 * Utils.sDensity));
                lp.gravity = Gravity.TOP | Gravity.RIGHT;

                pauseLayout.addView(pauseCloseButton, lp);

                pauseCloseButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });

                pauseAdTag = new TextView(mContext);
                pauseAdTag.setPadding(
                        (int)(4 * Utils.sDensity), (int)(2 * Utils.sDensity),
                        (int)(4 * Utils.sDensity), (int)(2 * Utils.sDensity));
                pauseAdTag.setBackgroundColor(0xff167eff);
                pauseAdTag.setTextColor(Color.WHITE);
                pauseAdTag.setText("广告");
                
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                
                pauseLayout.addView(pauseAdTag, lp);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.gravity = Gravity.CENTER;
                addView(pauseLayout, params);
            }

            // Rich media replaces the image: its container goes under the close button at index 0,
            // a full-size expand container is added, and the close button, tag and tip stay hidden
            // until richMediaViewPing or the failure fallback shows them.
            if (isRichMediaAd) {
                // 先设置具体的上报类型
                mErrorCode = new ErrorCode(240, "Richmedia is not pinged.");
                String richMediaUrl = pauseAdItem.getRichMediaUrl();

                FrameLayout h5Container = new FrameLayout(mContext);// 用于h5自身的布局
                pauseLayout.addView(h5Container, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                FrameLayout h5ExpandsContainer = new FrameLayout(mContext);// 用于h5的expand布局
                addView(h5ExpandsContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // 加载richmedia广告
                showMraidAdView(richMediaUrl, pauseAdItem.useSafeInterface(), h5Container, h5ExpandsContainer);
                // 有了h5之后就不显示原生图片了
                if (pauseImageView != null) {
                    pauseImageView.setVisibility(View.GONE);
                }

                updatePauseAdView(false);
            }
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // 暂停view的模糊效果
            if (mAnchor != null) {
                if (pauseAdItem.isBlurBgAd()) {
                    // The background joins the anchor before this view so it sits beneath it; a
                    // half-transparent mask darkens the capture, or an opaque dark fill is used
                    // when there is none.
                    mBlurPauseBackground = new FrameLayout(mContext);
                    FrameLayout mask = new FrameLayout(mContext);
                    if (mPlayerCapture != null) {
                        ImageView imageView = new ImageView(mContext);
                        imageView.setImageBitmap(mPlayerCapture);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        mBlurPauseBackground.addView(imageView, params);

                        mask.setBackgroundColor(0x7f000000);
                    } else {
                        mask.setBackgroundColor(0xff111111);
                    }
                    mBlurPauseBackground.addView(mask, params);

                    mAnchor.addView(mBlurPauseBackground, params);
                }
                // Without an anchor neither this view nor the background is attached, and no ping
                // is sent.
                mAnchor.addView(AdView.this, params);

                if (!isRichMediaAd) {
                    // Image pause ads ping at once; rich ones wait for richMediaViewPing.
                    AdPing.handlePing(mAdResponse, 0, 0, true, false);
                }
            }
        }
    }

    /**
     * Shows or hides the tip, close button and tag together.
     */
    private void updatePauseAdView(boolean success) {
        int visibility = success ? View.VISIBLE : View.GONE;
        if (pauseTipView != null) {
            pauseTipView.setVisibility(visibility);
        }

        if (pauseCloseButton != null) {
            pauseCloseButton.setVisibility(visibility);
        }
        
        if (pauseAdTag != null) {
            pauseAdTag.setVisibility(visibility);
        }
    }

    
    
    /**
     * @description 前贴片中当前广告为richmedia时加载
     */
    private void handleRichMediaAd() {
        // For LOADING ads with H5 support, replaces any rich view with the current item's page
        // when that item is rich media. Play modes 7, 8 and 9 return before anything is removed or
        // loaded.
        if (Utils.isH5Supported() && mAdType == TYPE_LOADING) {
            if (mAdRequest != null) {                
                int playMode = mAdRequest.getPlayMode();
                // 这几种播放模式下不展示richmedia广告
                if (playMode == 7
                        || playMode == 8
                        || playMode == 9) {
                    return;
                }
            }
            // Removing first also makes rlTopRight visible again if an earlier page hid it.
            removeRichMediaView();
            AdItem richMediaAdItem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
            if (richMediaAdItem != null) {
                if (richMediaAdItem.isRichMediaAd()) {
                    // 加载richmedia广告
                    String richMediaUrl = richMediaAdItem.getRichMediaUrl();
                    showMraidAdView(richMediaUrl, richMediaAdItem.useSafeInterface(), this, null);
                }
            }
        }
    }

    /**
     * @description 加载MraidView富媒体广告
     * @param richmediaURL
     * @param useSafeInterface
     * @param container mraidView显示的容器
     * @param h5ExpandContainer mraidView展开时显示的容器
     */
    public void showMraidAdView(final String richmediaURL, final boolean useSafeInterface, final FrameLayout container, final FrameLayout h5ExpandContainer) {
        // Registers the screen-lock and connectivity receivers once until destroy unregisters
        // them, then creates the rich-media view on the main thread at index 0 of the container so
        // native controls stay above it. A null view from the factory is only logged.
        if (mScreenLockReceiver == null) {
            mScreenLockReceiver = new ScreenLockReceiver();
            try {
                final IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.USER_PRESENT");
                filter.addAction("android.intent.action.SCREEN_ON");
                filter.addAction("android.intent.action.SCREEN_OFF");
                mContext.registerReceiver(mScreenLockReceiver, filter);
                SLog.v(TAG, "registerScreenLockReceiver:");
            } catch (Throwable e) {
            }
        }

        if (null == mConnectionChangeReceiver) {
            mConnectionChangeReceiver = new ConnectionChangeReceiver();
            try {
                final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                mContext.registerReceiver(mConnectionChangeReceiver, filter);
                SLog.v(TAG, "registerConnectionChangeReceive:");
            } catch (Throwable e) {
                
            }
        }

        SLog.d(TAG, "richMediaUrl: " + richmediaURL);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBaseMraidAdView = MraidAdViewFactory.createMraidAdView(mContext, AdView.this, h5ExpandContainer, getVideoAdServieHandler(), useSafeInterface, false);
                if (mBaseMraidAdView != null) {
                    LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    container.addView(mBaseMraidAdView, 0, lp);
                    mBaseMraidAdView.loadRichAdUrl(richmediaURL);
                } else {
                    SLog.d("mraid", "mBaseMraidAdView is null");
                }
            }
        });
    }
    
    /**
     * Passes network changes to the rich-media view while one exists.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mBaseMraidAdView != null) {
                mBaseMraidAdView.onNetworkStatusChange(SystemUtil.getMraidNetworkStatus(mContext));
            }
        }
    }

    @Override
    public void cancelSplashAdCountdown() {
        //普通广告没有此功能
    }

    /**
     * Control params of the current item when it is rich media; an empty string otherwise or on
     * any error.
     */
    @Override
    public String getParams() {
        String params = "";
        try{
            AdItem richMedia = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
            if (richMedia != null) {                
                if (richMedia.isRichMediaAd()) {
                    params = richMedia.getControlParams();
                }
            }
        } catch(Exception e) {
        }
        return params;
    }

    /**
     * Fraction of the current item played: an overall 22500 ms with a 15000 ms first item and a
     * current duration of 15000 gives 7500 / 15000 = 0.5. Zero before any position and on errors.
     */
    @Override
    public float getVideoPlayedProgress() {
        if (mAdPlayedDuration > 0) {
            try {
                int singleAdPosition = mAdPlayedDuration - getPrevAdDuration(mCurrentAdItemIndex);
                float duration = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getDuration();
                return (float)singleAdPosition / duration;
            } catch(Exception e) {
            }
        }
        return 0;
    }

    /**
     * Rich media asks to pause the ad; the flag lets resume() answer only a matching pause.
     */
    @Override
    public void pause() {
        mIsPausing = true;
        if (mAdListener != null) {
            mAdListener.onPauseAdApplied();
        }
    }

    @Override
    public void resume() {
        if (mIsPausing && mAdListener != null) {
            mAdListener.onResumeAdApplied();
        }
        mIsPausing = false;
    }

    @Override
    public String getUserKey() {
        return Utils.getUserData(null);
    }

    /**
     * Tells the page the current item's duration in whole seconds by integer division, so 15500 ms
     * becomes 15.
     */
    @Override
    public void onH5StageReady() {
        if(mBaseMraidAdView != null && mAdResponse != null && mAdResponse.getAdItemArray() != null 
                && mAdResponse.getAdItemArray().length > mCurrentAdItemIndex) {
            AdItem adItem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
            if(adItem != null) {
                mBaseMraidAdView.onVideoDurationChanged(adItem.getDuration()/1000);
            }
        }
    }

    /**
     * An empty or "undefined" URL from the page falls back to the item's click URL with the same
     * click parameters as doClick; the landing page opens on the main thread.
     */
    @Override
    public void viewMore(String url) {
        SLog.d("AdView", "mraid viewMore:" + url);
        if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("undefined")) {
            String adClickUrl = getAdClickUrl();
            if (mAdResponse != null && adClickUrl != null) {
                int lcount = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getLcount();
                url = InternetService.createUrl(adClickUrl,
                        AdPing.getClickMap(mAdResponse, lcount), true, mAdRequest.getRequestId());
            } else {
                url = adClickUrl;
            }
        } 
        final String newUrl = url;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onLandingViewWillPresent();
                }
                openLandingPage(newUrl, false);
            }
        });
    }

    /**
     * Destroys the rich view and shows the top-right controls again. IVB and corner-sign ads tell
     * the listener and close, pause ads close, and LOADING ads keep playing with native controls.
     */
    public void removeRichMediaView() {
        mDisableDetail = false;
        mIsPausing = false;
        if (mBaseMraidAdView != null) {
            mBaseMraidAdView.destroy();
            mBaseMraidAdView = null;
            resume();
            
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(rlTopRight != null && !rlTopRight.isShown()) {
                        rlTopRight.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        
        // 角标和IVB广告需要关闭
        if(mAdType == TYPE_IVB || mAdType == TYPE_CORNER_SIGN) {
            if (mAdListener != null) {
                mAdListener.onIvbDestoryed();
            }

            close();
        } else if (mAdType == TYPE_PAUSE) {
            close();
        }

    }

    @Override
    public void removeRichAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeRichMediaView();    
            }
        });
    }

    /**
     * Rich media toggles native controls: 1 is the top-right area, 2 the detail button. Hiding the
     * detail button also stops updateCountDownUI from showing it, and allowing it shows it at once
     * if hidden, even before the detail time.
     */
    @Override
    public void setObjectViewable(int uiNumber, boolean viewable) {
        SLog.d("AdView", "mraid uiNumber:" + uiNumber + " viewable:" + viewable);
        if ( uiNumber == 1 ) {// 右上角区域
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rlTopRight != null) {
                        if (viewable) {
                            rlTopRight.setVisibility(View.VISIBLE);
                        } else {
                            rlTopRight.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else if ( uiNumber == 2 ) {//详情按钮
            if(detailButton != null) {
                if (viewable) { // 允许显示
                    mDisableDetail = false;
                    if(!detailButton.isShown()) {
                        mHandler.sendEmptyMessage(MESSAGE_SHOW_DETAIL);
                    }
                } else { // 不允许显示
                    mDisableDetail = true;
                    if(detailButton.isShown()) {
                        mHandler.sendEmptyMessage(MESSAGE_HIDE_DETAIL);
                    }
                }
            }
        }
    }

    /**
     * Counts the rich page as shown: reveals the pause chrome, clears the 240 error so no failure
     * is reported, marks isPinged for the timeout check and sends the impression ping.
     */
    @Override
    public void richMediaViewPing() {
        if (mAdType == TYPE_PAUSE) {
            updatePauseAdView(true);
        }
        
        mErrorCode = null;
        isPinged = true;
        AdPing.handlePing(mAdResponse, 0, 0, true, false);
    }

    /**
     * Resolves the vids on a new thread through VidInfo and answers the page by injecting the
     * callback with a JSON object that maps each vid, in the given order, to its first URL; vids
     * with no match are left out. Any error answers with an empty object.
     */
    @Override
    public void getUrlsForVids(final String[] vidArray, final String callback) {
        try {
            // 网络请求在独立线程中执行
            new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonData = new JSONObject();
                        String vidList = TextUtils.join("|", vidArray);
                        VidInfo vidInfo = new VidInfo(mAdRequest, vidList);
                        ArrayList<VidInfo.UrlItem> list = vidInfo.getUrlItemList();
                        for (String vid : vidArray) {//按传入的顺序
                            for (VidInfo.UrlItem urlItem : list) {
                                if (vid.equals(urlItem.getVid())) {
                                    String url = urlItem.getUrlList().get(0);
                                    jsonData.put(vid, url);
                                }
                            }
                        }

                        if (mBaseMraidAdView != null) {
                            // The JSON is passed inside single quotes, as a string argument to the
                            // page's callback.
                            mBaseMraidAdView.injectJavaScript(callback + "('" + jsonData.toString() + "')");
                        }
                    } catch (Exception e) {
                        SLog.e(TAG, "getUrlsForVids: " + e);
                        if (mBaseMraidAdView != null) { // no vid resolved
                            mBaseMraidAdView.injectJavaScript(callback + "('{}')");
                        }
                    }
                }
            }).start();
        } catch(Throwable e) {
        }
    }

    @Override
    public void onH5SkipAd() {
        if (mAdListener != null) {
            mAdListener.onForceSkipAd();
        }
    }

    /**
     * Maps screen on to SCREEN_LIGTH becoming active, unlock to SCREEN_LOCK becoming active, and
     * screen off to both resigning.
     */
    private class ScreenLockReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            SLog.d("MraidAdView", "screen received:" + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 亮屏
                if(mBaseMraidAdView != null) {
                    mBaseMraidAdView.onApplicationBecomeActive(BaseMraidAdView.ActiveType.SCREEN_LIGTH);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                if(mBaseMraidAdView != null) {
                    mBaseMraidAdView.onApplicationBecomeActive(BaseMraidAdView.ActiveType.SCREEN_LOCK);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                if(mBaseMraidAdView != null) {
                    mBaseMraidAdView.onApplicationResignActive(BaseMraidAdView.ActiveType.SCREEN_LIGTH);
                    mBaseMraidAdView.onApplicationResignActive(BaseMraidAdView.ActiveType.SCREEN_LOCK);
                }
            }
        }
    }

    /**
     * On any package add, replace or remove it reruns MESSAGE_SHOW_DETAIL so the detail button
     * shows the start or download text for the current state; it does not check which package
     * changed.
     */
    private class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                        || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    SLog.v("InstallReceiver", action);
                    mHandler.sendEmptyMessage(MESSAGE_SHOW_DETAIL);
                }
            }
        }
    }

}
