/*
 * Wraps the TVK media player behind AbstractVideoPlayer and drives it through two handlers bound
 * to the constructing thread. Public calls such as setDataSource, start, pause, seekTo, setRatio
 * and stop post ACTION_* commands to mHandler, which runs the underscored methods against
 * mQQlivePlayer; SDK listener callbacks are reposted as MSG_* events to mEventHandler, whose
 * handle* methods update mCurrState and call the app's MediaPlayer-style listeners with a null
 * player. After prepare, a one-second position poll detects stalls by an unchanged position,
 * reports statistics and reconnects through switchDefinition, while separate 200 ms polls count
 * down pre-roll and post-roll ads. A prepare timeout armed on every open or definition switch
 * turns a silent SDK into an error event.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.ktcp.vipsdk.AccountBaseInfo;
import com.tencent.ktcp.vipsdk.TencentVideoVipMgr;
import com.tencent.omg.stat.StatConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerVideoInfo;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.api.TVK_UserInfo;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;
import com.tencent.qqlive.mediaplayer.wrapper.MediaPlayerFactory;
import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.plugincenter.livevideo.videoplayer.mediaplayer.ProxyMediaPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.utils.PlayerConfig;
import com.alvilin.plugincenter.livevideo.videoplayer.utils.QQPlayStatistic;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 腾讯视频播放器
 *
 */
public class QQVideoPlayer extends AbstractVideoPlayer implements ProxyMediaPlayer.OnGetPlayUrlListener {
    private static final String TAG = "QQVideoPlayer";

    /**
     * Process-wide flag guarded by the synchronized initQQSdk, so the SDK is initialised once for
     * all instances; it is set only after initSdk returns, so a throwing init leaves it false and
     * the next constructor tries again.
     */
    private static boolean sQQLiveSdkInit = false;

    /**
     * Milliseconds of remaining video; handleStucking only shows loading or asks for a reconnect
     * while duration minus the last progressed position exceeds this, so stalls in the last 30 s
     * are never escalated by default.
     */
    private static final int RECONNECT_THRESHOLD = 30000;

    /**
     * Delay before the first position poll after prepare when resuming from a history offset,
     * giving the resume seek time; otherwise the first poll uses GET_POSITION_INTERVAL, which is
     * also the regular poll period.
     */
    private static final long SEEK_INTERVAL = 3000;
    private static final long GET_POSITION_INTERVAL = 1000;

    /**
     * Command codes for mHandler; ACTION_SEEK carries its target milliseconds in arg1, the others
     * carry nothing and read fields instead.
     */
    private static final int ACTION_SET_URI = 0;
    private static final int ACTION_START = 1;
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_SEEK = 3;
    private static final int ACTION_GET_POSITION = 4;
    private static final int ACTION_STOP = 5;
    private static final int ACTION_TIME_OUT = 6;
    private static final int ACTION_RATIO = 7;
    private static final int ACTION_GET_BUFFERING_PERCENTAGE = 8;
    private static final int ACTION_GET_PRE_AD_POSITION = 9;
    private static final int ACTION_GET_POSTROLL_AD_POSITION = 10;
    /**
     * Consecutive advancing polls needed in handlePlaying: more than 5 clears mIsSeeking after a
     * seek, more than 1 ends stuck or seek buffering and reports "continue".
     */
    private static final int VALID_LONG_PLAY_COUNT = 5;
    private static final int VALID_SHORT_PLAY_COUNT = 1;

    /**
     * Event codes for mEventHandler; MSG_ERROR carries an error code in arg1 and a position or 0
     * in arg2, the ad events carry the ad duration in arg1.
     */
    private static final int MSG_COMPLETION = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_INFO = 3;
    private static final int MSG_PREPARED = 4;
    private static final int MSG_PRE_AD_PREPARED = 5;
    private static final int MSG_POSTROLL_AD_PREPARED = 6;

    /**
     * Negative markers passed to adTimeChanged instead of a seconds count; remaining seconds shown
     * by the ad polls are never negative, so these cannot collide with a real countdown value.
     */
    private static final int ONLY_HIDE_AD_TIME_VIEW = -200;
    private static final int ONLY_SHOW_LOADING = -300;

    private static final String QQ_ALVILIN_KEY = "QQ_LIVE_SDK_KEY_PLACEHOLDER";
    private static final String DOMAIN_JSON = "{\"player_host_config\":{\"time_cgi_host\":\"http://vv.play.ott.video.qq.com/checktime\",\"time_cgi_host_bk\":\"http://bkvv.play.ott.video.qq.com/checktime\",\"vinfo_cgi_host\":\"http://vv.play.ott.video.qq.com/getvinfo\",\"vinfo_cgi_host_bk\":\"http://bkvv.play.ott.video.qq.com/getvinfo\",\"vkey_cgi_host\":\"http://vv.play.ott.video.qq.com/getvkey\",\"vkey_cgi_host_bk\":\"http://bkvv.play.ott.video.qq.com/getvkey\",\"ad_config_cgi_host\":\"http://mcgi.play.ott.video.qq.com/commdatav2\",\"sdk_config_cgi_host\":\"http://sdkconfig.play.ott.video.qq.com/getmfomat\",\"zb_cgi_host\":\"http://tv.ott.video.qq.com/openqq/info.zb/\",\"zb_cgi_host_bk\":\"http://tv.ott.video.qq.com/openqq/info.zb/\",\"mdevstat_address\":\"mdevstat.play.ott.video.qq.com\",\"mdevstat_address_bk\":\"bkmdevstat-qqlive.play.ott.video.qq.com\",\"update_host\":\"mcgi.play.ott.video.qq.com\",\"update_host_path\":\"/commdatav2?cmd=51\",\"ad_host\":\"ott.video.qq.com\"},\"httpproxy_config\":{\"time_cgi_host\":\"http://vv.play.ott.video.qq.com/checktime\",\"time_cgi_host_bk\":\"http://vv.play.ott.video.qq.com/checktime\",\"vkey_cgi_host\":\"http://vv.play.ott.video.qq.com/getvkey\",\"vkey_cgi_host_bk\":\"http://vv.play.ott.video.qq.com/getvkey\",\"bkey_cgi_host\":\"http://vv.play.ott.video.qq.com/getvbkey\",\"bkey_cgi_host_bk\":\"http://vv.play.ott.video.qq.com/getvbkey\",\"vinfo_cgi_host\":\"http://vv.play.ott.video.qq.com/getvinfo\",\"vinfo_cgi_host_bk\":\"http://vv.play.ott.video.qq.com/getvinfo\",\"btrace_boss_cgi\":\"http://btrace.play.ott.video.qq.com/kvcollect\",\"tpt_server_address\":\"http://downloadtpt.play.ott.video.qq.com\",\"tpt_server_address_bk\":\"http://bk-downloadtpt.play.ott.video.qq.com\",\"redirect_server_address\":\"http://ps-p2p.play.ott.video.qq.com\",\"redirect_server_address_bk\":\"http://bk-ps.play.ott.video.qq.com\",\"stun_server_address\":\"http://stun.play.ott.video.qq.com\",\"stun_server_address_bk\":\"http://stun.play.ott.video.qq.com\",\"punch_server_address\":\"http://punch-p2p.play.ott.video.qq.com\",\"punch_server_address_bk\":\"http://bk-punch.play.ott.video.qq.com\",\"uptest_server_address\":\"http://uptest.play.ott.video.qq.com\",\"video_dispatch\":\"http://video-dispatch.play.ott.video.qq.com\",\"mdevstat_address\":\"mdevstat.conn.ott.video.qq.com\"},\"ckey_config\":{\"rlog\":\"rlog-video.conn.ott.video.qq.com\",\"rlog_bk\":\"bkrlog-video.conn.ott.video.qq.com\",\"port\":9917,\"port_bk\":9918}}";
    private static final String LAUNCH_EVENT = "launch";

    /**
     * Values of the source's "type" field; only PLAY_TYPE_TRY changes behaviour, by clearing the
     * history offset before opening.
     */
    public static final int PLAY_TYPE_NORMAL = 0;
    public static final int PLAY_TYPE_VIP = 1;
    public static final int PLAY_TYPE_TRY = 2;

    /**
     * Definition index read from the source's "definitions" field and turned into the SDK's string
     * by PlayerConfig.definition2String; reconnects and getMediaPlayer reuse it.
     */
    private int mCurrDefinition;

    private OnSkipVideoHeaderAndTailerListener mSkipListener;

    private ImageView mLogo;

    // origin source
    private JSONObject mSource;

    // flags
    private boolean mIsStuckBuffering = false;
    /**
     * Set on the first stall after a seek so the "pause" statistic is reported once per seek;
     * cleared together with mIsStuckBuffering in handlePlaying when "continue" is reported.
     */
    private boolean mIsSeekBuffering = false;
    /**
     * True after seek_ or the post-prepare resume seek; while true, stalls count as seek buffering
     * rather than playback stuck. Cleared by pause_, handlePrepared, a seek restart, or more than
     * VALID_LONG_PLAY_COUNT advancing polls.
     */
    private boolean mIsSeeking = false;
    /**
     * The requested pause state, written synchronously by pause() and start() before their command
     * runs; the position poll re-issues pause_ if the SDK still reports playing while this is
     * true.
     */
    private boolean mIsPause = false;
    /**
     * True from an ad's prepared event until the main video prepares; while true the position poll
     * skips stall and progress handling, and stopPlaybck_ reports an ad stop.
     */
    private boolean mIsAdPlaying = false;

    /**
     * One-shot flags: mNotifySkipHeader is set in startPlayer_ when the header lies beyond the
     * resume point and consumed by notifySkippedVideoHeader; mNotifySkipTailer is set once a
     * post-roll ad starts and makes completion go to the completion listener instead of
     * onPlayToTailer.
     */
    private boolean mNotifySkipHeader = false;
    private boolean mNotifySkipTailer = false;

    /**
     * Timestamps of the first poll in the current run of advancing or stalled polls; reported as
     * the time of the "continue" and "stuck_start" statistics rather than the moment they are
     * detected.
     */
    private long mPlayStartTime = 0;
    private long mBlockStartTime= 0;

    /**
     * Header and tailer in milliseconds, both handed to openMediaPlayer; getVideoTailer treats the
     * tailer as a length counted back from the end of the video.
     */
    private long mVideoHeader;
    private long mVideoTailer;

    /**
     * Zero until handlePrepared or the position poll fills it, preferring the current
     * AbsMediaPlayer's duration over the SDK's.
     */
    private long mDuration = 0;
    private long mPreAdDuration = 0;
    private long mPostRollAdDuration = 0;

    /**
     * Remaining ad time shown to the countdown, -1 when no ad is running; the ad listeners seed it
     * with duration plus 1000, which exceeds any seconds value the poll computes, so the first
     * poll always publishes a count.
     */
    private long mPreAdRemainTime = -1;
    private long mPostRollAdRemainTime = -1;

    /**
     * mPosition changes only when a poll sees progress, so an equal reading on the next poll means
     * a stall. mHistoryOffset is the resume point: raised by every poll that sees a larger
     * position, overwritten by seeks and setHistoryPlayPostion, and used as the start offset when
     * opening.
     */
    private long mPosition = 0;
    private long mHistoryOffset = 0;

    /**
     * mCurrState holds 0 after stop, 1 while opening, 2 prepared, 3 playing, 4 paused, 5 completed
     * and -1 after an error. mDecoderType 1 opens from zero and seeks after prepare; other types
     * pass the start offset to openMediaPlayer.
     */
    private int mCurrState = 0;
    private int mDecoderType = 1;

    /**
     * Window metrics captured in initEnv; setRatio_ and setLogo fall back to them whenever no
     * explicit surface size has been given.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;

    // Buffering count
    private int mBlockCount = 0;
    // Playing count
    private int mPlayCount = 0;
    /**
     * Aspect mode consumed by setRatio_, 0 to 4; the default 1 fits the video's own aspect ratio
     * into the display.
     */
    private int mCurrentMode= 1;

    // Timeout configurations
    private int mPrepareTimeout = 15000;
    /**
     * Counts of consecutive stalled one-second polls: from the 2nd "stuck_start" is reported, from
     * the 4th (more than 3) loading is shown, and at 12 a reconnect is requested, with the
     * defaults.
     */
    private int mMaxBlockCount = 12;
    private int mShowBufferingThreshold = 3;
    private int mMinBlockCount = 2;
    private long mReconnectThreshold = RECONNECT_THRESHOLD;

    /**
     * App listeners; each is called with a null player because the SDK player is not a
     * MediaPlayer. The buffering listener also receives -1 when a stall should show loading and -2
     * when playback progresses or an ad starts.
     */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private OnPreAdPreparedListener mOnPreAdPreparedListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnInfoListener mOnInfoListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private OnPositionChangeListener mOnPositionChangeListener = null;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
    private OnAdChangeCallback mAdCallback = null;

    private QQPlayStatistic mStatistic;
    /**
     * Replaced on every setDataSource and nulled by stopPlayback_; handlePrepared ignores prepare
     * events from any player that is no longer this one.
     */
    private TVK_IMediaPlayer mQQlivePlayer = null;
    /**
     * Created once in initEnv and shared by every player created afterwards; setLogo adds its logo
     * container on top of it.
     */
    private FrameLayout mQQliveSurface = null;
    /**
     * Constructed without a looper argument, so SDK callbacks reposted here are handled on the
     * thread that created this player.
     */
    private Handler mEventHandler = new EventHandler();
    /**
     * Logo rectangle in video pixels, filled by the SDK's original-logo callback and read by
     * setLogo.
     */
    private LogoLocation mLogoLocation = new LogoLocation();

    private Context mContext;
    /**
     * Written by the token check callback; while true startPlayer_ opens without the open API
     * credentials.
     */
    private boolean mTokenExpired = false;
    /**
     * Explicit surface size from setSurfaceSize; -1 means unset and makes setRatio_ and setLogo
     * use the display metrics.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    /**
     * Serialises all player commands on the constructing thread's looper, so the SDK player is
     * only touched from there; setDataSource, stop and realse clear its queue to drop stale
     * commands and polls.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SET_URI:
                    setVideoUri_();
                    break;
                case ACTION_START:
                    start_();
                    break;
                case ACTION_PAUSE:
                    pause_();
                    break;
                case ACTION_SEEK:
                    seek_(msg.arg1);
                    break;
                case ACTION_GET_POSITION:
                    getCurrentPosition_();
                    break;
                case ACTION_STOP:
                    stopPlayback_();
                    break;
                case ACTION_RATIO:
                    setRatio_(mCurrentMode);
                    break;
                case ACTION_TIME_OUT:
                    printLog(TAG, "handle ACTION_TIME_OUT");
                    handleTimeout();
                    break;
                case ACTION_GET_BUFFERING_PERCENTAGE:
                    getBufferPercentage();
                    break;
                case ACTION_GET_PRE_AD_POSITION:
                    getPreAdPosition();
                    break;
                case ACTION_GET_POSTROLL_AD_POSITION:
                    getPostrollAdPosition();
                    break;
                default:
                    printLog(TAG, "unknown action: " + msg.what);
            }
        }
    };

    /**
     * Logo position and size as reported by the SDK, plus whether the SDK wants it shown.
     */
    private static class LogoLocation {
        int x;
        int y;
        int w;
        int h;
        boolean isShow;
    }

    /**
     * Second stage of every SDK callback; the ad events pass their duration and 1 for pre-roll or
     * 2 for post-roll to the statistic before handling.
     */
    @SuppressLint("HandlerLeak")
    private final class EventHandler extends Handler {
        public EventHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            printLog(TAG, "==================== handle event: " + msg.what);
            switch (msg.what) {
                case MSG_COMPLETION:
                    handleCompletion((TVK_IMediaPlayer) msg.obj);
                    break;
                case MSG_ERROR:
                    handleError(msg.arg1, msg.arg2);
                    break;
                case MSG_INFO:
                    handleInfo(msg.arg1, msg.arg2);
                    break;
                case MSG_PREPARED:
                    handlePrepared((TVK_IMediaPlayer) msg.obj);
                    break;
                case MSG_PRE_AD_PREPARED:
                    mStatistic.onAdStart(msg.arg1, 1);
                    handlePreAdPrepared();
                    break;
                case MSG_POSTROLL_AD_PREPARED:
                    mStatistic.onAdStart(msg.arg1, 2);
                    handlePostRollAdPrepared();
                    break;
            }
        }
    }

    /**
     * mContext must be set before startCloudService and checkTokenExpired, which both read it;
     * initQQSdk and initEnv take the context parameter directly.
     */
    public QQVideoPlayer(Context context) {
        super(context);
        initPlayerConfig(context);
        mStatistic = new QQPlayStatistic();
        printLog(TAG, "Create QQVideoPlayer >>>>>>>>>>>>>>>>>>>> " + this);
        initQQSdk(context);
        mContext = context;
        initEnv(context);
        startCloudService();
        checkTokenExpired();
    }

    /**
     * 初始化QQ视频SDK
     *
     * @param context Context
     */
    public static synchronized void initQQSdk(Context context) {
        try {
            if (!sQQLiveSdkInit) {
                Log.d(TAG, "init QQlive sdk");
                TVK_SDKMgr.setDebugEnable(true);
                TVK_SDKMgr.setHostConfigBeforeInitSDK(DOMAIN_JSON);
                TVK_SDKMgr.initSdk(context.getApplicationContext(), QQ_ALVILIN_KEY, "");
                sQQLiveSdkInit = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 在后台线程中读取配置信息
     *
     * @param context Context
     */
    private void initPlayerConfig(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    PlayerConfig.readConfigsFromLocalFile(context);
                    StatConfig.setStatReportUrl(PlayerConfig.getMtaDomain());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 启动云服务
     */
    private void startCloudService() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("context", mContext);
            AlvilinSettingProxy.getInstance().getVideoPlayUrl(obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Display heights from 672 up to 719 are treated as 720, e.g. 700 becomes 720 while 1080 is
     * kept.
     */
    private void initEnv(Context context) {
        mQQliveSurface = (FrameLayout) MediaPlayerFactory.getProxyFactoryInstance().createVideoView(context);
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dis.getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;
        if (mDisplayHeight >= 672 && mDisplayHeight < 720) {
            mDisplayHeight = 720;
        }
        printLog(TAG, "width: " + mDisplayWidth + ", height: " + mDisplayHeight);

        // 从友盟获取配置
        mPrepareTimeout = getPlayerTimeoutFromUmeng("livevideo_prepare_timeout", 15000);
        mMinBlockCount = getPlayerTimeoutFromUmeng("livevideo_min_block_count", 2);
        mMaxBlockCount = getPlayerTimeoutFromUmeng("livevideo_block_count", 12);
        mShowBufferingThreshold = getPlayerTimeoutFromUmeng("show_buffering_threshold", 3);
        mReconnectThreshold = getPlayerTimeoutFromUmeng("reconnect_threshold", RECONNECT_THRESHOLD);
        printLog(TAG, "prepare timeout: " + mPrepareTimeout + ", min block count: " + mMinBlockCount +
                ", max block count: " + mMaxBlockCount + ", mShowBufferingThreshold: " + mShowBufferingThreshold +
                ", mReconnectThreshold: " + mReconnectThreshold);
    }

    // 获取视频层buffer的百分比值
    private void getBufferPercentage() {
        if (mOnBufferingUpdateListener != null && mQQlivePlayer != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(null, mQQlivePlayer.getBufferPercent());
        }
        mHandler.removeMessages(ACTION_GET_BUFFERING_PERCENTAGE);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_BUFFERING_PERCENTAGE, 3000);
    }

    // 获取广告播放的位置信息
    private void getPreAdPosition() {
        if (mAdCallback != null && mQQlivePlayer != null) {
            long preAdRemainTime = mPreAdRemainTime;

            long preAdPosition = mQQlivePlayer.getAdCurrentPosition();
            printLog(TAG, "mQQlivePlayer.getAdCurrentPosition = " + preAdPosition);
            if (preAdPosition >= 0) {
                preAdRemainTime = Math.round((mPreAdDuration - preAdPosition) / 1000);
            }

            printLog(TAG, "preAdPosition: " + preAdPosition + ", mPreAdRemainTime: " + mPreAdRemainTime);

            mHandler.sendEmptyMessageDelayed(ACTION_GET_PRE_AD_POSITION, 200);
            if (mPreAdRemainTime <= 0 || preAdPosition < 0) {
                mAdCallback.adTimeChanged(ONLY_HIDE_AD_TIME_VIEW);
                mHandler.removeMessages(ACTION_GET_PRE_AD_POSITION);
                mStatistic.onAdComplete();
                printLog(TAG, "hide ad count time tips");
            } else if (preAdRemainTime >= 0 && preAdRemainTime < mPreAdRemainTime) {
                mPreAdRemainTime = preAdRemainTime;
                mAdCallback.adTimeChanged((int) preAdRemainTime);
                mStatistic.onAdTimeChanged(preAdPosition);
                printLog(TAG, "show ad count time tips, ad remain time: " + preAdRemainTime);
            }
        }
    }

    /**
     * Same countdown as the pre-roll poll, using the post-roll fields; its end is signalled with
     * adTimeChanged(-1) rather than the hide marker.
     */
    private void getPostrollAdPosition() {
        if (mAdCallback != null && mQQlivePlayer != null) {
            long postrollAdRemainTime = mPostRollAdRemainTime;

            long postrollAdPosition = mQQlivePlayer.getAdCurrentPosition();
            if (postrollAdPosition >= 0) {
                postrollAdRemainTime = Math.round((mPostRollAdDuration - postrollAdPosition) / 1000);
            }

            mHandler.sendEmptyMessageDelayed(ACTION_GET_POSTROLL_AD_POSITION, 200);
            if (mPostRollAdRemainTime <= 0 || postrollAdPosition < 0) {
                mAdCallback.adTimeChanged(-1);
                mHandler.removeMessages(ACTION_GET_POSTROLL_AD_POSITION);
                mStatistic.onAdComplete();
                printLog(TAG, "hide ad count time tips");
            } else if (postrollAdRemainTime >= 0 && postrollAdRemainTime < mPostRollAdRemainTime) {
                mPostRollAdRemainTime = postrollAdRemainTime;
                mAdCallback.adTimeChanged((int) postrollAdRemainTime);
                mStatistic.onAdTimeChanged(postrollAdPosition);
                printLog(TAG, "show ad count time tips, ad remain time: " + mPostRollAdRemainTime);
            }
        }
    }

    /**
     * Reposts an SDK callback to mEventHandler so its handling runs on the constructing thread.
     */
    private void sendEventMessage(int event, Object obj, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = event;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnPreAdPreparedListener(OnPreAdPreparedListener l) {
        mOnPreAdPreparedListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {

    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    @Override
    public void setOnAdChangeCallback(OnAdChangeCallback callback) {
        mAdCallback = callback;
    }

    /**
     * True for states 2 through 5 with a live player; stopped (0), opening (1) and error (-1) are
     * excluded, which is what lets the prepare timeout fire and stops the position poll.
     */
    @Override
    public boolean isInPlaybackState() {
        return (mQQlivePlayer != null && mCurrState != -1
                && mCurrState != 0 && mCurrState != 1);
    }

    /**
     * mIsPause is cleared before the command runs so a poll that happens in between does not pause
     * again.
     */
    @Override
    public void start() {
        mIsPause = false;
        mHandler.sendEmptyMessage(ACTION_START);
    }

    @Override
    public void pause() {
        mIsPause = true;
        mHandler.sendEmptyMessage(ACTION_PAUSE);
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public long getCurrentPosition() {
        return mPosition;
    }

    /**
     * Answers from the tracked state, which the position poll keeps in line with the SDK only
     * while the position is above zero.
     */
    @Override
    public boolean isPlaying() {
        return getCurrState() == 3;
    }

    @Override
    public boolean isPaused() {
        return getCurrState() == 4;
    }

    // 获取视频流并准备播放
    private void setVideoUri_() {
        printLog(TAG, "exec setVideoUri_()");
        mStatistic.onStateChanged("url_set_to_player", getCurrentTimeMillis());
        stopPlayback_();
        startPlayer_();
    }

    /**
     * Marks stuck buffering so the first advancing polls after a start report "continue"; the
     * state becomes 3 even if the SDK start throws.
     */
    private void start_() {
        if (isInPlaybackState()) {
            try {
                printLog(TAG, "exec start_");
                mQQlivePlayer.start();
                mStatistic.onStateChanged(QQVideoPlayer.LAUNCH_EVENT, getCurrentTimeMillis());
                mIsStuckBuffering = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(3);
        }
    }

    /**
     * Acts only when the SDK reports playing; counters are reset so the frozen position during the
     * pause is not taken as a stall.
     */
    private void pause_() {
        if (isInPlaybackState() && mQQlivePlayer.isPlaying()) {
            try {
                printLog(TAG, "exec pause_");
                mStatistic.onStateChanged("pause", getCurrentTimeMillis());
                mBlockCount = 0;
                mIsSeeking = false;
                mPlayCount = 0;
                mQQlivePlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(4);
        }
    }

    /**
     * The offset is recorded even when no seek is issued, so a seek requested before prepare
     * becomes the start point used by the next open or the post-prepare resume seek. Playback
     * state is not required on devices where isWeboxDevice is true, as long as a player exists.
     */
    private void seek_(int msec) {
        // 起始位置为0时改为10毫秒
        if (msec == 0) {
            msec = 10;
        }

        if (isInPlaybackState() || (isWeboxDevice() && mQQlivePlayer != null)) {
            try {
                mQQlivePlayer.seekTo(msec);
                printLog(TAG, "mPlayer.seekTo : " + msec);
                mIsSeeking = true;
                mPlayCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBlockCount = 0;
        }
        mHistoryOffset = msec;
        printLog(TAG, "in seek_(), set history offset to: " + mHistoryOffset);
    }

    /**
     * Each pass reads the SDK position, fills a missing duration, raises the history offset, syncs
     * play/pause state, then either handles progress or a stall. It reschedules itself every
     * second unless a reconnect was chosen; reconnectVideo moves the state to 1, so polling
     * resumes only when the next prepare schedules it. Outside playback state it stops without
     * rescheduling.
     */
    private void getCurrentPosition_() {
        try {
            if (isInPlaybackState()) {
                boolean isReconnect = false;
                long curPos = mQQlivePlayer.getCurrentPostion();
                printLog(TAG, "in getCurrentPosition_(), curPos: " + curPos);

                if (mDuration <= 0) {
                    AbsMediaPlayer currentPlayer = AbsMediaPlayer.getCurrMediaPlayer();
                    if (currentPlayer != null) {
                        mDuration = currentPlayer.getDuration();
                    } else {
                        mDuration = mQQlivePlayer.getDuration();
                    }
                }

                // Keeps the resume point monotonic during normal playback, so reconnects and
                // reopens continue from the furthest position reached.
                if (curPos > mHistoryOffset) {
                    mHistoryOffset = curPos;
                    printLog(TAG, "in getCurrentPosition_(), set history offset to: " + mHistoryOffset);
                }

                // Play/pause state is taken from the SDK only once the position is positive, so a
                // player still at zero keeps its current state.
                if (curPos > 0) {
                    if (mQQlivePlayer.isPlaying()) {
                        // 已请求暂停但播放器仍在播放时，再次执行暂停
                        if (mIsPause) {
                            pause_();
                        }else{
                            setCurrState(3);
                        }
                    } else {
                        setCurrState(4);
                    }
                }

                // Paused playback and ads are excluded, otherwise a frozen position would be
                // counted as a stall.
                if (getCurrState() != 4 && !isAdPlaying()) {
                    // 无播放进度则做buffer处理
                    if (mPosition == curPos) {
                        // 播放中途卡住
                        isReconnect = handleStucking(curPos);
                    } else {
                        // 处理播放过程
                        handlePlaying(curPos);
                    }
                }

                // stop clears mSource, so a poll already running after stop never reconnects.
                if (isReconnect && mSource != null) {
                    printLog(TAG, "buffering stuck for " + mBlockCount + ", should do reconnect");
                    reconnectVideo();
                } else {
                    // 定时发送信息
                    mHandler.removeMessages(ACTION_GET_POSITION);
                    mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, GET_POSITION_INTERVAL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理播放中途卡住的行为
    private boolean handleStucking(long curPos) {
        if (0 == mBlockCount) {
            mBlockStartTime = getCurrentTimeMillis();
        }
        mBlockCount++;
        mPlayCount = 0;
        printLog(TAG, "in handleStucking(): mIsStuckBuffering = " + mIsStuckBuffering +
                ", mIsSeekBuffering = " + mIsSeekBuffering + ", mBlockCount = " + mBlockCount +
                ", mIsSeeking = " + mIsSeeking);
        if (curPos < 0) {
            mStatistic.onStateChanged("pause", getCurrentTimeMillis());
        } else {
            if (mIsSeeking) {
                if (!mIsSeekBuffering) {
                    mStatistic.onStateChanged("pause", getCurrentTimeMillis());
                    mIsSeekBuffering = true;
                }

                // 判断是否需要拖动过后重启播放器
                if (PlayerConfig.seekNeedRestart(mDecoderType)) {
                    mQQlivePlayer.pause();
                    mQQlivePlayer.start();
                    mIsSeeking = false;
                    Log.i(TAG, "process    seek restart >>>>>>>>>>>>>>>>>>>>>>>>> ");
                }
            } else if (mBlockCount >= mMinBlockCount && !mIsStuckBuffering) {
                // 播放过程中卡住
                mStatistic.onStateChanged("stuck_start", mBlockStartTime);
                mIsStuckBuffering = true;
            }
        }

        boolean isReconnect = false;
        // 通过位置来判断是否显示缓冲进度或重连
        if (mDuration - mPosition > mReconnectThreshold) {
            if (mBlockCount >= mMaxBlockCount && curPos > 0) {
                // 播放完全停止 重新建立链接
                isReconnect = true;
            }
            // 卡顿次数超过阈值时显示loading图标
            if (mBlockCount > mShowBufferingThreshold) {
                if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(null, -1);
                printLog(TAG, "show loading icon, mBlockCount: " + mBlockCount);
            }
        }

        return isReconnect;
    }

    // 处理播放中的动作
    private void handlePlaying(long curPos) {
        if (0 == mPlayCount) {
            mPlayStartTime = getCurrentTimeMillis();
        }
        mBlockCount = 0;
        mPlayCount++;
        mPosition = curPos;
        printLog(TAG, "in handlePlaying(): mIsStuckBuffering = " + mIsStuckBuffering +
                ", mIsSeekBuffering = " + mIsSeekBuffering + ", mIsSeeking = " + mIsSeeking);
        if ((mIsStuckBuffering || mIsSeekBuffering) && (mPlayCount > VALID_SHORT_PLAY_COUNT)) {
            mStatistic.onStateChanged("continue", mPlayStartTime);
            mIsStuckBuffering = false;
            mIsSeekBuffering = false;
        }
        if (mIsSeeking && mPlayCount > VALID_LONG_PLAY_COUNT) {
            mIsSeeking = false;
        }

        if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
        notifyProgressChange(mPosition, mDuration);
    }

    // 通知应用程序当前播放位置变化
    private void notifyProgressChange(long position, long duration) {
        if (mOnPositionChangeListener != null) {
            mOnPositionChangeListener.onPositionChanged((int) position, (int) duration);
        }
    }

    // 通知应用程序播放器已调整至片头位置
    private void notifySkippedVideoHeader() {
        if (mNotifySkipHeader) {
            mNotifySkipHeader = false;
            if (mSkipListener != null) {
                mSkipListener.onSeekToHeader(mVideoHeader);
            }
        }
    }

    // 是否需要跳过视频片尾
    private boolean isSkipVideoTailer() {
        printLog(TAG, "isSkipVideoTailer    startTime = " + mVideoHeader + "; endTime = " + mVideoTailer);
        if (mVideoTailer > 0) {
            return true;
        }
        return false;
    }

    // 调整视频比例
    private void setRatio_(int ratio) {
        if (isInPlaybackState()) {
            try {
                int videoWidth = mQQlivePlayer.getVideoWidth();
                int videoHeight = mQQlivePlayer.getVideoHeight();
                printLog(TAG, "====================  changeSurfaceSize: ar=" + ratio + " " + videoWidth + "x" + videoHeight);

                if (videoWidth > 0 && videoHeight > 0) {
                    int displayWidth = mSurfaceWidth > 0 ? mSurfaceWidth : mDisplayWidth;
                    int displayHeight = mSurfaceHeight > 0 ? mSurfaceHeight : mDisplayHeight;
                    Log.d(TAG, "display width : " + displayWidth + "   height:  " + displayHeight);
                    int targetWidth = -1;
                    int targetHeight = -1;
                    switch (ratio) {
                        case 0:// fullsreen
                            displayWidth = -1;
                            displayHeight = -1;
                            break;
                        case 1:// 原比例
                            targetWidth = videoWidth;
                            targetHeight = videoHeight;
                            break;
                        case 2:// 自适应
                            if (displayWidth > videoWidth && displayHeight > videoHeight) {
                                displayWidth = videoWidth;
                                displayHeight = videoHeight;
                            } else {
                                targetWidth = videoWidth;
                                targetHeight = videoHeight;
                            }
                            break;
                        case 3:
                            targetWidth = 4;
                            targetHeight = 3;
                            break;
                        case 4:
                            targetWidth = 16;
                            targetHeight = 9;
                            break;
                        default:
                            return;
                    }

                    mQQlivePlayer.setXYaxis(1);

                    // Letterbox fit: whichever side is too long for the target aspect is shrunk,
                    // e.g. 1920x1080 for 16:9 leaves 1920x1080 while 1080x1080 becomes 1080x607.
                    if (targetWidth > 0 && targetHeight > 0) {
                        double rd = (double) displayWidth / displayHeight;
                        double rt = (double) targetWidth / targetHeight;
                        if (rd > rt) {
                            displayWidth = displayHeight * targetWidth / targetHeight;
                        } else {
                            displayHeight = displayWidth * targetHeight / targetWidth;
                        }
                    }

                    printLog(TAG, "====================  changeSurfaceParams: " + displayWidth
                            + "x" + displayHeight);

                    setLayoutParams(displayWidth, displayHeight);

                    setLogo(displayWidth, displayHeight);
                } else {
                    mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 显示并适配Logo显示位置
    private void setLogo(int w, int h) {
        try {
            if (mLogo == null) {
                mLogo = new ImageView(mContext);
                mLogo.setImageBitmap(getImageFromAssetsFile("images/cloud_logo.png"));
            }
            mLogo.setVisibility(View.VISIBLE);
            RelativeLayout container = (RelativeLayout) mLogo.getParent();
            if (container == null) {
                container = new RelativeLayout(mContext);
                mQQliveSurface.addView(container, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.removeView(mLogo);
            if (mLogoLocation != null && mLogoLocation.isShow) {
                int originWidth = mQQlivePlayer.getVideoWidth();
                int originHeight = mQQlivePlayer.getVideoHeight();
                int currentWidth = w == -1 ? mDisplayWidth : w;
                currentWidth = mSurfaceWidth > 0 ? mSurfaceWidth : currentWidth;
                int currentHeight = h == -1 ? mDisplayHeight : h;
                currentHeight = mSurfaceHeight > 0 ? mSurfaceHeight : currentHeight;
                double xRatio = 1.0 * currentWidth / originWidth;
                double yRatio = 1.0 * currentHeight / originHeight;

                int logoW = (int) (mLogoLocation.w * xRatio * 1.1);
                int logoH = (int) (mLogoLocation.h * yRatio * 1.5);
                if (logoW > ApplicationInfo.sWidthPixels * 0.25 || mLogoLocation.w > originWidth * 0.25) {
                    return;
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(logoW, logoH);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The SDK x is applied as the distance from the right edge, moved back by half the
                // extra width; the top margin is moved up by one sixth of the unenlarged height.
                lp.rightMargin = (int) (mLogoLocation.x * xRatio - (logoW / 1.1) * (1.1 - 1) / 2);
                lp.topMargin = (int) (mLogoLocation.y * yRatio - (logoH / 1.5) * 0.5 / 3);
                container.addView(mLogo, lp);
            } else {
                mQQliveSurface.removeView(container);
            }
            container.invalidate();
        } catch (Throwable e) {
            e.printStackTrace();
            printLog(TAG, "Error occured while trying to show logo.");
        }
    }

    /**
     * Resets timing and ad state but keeps mHistoryOffset, header and tailer, so a following open
     * resumes from where playback was. Also cancels the prepare timeout and returns to state 0.
     */
    private void stopPlayback_() {
        printLog(TAG, "enter stopPlayback_()");
        try {
            if (mQQlivePlayer != null) {
                printLog(TAG, "stop video play");
                mQQlivePlayer.stop();
                mQQlivePlayer = null;
                printLog(TAG, "finish release media player");
            } else {
                printLog(TAG, "mQQlivePlayer is null, already stopped");
            }
            if (mIsAdPlaying) {
                mStatistic.onAdStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDuration = 0;
        mPosition = 0;
        mPreAdDuration = 0;
        mPostRollAdDuration = 0;
        mPreAdRemainTime = -1;
        mPostRollAdRemainTime = -1;
        removeTimeout();
        setCurrState(0);
    }

    /**
     * Creates a player on the shared view, registers the listeners, and opens the source in one of
     * two ways. Live sources use "sid" as vid and "pid" (defaulting to sid) as cid with no skip
     * offsets. Other sources use qq_cid and qq_vid, with open API credentials only when the token
     * is not expired and both open_id and access_token are non-empty. The prepare timeout is armed
     * after opening.
     */
    private void startPlayer_() {
        setCurrState(1);
        try {
            TVK_PlayerConfig.setPlayerType(mDecoderType);
            TVK_PlayerConfig.setPixelFormatType(getPixelFormat());
            mQQlivePlayer = MediaPlayerFactory.getProxyFactoryInstance().createMediaPlayer(mContext,
                    (IVideoViewBase) mQQliveSurface);
            mQQlivePlayer.setOnVideoPreparedListener(mVideoPreparedListener);
            mQQlivePlayer.setOnPreAdListener(mPreAdListener);
            mQQlivePlayer.setOnPostrollAdListener(mOnPostrollAdListener);
            mQQlivePlayer.setOnErrorListener(mErrorListener);
            mQQlivePlayer.setOnInfoListener(mInfoListener);
            mQQlivePlayer.setOnCompletionListener(mCompletionListener);
            mQQlivePlayer.setOnSeekCompleteListener(mSeekCompletionListener);
            mQQlivePlayer.setOnLogoPositonlistener(mOnLogoPositonlistener);

            printLog(TAG, "startPlayer_  mSources = " + mSource);

            TVK_UserInfo userInfo = new TVK_UserInfo();
            TVK_PlayerVideoInfo playerInfo = new TVK_PlayerVideoInfo();
            userInfo.setLoginCookie("");
            userInfo.setLogintype(TVK_UserInfo.LOGINTYPE.LOGIN_QQ);

            String report = mSource.optString("report");
            mCurrDefinition = mSource.optInt("definitions");

            if ((report != null) && (report.trim().length() > 0)) {
                playerInfo.setReportExtraInfo(report);
            }

            boolean isLiveProgram = mSource.optBoolean("isLive", false);
            if (isLiveProgram) {
                String sid = mSource.optString("sid");
                String pid = mSource.optString("pid", sid);
                printLog(TAG, "pid = " + pid);

                playerInfo.setVid(sid);
                playerInfo.setCid(pid);
                playerInfo.setPlayType(1);
                mQQlivePlayer.openMediaPlayer(mContext, userInfo, playerInfo,
                        PlayerConfig.definition2String(mSource, mCurrDefinition), 0, 0);
            } else {
                int playType = mSource.optInt("type", PLAY_TYPE_NORMAL);
                String openid = mSource.optString("open_id", "");
                String token = mSource.optString("access_token", "");
                String appid = getAppId(mContext);

                if (!mTokenExpired && !isEmptyString(openid) && !isEmptyString(token)) {
                    userInfo.setOpenApi(openid, token, appid, "qzone");
                }

                if (playType == PLAY_TYPE_TRY) {
                    mHistoryOffset = 0;
                }

                playerInfo.setNeedCharge(true);
                playerInfo.setCid(mSource.optString("qq_cid"));
                playerInfo.setVid(mSource.optString("qq_vid"));
                playerInfo.setPlayType(2);

                // Example: history 0 and header 90000 set the flag, so the skip listener hears
                // about the header after prepare; history 120000 and header 90000 do not.
                if (mVideoHeader > mHistoryOffset && mVideoHeader > 0) {
                    mNotifySkipHeader = true;
                }
                // Decoder type 1 opens at zero and seeks in handlePrepared; other types start at
                // the larger of history and header, e.g. 120000 for history 120000 and header
                // 90000.
                long header = 0;
                if (mDecoderType != 1) {
                    header = mHistoryOffset > mVideoHeader ? mHistoryOffset : mVideoHeader;
                }
                mQQlivePlayer.openMediaPlayer(mContext, userInfo, playerInfo,
                        PlayerConfig.definition2String(mSource, mCurrDefinition), header, mVideoTailer);
            }

            resetTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 4 for decoder type 1 or when hasNEON is false, 1 otherwise; the value goes straight
     * to TVK_PlayerConfig.setPixelFormatType.
     */
    private int getPixelFormat() {
        if (mDecoderType == 1 ||
                !hasNEON()) {
            return 4;
        }
        return 1;
    }

    // 重新联接流媒体
    private void reconnectVideo() {
        if (isInPlaybackState()) {
            printLog(TAG, "reconnect video previous position: " + mPosition + ", history offset: " + mHistoryOffset);
            if (mPosition > mHistoryOffset) {
                mHistoryOffset = mPosition;
            }
            mStatistic.onStateChanged("pause", getCurrentTimeMillis());
            if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(null, -1);
            // A reconnect reopens the current definition through switchDefinition, which also
            // restarts the prepare timeout; back in the opening state, that timeout counts until
            // the reopened stream is prepared.
            setCurrState(1);
            switchDefinition(mCurrDefinition);
        }
    }

    private int getCurrState() {
        return mCurrState;
    }

    private void setCurrState(int state) {
        mCurrState = state;
    }

    /**
     * SDK listener objects shared by every player this instance creates; each only forwards to
     * mEventHandler except seek completion, which calls the app listener directly.
     */
    TVK_IMediaPlayer.OnCompletionListener mCompletionListener = new TVK_IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(TVK_IMediaPlayer player) {
            printLog(TAG, "receive completion message");
            sendEventMessage(MSG_COMPLETION, player, 0, 0);
        }
    };

    TVK_IMediaPlayer.OnErrorListener mErrorListener = new TVK_IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(TVK_IMediaPlayer player, int model, int what, int position, String detailInfo, Object info) {
            printLog(TAG, "receive error: " + what + ", " + position + ", " + detailInfo);
            sendEventMessage(MSG_ERROR, player, what, position);
            removeTimeout();
            return true;
        }
    };

    TVK_IMediaPlayer.OnInfoListener mInfoListener = new TVK_IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(TVK_IMediaPlayer player, int what, Object extra) {
            sendEventMessage(MSG_INFO, player, what, 0);
            return true;
        }
    };

    TVK_IMediaPlayer.OnSeekCompleteListener mSeekCompletionListener = new TVK_IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(TVK_IMediaPlayer player) {
            handleSeekCompletion();
        }
    };

    TVK_IMediaPlayer.OnVideoPreparedListener mVideoPreparedListener = new TVK_IMediaPlayer.OnVideoPreparedListener() {
        @Override
        public void onVideoPrepared(TVK_IMediaPlayer player) {
            printLog(TAG, "receive prepare message");
            sendEventMessage(MSG_PREPARED, player, 0, 0);
            removeTimeout();
        }
    };

    TVK_IMediaPlayer.OnVideoPreparingListener mVideoPreparingListener = new TVK_IMediaPlayer.OnVideoPreparingListener() {
        @Override
        public void onVideoPreparing(TVK_IMediaPlayer player) {
        }
    };

    /**
     * The ad player is started as soon as it is prepared, and the prepare timeout is cancelled
     * because an ad counts as a response from the SDK.
     */
    TVK_IMediaPlayer.OnPreAdListener mPreAdListener = new TVK_IMediaPlayer.OnPreAdListener() {
        @Override
        public void onPreAdPrepared(TVK_IMediaPlayer player, long duration) {
            printLog(TAG, "onPreAdPrepared, duration: " + duration);
            player.start();
            removeTimeout();
            mPreAdDuration = duration;
            mPreAdRemainTime = mPreAdDuration + 1000;
            sendEventMessage(MSG_PRE_AD_PREPARED, player, (int) duration, 0);
        }

        @Override
        public void onPreAdPreparing(TVK_IMediaPlayer player) {
            printLog(TAG, "onPreAdPreparing");
            mStatistic.onAdPrepare(1);
        }

        @Override
        public void onPreAdCompletion(TVK_IMediaPlayer player) {
            printLog(TAG, "onPreAdCompletion");
            mAdCallback.adTimeChanged(ONLY_SHOW_LOADING);
            mStatistic.onAdComplete();
            mStatistic.onStateChanged("url_pre_ad_completed", getCurrentTimeMillis());
        }

        @Override
        public void onPreAdError(TVK_IMediaPlayer player, int what) {
            printLog(TAG, "onPreAdError");
            mStatistic.onAdError();
            mStatistic.onStateChanged("url_pre_ad_error", getCurrentTimeMillis());
        }
    };

    TVK_IMediaPlayer.OnPostrollAdListener mOnPostrollAdListener = new TVK_IMediaPlayer.OnPostrollAdListener() {
        @Override
        public void onPostrollAdPrepared(TVK_IMediaPlayer player, long duration) {
            printLog(TAG, "postroll ad prepared, ad duration: " + duration);
            player.start();
            mPostRollAdDuration = duration;
            mPostRollAdRemainTime = mPostRollAdDuration + 1000;
            sendEventMessage(MSG_POSTROLL_AD_PREPARED, player, (int) duration, 0);
        }

        @Override
        public void onPostrollAdPreparing(TVK_IMediaPlayer mp) {
            mStatistic.onAdPrepare(2);
        }
    };

    /**
     * Only the original logo position is stored; the SDK passes height before width, and they are
     * assigned to the matching fields.
     */
    TVK_IMediaPlayer.OnLogoPositonlistener mOnLogoPositonlistener = new TVK_IMediaPlayer.OnLogoPositonlistener() {
        @Override
        public void onOriginalLogoPosition(TVK_IMediaPlayer mpImpl, int x, int y, int height, int width, boolean isShow) {
            printLog(TAG, "Xaxis:" + x + " Yaxis:" + y + " heigth:" + height + " width:" + width + " isShow:" + isShow);
            mLogoLocation.x = x;
            mLogoLocation.y = y;
            mLogoLocation.w = width;
            mLogoLocation.h = height;
            mLogoLocation.isShow = isShow;
        }

        @Override
        public void onLogoPosition(TVK_IMediaPlayer mpImpl, int x, int y, int height, int width, boolean isShow) {
        }
    };

    // 处理播放错误并上报
    private void handleError(int what, int extra) {
        mStatistic.onStateChanged("url_error", getCurrentTimeMillis());

        setCurrState(-1);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, -2005, extra);
        }
    }

    // 处理播完的动作
    private void handleCompletion(TVK_IMediaPlayer player) {
        printLog(TAG, "player completion  mNotifySkipTailer : " + mNotifySkipTailer);
        setCurrState(5);
        if (isSkipVideoTailer() && mSkipListener != null && !mNotifySkipTailer) {
            printLog(TAG, "notify skip tailer >>>> ");
            mSkipListener.onPlayToTailer(mPosition);
        } else if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(null);
        }
    }

    /**
     * Returning early for a stale player also skips the poll scheduling at the end. Otherwise it
     * resets the per-opening state, reads the duration, resumes decoder type 1 at the larger of
     * header and history through the current AbsMediaPlayer, notifies listeners and applies the
     * aspect mode. Position polling starts after 1 s, or 3 s when resuming, and the ad countdown
     * polls are stopped.
     */
    private void handlePrepared(TVK_IMediaPlayer player) {
        printLog(TAG, "player prepared");
        long timeout = GET_POSITION_INTERVAL;
        try {
            if (!player.equals(mQQlivePlayer)) {
                return;
            }

            setCurrState(2);

            if (mAdCallback != null) {
                mAdCallback.adTimeChanged(-1);
            }
            mIsSeeking = false;
            mIsPause = false;
            mIsAdPlaying = false;
            mPosition = 0;
            mBlockCount = 0;
            mPlayCount = 0;

            AbsMediaPlayer currentPlayer = AbsMediaPlayer.getCurrMediaPlayer();
            if (currentPlayer != null) {
                mDuration = currentPlayer.getDuration();
            } else {
                mDuration = mQQlivePlayer.getDuration();
            }

            if (mHistoryOffset > 0) {
                timeout = SEEK_INTERVAL;
            }

            // 此解码类型下打开时从0开始，准备好后再跳到历史位置
            if (mDecoderType == 1) {
                if (mVideoHeader > 0 && mVideoHeader > mHistoryOffset) {
                    mHistoryOffset = mVideoHeader;
                }
                printLog(TAG, "seek to history offset: " + mHistoryOffset + "        duration:  " + mDuration);
                if (mHistoryOffset > 0 && currentPlayer != null) {
                    currentPlayer.seekTo((int) mHistoryOffset);
                    mIsSeeking = true;
                }
            }

            notifySkippedVideoHeader();

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }

            setRatio(mCurrentMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHandler.removeMessages(ACTION_GET_PRE_AD_POSITION);
        mHandler.removeMessages(ACTION_GET_POSTROLL_AD_POSITION);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, timeout);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_BUFFERING_PERCENTAGE, 1000);
    }

    // 广告准备就绪后调用此方法
    private void handlePreAdPrepared() {
        printLog(TAG, "pre ad player prepared");
        mStatistic.onStateChanged("url_pre_ad_prepared", getCurrentTimeMillis());
        try {
            if (mOnPreAdPreparedListener != null) {
                mOnPreAdPreparedListener.onPreAdPrepared(null);
            }
            mIsAdPlaying = true;
            setRatio(mCurrentMode);
            mHandler.sendEmptyMessage(ACTION_GET_PRE_AD_POSITION);
            mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting mNotifySkipTailer here makes the coming completion go to the completion listener
     * rather than the tailer skip.
     */
    private void handlePostRollAdPrepared() {
        printLog(TAG, "postroll ad player prepared");
        try {
            mIsAdPlaying = true;
            mHandler.sendEmptyMessage(ACTION_GET_POSTROLL_AD_POSITION);
            mNotifySkipTailer = true;
            mOnBufferingUpdateListener.onBufferingUpdate(null, -2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleInfo(int what, int extra) {
        printLog(TAG, "player info: " + what + " " + extra);
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(null, what, extra);
        }
    }

    /**
     * Runs directly inside the SDK callback rather than through mEventHandler.
     */
    private void handleSeekCompletion() {
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(null);
        }
    }

    // 重置超时信息，启动播放超时计时
    private void resetTimeout() {
        removeTimeout();
        mHandler.sendEmptyMessageDelayed(ACTION_TIME_OUT, mPrepareTimeout);
    }

    // 移除播放超时计时
    private void removeTimeout() {
        mHandler.removeMessages(ACTION_TIME_OUT);
    }

    // 处理计时器超时计时消息
    public boolean handleTimeout() {
        boolean timedOut = false;
        removeTimeout();
        if (isInPlaybackState()) {
            printLog(TAG, "video already playing, receive timeout message, ignore!!!");
        } else {
            Message msg = Message.obtain();
            msg.obj = mQQlivePlayer;
            msg.what = MSG_ERROR;
            msg.arg1 = -2003;
            msg.arg2 = 0;
            mEventHandler.sendMessage(msg);
            timedOut = true;
        }
        return timedOut;
    }

    // 处理无效资源
    private void handleInvalidSource() {
        Message msg = Message.obtain();
        msg.what = MSG_ERROR;
        msg.arg1 = -2002;
        msg.arg2 = 0;
        mEventHandler.sendMessage(msg);
    }

    /**
     * Pending seeks are discarded first, so only the latest target of several quick calls is
     * executed.
     */
    @Override
    public void seekTo(int msec) {
        mHandler.removeMessages(ACTION_SEEK);
        Message msg = mHandler.obtainMessage(ACTION_SEEK, msec, 0);
        msg.sendToTarget();
    }

    /**
     * mSource is cleared first so a running poll cannot reconnect; queued commands and events are
     * dropped before the stop is queued, and the logo is hidden at once.
     */
    @Override
    public void stop() {
        printLog(TAG, "************* stop playback async");

        // 清空视频地址
        mSource = null;
        mHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(ACTION_STOP);
        if (mLogo != null) {
            mLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posting with no delay runs the layout after commands already queued, and removing first
     * keeps one pending layout per burst of calls.
     */
    @Override
    public void setRatio(int ratio) {
        mCurrentMode = ratio;
        mHandler.removeMessages(ACTION_RATIO);
        mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 0);
    }

    /**
     * Call before setDataSource to resume: startPlayer_ or handlePrepared use this offset when
     * opening.
     */
    @Override
    public void setHistoryPlayPostion(int offset) {
        mHistoryOffset = offset;
        printLog(TAG, "in setHistoryOffset(), set history offset to: " + mHistoryOffset);
    }

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStatistic.setOnStateChangeCallback(callback);
    }

    @Override
    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }

    @Override
    public int getDecoderType() {
        return mDecoderType;
    }

    @Override
    public void setDecoderType(int type) {
        mDecoderType = type;
    }

    /**
     * Returns 0 when no AbsMediaPlayer is current.
     */
    @Override
    public float getFrameRate() {
        AbsMediaPlayer currentPlayer = AbsMediaPlayer.getCurrMediaPlayer();
        if (currentPlayer == null) {
            return 0;
        }
        return currentPlayer.getFrameRate();
    }

    @Override
    public void setHeaders(JSONObject headers) {

    }

    @Override
    public void setOnCachingListener(MediaCachingServer.OnCachingListener l) {
    }

    @Override
    public void setVisibility(int visibility) {
    }

    @Override
    public void setOnSkipVideoHeaderAndTailerListener(OnSkipVideoHeaderAndTailerListener l) {
        mSkipListener = l;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    @Override
    public void setOnPositionChangeListener(OnPositionChangeListener l) {
        mOnPositionChangeListener = l;
    }

    /**
     * Dropping queued events keeps callbacks from the previous player from acting on the new one;
     * the open runs from the handler. A null source reports an invalid-source error instead.
     */
    @Override
    public void setDataSource(JSONObject source) {
        if (source != null) {
            mSource = source;
            mHandler.removeCallbacksAndMessages(null);
            mEventHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(ACTION_SET_URI, 0);
        } else {
            // 视频地址无效
            handleInvalidSource();
        }
    }

    @Override
    public View getVideoView() {
        return mQQliveSurface;
    }

    @Override
    public long getVideoHeader() {
        return mVideoHeader;
    }

    /**
     * Converts the tailer length into an end position, e.g. duration 3600000 and tailer 120000
     * give 3480000. Before the duration is known the result is negative and reported as 0.
     */
    @Override
    public long getVideoTailer() {
        long tailer = mVideoTailer;
        if (tailer >= 0) {
            tailer = mDuration - tailer;
        }
        return tailer < 0 ? 0 : tailer;
    }

    public void setIsSkipHeaderAndTailer(boolean isSkipHeaderAndTailer) {

    }

    /**
     * Resets both one-shot skip flags; call before setDataSource, because startPlayer_ reads
     * header and tailer when opening.
     */
    @Override
    public void setVideoHeaderAndTailer(long head, long tailer) {
        mNotifySkipHeader = false;
        mNotifySkipTailer = false;
        mVideoHeader = head;
        mVideoTailer = tailer;
        printLog(TAG, "set video header : " + mVideoHeader + "    tailer:  " + mVideoTailer);
    }

    public void setSurfaceSize(int width, int height) {
        setSurfaceSize(width, height, mCurrentMode);
    }

    /**
     * The stored size overrides display metrics in setRatio_ and setLogo; the layout is applied at
     * once and then recomputed for the aspect mode on the handler.
     */
    public void setSurfaceSize(int width, int height, int ratio) {
        Log.d(TAG, "setSurfaceSize : width : " + width + "  height:  " + height +
                "  ratio:  " + ratio);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        setLayoutParams(width, height);
        setRatio(ratio);
    }

    /**
     * Sizes the shared view and each child, centring them; the view must already have layout
     * params, and a child without FrameLayout params throws inside its own try so the remaining
     * children are still resized.
     */
    private void setLayoutParams(int width, int height) {
        try {
            Log.d(TAG, "set layout params width : " + width + "  height:  " + height);
            ViewGroup.LayoutParams lp = mQQliveSurface.getLayoutParams();
            lp.width = width;
            lp.height = height;
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
                Log.d(TAG, "set gravity center : >>>>> ");
            }
            int childSize = mQQliveSurface.getChildCount();
            Log.d(TAG, "surface size : " + childSize);
            for (int i = 0; i < childSize; i++) {
                try {
                    View child = mQQliveSurface.getChildAt(i);
                    FrameLayout.LayoutParams childLp =
                            (FrameLayout.LayoutParams) child.getLayoutParams();
                    childLp.width = width;
                    childLp.height = height;
                    childLp.gravity = Gravity.CENTER;
                    child.setLayoutParams(childLp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mQQliveSurface.setLayoutParams(lp);
            mQQliveSurface.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToVideo(Activity activity) {
    }

    @Override
    public void onDetachedFromVideo(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    /**
     * Drops pending commands and events, queues a stop, and clears the app listeners immediately,
     * before the stop runs.
     */
    public void realse() {
        printLog(TAG, "onDestroy ---");

        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(ACTION_STOP);

        mEventHandler.removeCallbacksAndMessages(null);

        mOnPositionChangeListener = null;
        mOnPreparedListener = null;
        mOnPreAdPreparedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
    }

    /**
     * Called by the ProxyMediaPlayer created in getMediaPlayer, which receives this player as its
     * listener.
     */
    @Override
    public void onGetPlayUrl(String url) {
        printLog(TAG, "on setCurrentUrl:" + url);
        mStatistic.onGetVideoUrl(url);
    }

    /**
     * True for null or zero-length strings; whitespace counts as content.
     */
    private boolean isEmptyString(String str) {
        return !(str != null && str.length() != 0);
    }

    /**
     * 获取app id
     *
     * @param context Context
     * @return 返回app id
     */
    private String getAppId(Context context) {
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                return appInfo.metaData.getString("APP_ID", "YOUR_QQ_APP_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "YOUR_QQ_APP_ID";
    }

    /**
     * No-op without a player. The restarted timeout only produces an error when the state is
     * outside playback, as after reconnectVideo sets it to 1; during normal playback a firing
     * timeout is ignored.
     */
    @Override
    public void switchDefinition(int definition) {
        if (mQQlivePlayer != null) {
            if (mLogo != null) {
                mLogo.setVisibility(View.INVISIBLE);
            }
            mCurrDefinition = definition;
            mQQlivePlayer.switchDefinition(PlayerConfig.definition2String(mSource, definition));
            resetTimeout();
        }
    }

    @Override
    public boolean canSwitchDefinition() {
        boolean isLiveProgram = mSource != null && mSource.optBoolean("isLive", false);
        // 直播且解码类型为1时，不支持切换清晰度
        return !(isLiveProgram && mDecoderType == 1);
    }

    /**
     * Returns null when the asset cannot be opened.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = mContext.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Wraps the given player so play URLs are reported back through onGetPlayUrl; a null player
     * gives null.
     */
    @Override
    public AbsMediaPlayer getMediaPlayer(AbsMediaPlayer player) {
        ProxyMediaPlayer mediaPlayer = null;
        if (player != null) {
            mediaPlayer = new ProxyMediaPlayer(player, this);
            mediaPlayer.setVideoInfo(mCurrDefinition, mSource);
        }

        return mediaPlayer;
    }

    // 验证Token
    private void checkTokenExpired() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AccountBaseInfo accountBaseInfo = TencentVideoVipMgr.getLoginUserBaseInfo(mContext);
                    if (accountBaseInfo != null && !TextUtils.isEmpty(accountBaseInfo.accessToken)) {
                        Log.d(TAG, "check the accountBaseInfo token");
                        TencentVideoVipMgr.isTokenExpired(mContext, accountBaseInfo.accessToken,
                                new TencentVideoVipMgr.OnTokenExpiredListener() {
                                    @Override
                                    public void OnTokenExpiredSuc(boolean expired) {
                                        Log.d(TAG, "OnTokenExpiredSuc is expired:" + expired);
                                        mTokenExpired = expired;
                                        if (expired) {
                                            TencentVideoVipMgr.Logout(mContext);
                                        }
                                    }

                                    @Override
                                    public void OnTokenExpiredFail(int errorCode) {
                                        Log.d(TAG, "OnTokenExpiredFail:" + errorCode);
                                        mTokenExpired = true;
                                        TencentVideoVipMgr.Logout(mContext);
                                    }
                                });
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
