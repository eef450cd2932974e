/*
 * openMediaPlayer either opens the video at once or, when a pre-roll listener is set, first runs
 * an ad break and opens the video when it ends. open() cancels any proxy task and decoder, moves
 * openSeq on and asks for the play info; the answer fills clipUrls, clipStarts and duration and
 * then calls openClip. Only one MediaPlayer plays the video at a time; when a clip completes, the
 * next clip opens, and after the last one complete() runs a post-roll or the completion listener.
 * pendingPosition answers for the decoder whenever the decoder can't be asked, and playing records
 * the host's wish, so a clip that prepares later starts on its own. The endCheck timer ends the
 * play at the skip-end position.
 */
package com.tencent.qqlive.mediaplayer.wrapper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;
import com.tencent.httpproxy.XmlPlayInfo;
import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.FactoryManager;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerVideoInfo;
import com.tencent.qqlive.mediaplayer.api.TVK_UserInfo;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.http.FileParams;
import com.tencent.qqlive.mediaplayer.http.TextHttpCallback;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.NetworkErrorCodes;
import com.tencent.qqlive.mediaplayer.util.UrlUtils;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The SDK's player. A VOD's play info comes from the download proxy's task
 * (FactoryManager.getProxy().startTask): its file path is the CLIPMP4 list of the video's clips.
 * A live channel's comes from the live info CGI (UrlConfig.URL_GET_LIVE_INFO): one stream. The
 * clips play one after another in android.media.MediaPlayer on the video view's render object,
 * positions counted over the whole list. Work and callbacks run on the looper of the thread that
 * created the player.
 * For a host that hears of them (OnPreAdListener, OnPostrollAdListener), a pre-roll plays before the
 * video and a post-roll after it: the ad SDK's AdView loads the break for the vid and shows over the
 * video view, this player being its AdListener; the break's items play one after another in their
 * own MediaPlayer once the host starts the break (start() on ad prepared). No ad, or a failed one,
 * goes straight on.
 *
 * It also holds the logcat switch that TVK_SDKMgr.setDebugEnable sets and MediaLog reads.
 */
public class TVK_PlayerWrapper implements TVK_IMediaPlayer, AdListener {
    /**
     * Static, so one switch serves every player; volatile so that MediaLog reads the latest value
     * on any thread.
     */
    private static volatile boolean logEnabled = false;
    private static final String FILE = "TVK_PlayerWrapper.java";
    private static final String TAG = "MediaPlayerMgr";
    // the model of an error: the play info (proxy task or live CGI), or the decoder
    private static final int MODEL_PLAY_INFO = 1;
    private static final int MODEL_DECODER = 2;

    private final Context context;
    // the context the host opens videos with (its activity): ad views and their landing pages show there
    private Context hostContext;
    private final IVideoViewBase videoView;
    private final Handler handler;

    private OnVideoPreparedListener preparedListener;
    private OnPreAdListener preAdListener;
    private OnPostrollAdListener postrollAdListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnCompletionListener completionListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnLogoPositonlistener logoListener;

    private TVK_UserInfo userInfo;
    private TVK_PlayerVideoInfo videoInfo;
    private String definition;
    private long endPosition;
    /**
     * -1 while no proxy task runs; release() cancels the task and resets this.
     */
    private int taskId = -1;
    // counts the opens; a live info reply for an older one is dropped
    private int openSeq = 0;

    private final List<String> clipUrls = new ArrayList<String>();
    // where each clip starts in the video, ms
    private final List<Long> clipStarts = new ArrayList<Long>();
    // the sum of the clips; 0 for live
    private long duration;
    private MediaPlayer decoder;
    private int clipIndex;
    // the position answered while the decoder prepares, seeks or has failed
    private long pendingPosition;
    private boolean decoderReady;
    private boolean seekPending;
    private boolean notifySeek;
    // the prepared listener has been told of this open
    private boolean prepared;
    // started and not paused, completed or failed
    private boolean playing;
    private int bufferPercent;

    // the ad break loading or playing (AdView.TYPE_LOADING or TYPE_POSTROLL); null adView when none
    private AdView adView;
    private int adType;
    // the break's items, null while it loads
    private AdVideoItem[] adItems;
    private int adIndex;
    // where the playing item starts in the break, ms
    private int adItemStart;
    private MediaPlayer adDecoder;
    private boolean adReady;
    // the host has started the break
    private boolean adStarted;

    public static void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public TVK_PlayerWrapper(Context context, IVideoViewBase videoView) {
        // Only the application context is kept here, for the live info request; hostContext, set
        // on each open, is the one the ad views use.
        this.context = context.getApplicationContext();
        this.videoView = videoView;
        // A thread with no looper falls back to the main looper, so every handler post lands on
        // one thread.
        Looper looper = Looper.myLooper();
        handler = new Handler(null != looper ? looper : Looper.getMainLooper());
        // Registered here and removed in stop(), so surface changes reach the decoders until then.
        videoView.addViewCallBack(viewCallBack);
    }

    @Override
    public void openMediaPlayer(Context context, TVK_UserInfo userInfo, TVK_PlayerVideoInfo videoInfo,
            String definition, long startPosMs, long skipEndPosMs) {
        MediaLog.print(FILE, 0, 40, TAG, "openMediaPlayer, vid: " + videoInfo.getVid() + ", type: "
                + videoInfo.getPlayType() + ", definition: " + definition + ", start: " + startPosMs + ", end: " + skipEndPosMs);
        this.hostContext = context;
        this.userInfo = userInfo;
        this.videoInfo = videoInfo;
        this.definition = definition;
        endPosition = skipEndPosMs;
        // Nothing plays until the host calls start(); a clip that prepares first then waits.
        playing = false;
        // A break left over from an earlier open is skipped with OTHER_REASON before this open
        // decides whether to load one.
        endAdView(AdView.SkipCause.OTHER_REASON);
        if (null == preAdListener) {
            open(startPosMs);
            return;
        }
        // The pre-roll path does open()'s teardown itself: the old task and decoder go, and
        // openSeq moves on so that a late live reply for the old open is dropped. The start
        // position waits in pendingPosition until endAd opens the video.
        release();
        openSeq++;
        pendingPosition = startPosMs;
        preAdListener.onPreAdPreparing(this);
        loadAd(AdView.TYPE_LOADING);
    }

    /**
     * Asks AdView for the vid's ad break of the type; its items or its failure come to the AdListener.
     */
    private void loadAd(int type) {
        adType = type;
        // A new AdView for each break, made in the host's context.
        adView = new AdView(hostContext);
        adView.setAdListener(this);
        adView.loadAd(new AdRequest(videoInfo.getVid(), videoInfo.getCid(), type));
    }

    /**
     * The video has played to its end: a post-roll first when the host hears of one, then completion.
     */
    private void complete() {
        if (null == postrollAdListener) {
            if (null != completionListener) {
                completionListener.onCompletion(this);
            }
            return;
        }
        // The position is saved before the decoder goes, so getCurrentPostion still answers the
        // end point during the post-roll.
        pendingPosition = getCurrentPostion();
        releaseDecoder();
        postrollAdListener.onPostrollAdPreparing(this);
        loadAd(AdView.TYPE_POSTROLL);
    }

    /**
     * Synchronized with getAdCurrentPosition and holdAd, which AdView may call from its own
     * threads.
     */
    private synchronized void playAdItem(int index) {
        releaseAdDecoder();
        adIndex = index;
        adItemStart = 0;
        // An item starts where the items before it end: durations 15000 and 30000 put item 2 at
        // 45000 ms.
        for (int i = 0; i < index; i++) {
            adItemStart += adItems[i].getDuration();
        }
        adDecoder = new MediaPlayer();
        adDecoder.setOnPreparedListener(adDecoderListener);
        adDecoder.setOnCompletionListener(adDecoderListener);
        adDecoder.setOnErrorListener(adDecoderListener);
        try {
            attachSurface(adDecoder);
            // Only the first URL of the item is played.
            adDecoder.setDataSource(adItems[index].getUrlList().get(0));
            adDecoder.prepareAsync();
        } catch (Exception e) {
            MediaLog.warn(TAG, e, "playAdItem");
            // A failed setup ends the whole break, not just this item.
            adFailed(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    private synchronized void releaseAdDecoder() {
        if (null != adDecoder) {
            adDecoder.release();
            adDecoder = null;
        }
        adReady = false;
    }

    /**
     * Tells AdView the break ends for the cause (when one is loading or playing) and drops it.
     */
    private synchronized void endAdView(AdView.SkipCause cause) {
        // A null cause ends the break without telling AdView; endAd passes null when the break
        // finished or AdView reported the failure itself.
        if (null != adView && null != cause) {
            adView.informAdSkipped(cause);
        }
        releaseAdDecoder();
        adView = null;
        adItems = null;
        adStarted = false;
    }

    /**
     * The break is over: after a pre-roll the video opens, after a post-roll the play completes.
     */
    private void endAd(AdView.SkipCause cause) {
        int type = adType;
        endAdView(cause);
        // For a pre-roll, pendingPosition still holds the start position from openMediaPlayer,
        // unless the host has called seekTo since.
        if (AdView.TYPE_LOADING == type) {
            open(pendingPosition);
        } else if (null != completionListener) {
            completionListener.onCompletion(this);
        }
    }

    private void adFailed(int what) {
        MediaLog.print(FILE, 0, 10, TAG, "ad failed: " + what);
        // Only a pre-roll has an error callback; a failed post-roll goes straight on to
        // completion.
        if (AdView.TYPE_LOADING == adType) {
            preAdListener.onPreAdError(this, what);
        }
        endAd(AdView.SkipCause.PLAY_FAILED);
    }

    private void skipAd(AdView.SkipCause cause) {
        // A skip that arrives while the break is still loading is ignored, because adItems is set
        // only once the items arrive.
        if (null != adItems) {
            if (AdView.TYPE_LOADING == adType) {
                preAdListener.onPreAdCompletion(this);
            }
            endAd(cause);
        }
    }

    /**
     * Drops the current play info and decoder and asks for the play info again, to start at
     * position.
     */
    private void open(long position) {
        // Every open starts from nothing: the timer, the proxy task and the decoder are dropped,
        // and openSeq moves on so that live replies meant for an earlier open are ignored.
        release();
        openSeq++;
        prepared = false;
        notifySeek = false;
        pendingPosition = position;
        clipUrls.clear();
        clipStarts.clear();
        duration = 0;
        // The view's pixel format comes from TVK_PlayerConfig and is set before any decoder
        // attaches.
        videoView.setSurfaceHolderFormat(TVK_PlayerConfig.getPixelFormatType());
        // Play type 1 goes to the live info CGI; every other type goes through a proxy task.
        if (1 == videoInfo.getPlayType()) {
            requestLiveInfo(openSeq, false);
            return;
        }
        ProxyFacade proxy = FactoryManager.getProxy();
        // The controller gets the task's play info and errors on the proxy's thread and posts them
        // to this one.
        proxy.setController(controller);
        proxy.setDataDir(userInfo.getLoginCookie());
        proxy.setUserInfo(userInfo.getOpenId(), userInfo.getAccessToken(), userInfo.getAppId(), userInfo.getPf());
        try {
            taskId = proxy.startTask(videoInfo.getPlayType(), "", videoInfo.getVid(), "", videoInfo.isNeedCharge(), false,
                    definition, videoInfo.getPlayType(), null);
        } catch (Exception e) {
            MediaLog.warn(TAG, e, "startTask");
            // A task that fails to start reports error 30004; taskId stays -1, so no play info is
            // accepted afterwards.
            error(MODEL_PLAY_INFO, 30004, String.valueOf(e));
        }
    }

    /**
     * The task's play info: the logo from the getvinfo reply, the clips from the CLIPMP4 list
     * (each URL followed by its non-empty URLPARAMs, DURATION in microseconds).
     */
    private void onPlayInfo(int id, MediaInfo info) {
        // Replies for a cancelled or earlier task are dropped.
        if (id != taskId) {
            return;
        }
        try {
            notifyLogo(new XmlPlayInfo(info.getXml(), 0).getLogo());
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                    new StringReader(FactoryManager.getProxy().getFilePath(id, false)))).getDocumentElement();
            NodeList clips = root.getElementsByTagName("CLIPINFO");
            for (int i = 0; i < clips.getLength(); i++) {
                Element clip = (Element) clips.item(i);
                // The URL and its params are joined with no separator between them, and empty
                // params are skipped: params "a=1", "" and "b=2" add "a=1&b=2" to the URL.
                StringBuilder url = new StringBuilder(clip.getElementsByTagName("URL").item(0).getTextContent());
                NodeList params = clip.getElementsByTagName("URLPARAM");
                String separator = "";
                for (int j = 0; j < params.getLength(); j++) {
                    String param = params.item(j).getTextContent();
                    if (!param.isEmpty()) {
                        url.append(separator).append(param);
                        separator = "&";
                    }
                }
                clipUrls.add(url.toString());
                // Each clip starts where the ones before it end: durations of 300000000 and
                // 120000000 µs make the starts 0 and 300000 and the duration 420000 ms.
                clipStarts.add(duration);
                duration += Long.parseLong(clip.getElementsByTagName("DURATION").item(0).getTextContent()) / 1000;
            }
        } catch (Exception e) {
            // A parse failure, a missing element or a bad number all report error 40000 with the
            // exception text.
            error(MODEL_PLAY_INFO, 40000, String.valueOf(e));
            return;
        }
        // The saved position picks the clip; onPrepared then seeks to the offset inside it.
        openClip(clipAt(pendingPosition), pendingPosition);
    }

    private void requestLiveInfo(final int seq, final boolean backup) {
        FileParams params = new FileParams(null);
        params.put("cnlid", videoInfo.getVid());
        params.put("defn", definition);
        params.put("otype", "json");
        params.put("platform", PlayerInfoUtil.getPlatform());
        params.put("sdtfrom", PlayerInfoUtil.getSdtfrom());
        params.put("guid", TencentVideo.getStaGuid());
        // The backup URL is used only for the retry after the first request fails.
        String url = backup ? UrlConfig.URL_GET_LIVE_INFO_ALT : UrlConfig.URL_GET_LIVE_INFO;
        UrlUtils.sendRequest(context, url, null, params, "liveinfo", new TextHttpCallback("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MediaLog.print(FILE, 0, 40, TAG, "[liveinfo]return = " + responseString);
                // A reply for an earlier open, or one after stop(), is dropped: the seq captured
                // with the request no longer matches.
                if (seq != openSeq) {
                    return;
                }
                try {
                    JSONObject live = new JSONObject(responseString);
                    // Any status other than "o" is an error, with the reply's em value as the
                    // detail.
                    if (!"o".equals(live.optString("s"))) {
                        error(MODEL_PLAY_INFO, 10006, String.valueOf(live.optInt("em")));
                        return;
                    }
                    JSONObject logo = live.optJSONObject("logo");
                    notifyLogo(null == logo ? null
                            : new int[] {logo.getInt("x"), logo.getInt("y"), logo.getInt("w"), logo.getInt("h")});
                    // A live stream is a single clip that starts at 0, and duration stays 0.
                    clipUrls.add(live.getString("playurl"));
                    clipStarts.add(0L);
                } catch (Exception e) {
                    error(MODEL_PLAY_INFO, 40000, String.valueOf(e));
                    return;
                }
                openClip(0, 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (seq != openSeq) {
                    return;
                }
                // The first failure retries with the backup URL under the same seq; only a failure
                // of the backup reports 10001 with the network error code.
                if (!backup) {
                    requestLiveInfo(seq, true);
                } else {
                    error(MODEL_PLAY_INFO, 10001, String.valueOf(NetworkErrorCodes.toErrorCode(throwable)));
                }
            }
        });
    }

    private void notifyLogo(int[] logo) {
        if (null != logoListener) {
            // Without a logo, all four numbers are 0 and the last flag is false.
            logoListener.onOriginalLogoPosition(this, null == logo ? 0 : logo[0], null == logo ? 0 : logo[1],
                    null == logo ? 0 : logo[3], null == logo ? 0 : logo[2], null != logo);
        }
    }

    private int clipAt(long position) {
        // Scans for the last clip whose start is <= position: starts 0, 300000 and 420000 with
        // position 350000 give index 1. A negative position, or no clips at all, gives 0.
        int index = 0;
        while (index + 1 < clipStarts.size() && clipStarts.get(index + 1) <= position) {
            index++;
        }
        return index;
    }

    /**
     * A new decoder for the clip, to start at position (in the video).
     */
    private void openClip(int index, long position) {
        // Only one decoder exists at a time: the previous clip's decoder is released before the
        // next one is made.
        releaseDecoder();
        clipIndex = index;
        // Stored so that onPrepared can seek to this position minus the clip's start.
        pendingPosition = position;
        decoder = new MediaPlayer();
        decoder.setOnPreparedListener(decoderListener);
        decoder.setOnCompletionListener(decoderListener);
        decoder.setOnSeekCompleteListener(decoderListener);
        decoder.setOnErrorListener(decoderListener);
        decoder.setOnInfoListener(decoderListener);
        decoder.setOnBufferingUpdateListener(decoderListener);
        decoder.setOnVideoSizeChangedListener(decoderListener);
        // Setup errors reach the error listener as decoder errors; failures of the asynchronous
        // prepare arrive in onError.
        try {
            attachSurface(decoder);
            decoder.setDataSource(clipUrls.get(index));
            decoder.prepareAsync();
        } catch (Exception e) {
            MediaLog.warn(TAG, e, "openClip");
            error(MODEL_DECODER, MediaPlayer.MEDIA_ERROR_UNKNOWN, String.valueOf(e));
        }
    }

    private void attachSurface(MediaPlayer mp) {
        Object target = videoView.getRenderObject();
        // SurfaceView variants hand out a SurfaceHolder, and TextureView variants a
        // SurfaceTexture, which is wrapped in a new Surface. Any other object attaches nothing,
        // and onSurfaceCreated attaches the decoder later.
        if (target instanceof SurfaceHolder) {
            mp.setDisplay((SurfaceHolder) target);
        } else if (target instanceof SurfaceTexture) {
            mp.setSurface(new Surface((SurfaceTexture) target));
        }
    }

    private void release() {
        // The end timer goes too, so it can't fire against the next open.
        handler.removeCallbacks(endCheck);
        if (-1 != taskId) {
            FactoryManager.getProxy().cancelTask(taskId);
            taskId = -1;
        }
        releaseDecoder();
    }

    private void releaseDecoder() {
        if (null != decoder) {
            decoder.release();
            decoder = null;
        }
        // Reset together with the decoder so that nothing calls into a released MediaPlayer;
        // positions then come from pendingPosition.
        decoderReady = false;
        seekPending = false;
    }

    private void error(int model, int what, String detail) {
        MediaLog.print(FILE, 0, 10, TAG, "error, model: " + model + ", what: " + what + ", detail: " + detail);
        playing = false;
        handler.removeCallbacks(endCheck);
        if (null != errorListener) {
            // The position comes from getCurrentPostion, so after a decoder error it is the last
            // one the decoder answered.
            errorListener.onError(this, model, what, (int) getCurrentPostion(), detail, null);
        }
    }

    /**
     * Completes playback at the end position given to openMediaPlayer, while playing.
     */
    private void scheduleEnd() {
        // Replaces any earlier timer, so at most one end check is pending.
        handler.removeCallbacks(endCheck);
        if (playing && endPosition > 0) {
            // Fires when the position should reach the end: at 95000 ms with an end of 100000 the
            // check runs in 5000 ms, and a position already past the end gives a delay of 0.
            handler.postDelayed(endCheck, Math.max(0, endPosition - getCurrentPostion()));
        }
    }

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            // Playback can fall behind the clock while buffering or seeking, so the check re-arms
            // until the position really reaches the end.
            if (getCurrentPostion() < endPosition) {
                scheduleEnd();
                return;
            }
            // Pausing first stops the decoder and clears the timer before the post-roll or the
            // completion.
            pause();
            complete();
        }
    };

    private final DecoderListener decoderListener = new DecoderListener();

    private class DecoderListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            decoderReady = true;
            // The wanted position's offset inside this clip; it is 0 when a clip follows on from
            // the previous one.
            long offset = pendingPosition - clipStarts.get(clipIndex);
            // notifySeek forces the seek even at offset 0, so a host seek to the very start of a
            // clip still gets onSeekComplete.
            if (offset > 0 || notifySeek) {
                seekPending = true;
                mp.seekTo((int) offset);
            }
            // Read before the prepared listener runs: a start() made inside that callback starts
            // the decoder itself, so the decoder isn't started a second time here.
            boolean resume = playing;
            if (!prepared) {
                prepared = true;
                if (null != preparedListener) {
                    preparedListener.onVideoPrepared(TVK_PlayerWrapper.this);
                }
            }
            // The mp == decoder check skips a callback from a decoder that has since been
            // replaced.
            if (resume && mp == decoder) {
                mp.start();
                scheduleEnd();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clips chain: the next one opens at its own start, and because playing stays true,
            // its onPrepared starts it.
            if (clipIndex + 1 < clipUrls.size()) {
                openClip(clipIndex + 1, clipStarts.get(clipIndex + 1));
                return;
            }
            playing = false;
            handler.removeCallbacks(endCheck);
            complete();
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Positions come from the decoder again, and the end timer is re-armed for the new
            // position.
            seekPending = false;
            scheduleEnd();
            if (notifySeek) {
                notifySeek = false;
                if (null != seekCompleteListener) {
                    seekCompleteListener.onSeekComplete(TVK_PlayerWrapper.this);
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // a decoder in error answers no position: the error carries the last one it answered
            decoderReady = false;
            error(MODEL_DECODER, what, String.valueOf(extra));
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returns false (not handled) when there is no info listener.
            return null != infoListener && infoListener.onInfo(TVK_PlayerWrapper.this, what, extra);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercent = percent;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoView.setFixedSize(width, height);
        }
    }

    private final AdDecoderListener adDecoderListener = new AdDecoderListener();

    /**
     * The ad items' decoder: the first item prepared is the break prepared (AdView and the host are
     * told, with the break's duration); each item completed plays the next, the last ends the break.
     */
    private class AdDecoderListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            adReady = true;
            // Items after the first start on prepare only when the host has started the break; the
            // break's prepared callbacks fire just once, for item 0.
            if (adIndex > 0) {
                if (adStarted) {
                    mp.start();
                }
                return;
            }
            // AdView is told once per break, and the host then gets the sum of the items'
            // durations.
            adView.informAdPrepared();
            long total = 0;
            for (AdVideoItem item : adItems) {
                total += item.getDuration();
            }
            if (AdView.TYPE_LOADING == adType) {
                preAdListener.onPreAdPrepared(TVK_PlayerWrapper.this, total);
            } else {
                postrollAdListener.onPostrollAdPrepared(TVK_PlayerWrapper.this, total);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (adIndex + 1 < adItems.length) {
                playAdItem(adIndex + 1);
                return;
            }
            // The last item has finished: AdView is told, and endAd(null) moves on to the video or
            // to completion with no skip cause.
            adView.informAdFinished();
            if (AdView.TYPE_LOADING == adType) {
                preAdListener.onPreAdCompletion(TVK_PlayerWrapper.this);
            }
            endAd(null);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            adFailed(what);
            return true;
        }
    }

    private final IVideoViewBase.IVideoViewCallBack viewCallBack = new IVideoViewBase.IVideoViewCallBack() {
        @Override
        public void onSurfaceCreated(Object holder) {
            // A new surface is attached to whichever decoders exist at the time.
            if (null != decoder) {
                attachSurface(decoder);
            }
            if (null != adDecoder) {
                attachSurface(adDecoder);
            }
        }

        @Override
        public void onSurfaceChanged(Object holder) {
        }

        @Override
        public void onSurfaceDestory(Object holder) {
            if (null != decoder) {
                decoder.setDisplay(null);
            }
            if (null != adDecoder) {
                adDecoder.setDisplay(null);
            }
        }
    };

    /**
     * Hears of the proxy's task on the proxy's thread and hands the result to the player's.
     */
    private final DownloadController controller = new DownloadController() {
        @Override
        public void setMediaInfo(final int id, final MediaInfo info) {
            // Posted so the play info is handled on the player's thread, the only one that touches
            // the clip lists.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPlayInfo(id, info);
                }
            });
        }

        @Override
        public void setSegment(final int id, final int errno) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An error for a task that has since been cancelled or replaced is dropped.
                    if (id == taskId) {
                        error(MODEL_PLAY_INFO, errno, String.valueOf(FactoryManager.getProxy().getErrorCode(id)));
                    }
                }
            });
        }

        // Only setMediaInfo and setSegment act; the remaining methods answer 0 or do nothing.
        @Override
        public int getState() {
            return 0;
        }

        @Override
        public long getDownloadedBytes() {
            return 0;
        }

        @Override
        public long getTotalBytes() {
            return 0;
        }

        @Override
        public long getSpeed() {
            return 0;
        }

        @Override
        public void setUrl(String url) {
        }

        @Override
        public void setRetryCount(int count) {
        }

        @Override
        public void setSavePath(String path) {
        }

        @Override
        public void setMaxSpeed(int maxSpeed) {
        }

        @Override
        public void setThreadCount(int threadCount) {
        }

        @Override
        public void setRange(int begin, int end) {
        }

        @Override
        public void setProperty(String tag, String value) {
        }

        @Override
        public void setParamInt(String key, int value) {
        }

        @Override
        public void setPriority(int priority) {
        }
    };

    @Override
    public void start() {
        // While a break exists, start and pause act on the ad. adStarted records the host's wish,
        // and a later item starts on prepare only when it is set.
        if (null != adView) {
            adStarted = true;
            if (adReady) {
                adDecoder.start();
            }
            return;
        }
        // playing records the wish even before the decoder is ready; onPrepared then starts the
        // decoder.
        playing = true;
        if (decoderReady) {
            decoder.start();
            scheduleEnd();
        }
    }

    @Override
    public void pause() {
        if (null != adView) {
            adStarted = false;
            if (adReady) {
                adDecoder.pause();
            }
            return;
        }
        playing = false;
        handler.removeCallbacks(endCheck);
        // A decoder that is still preparing isn't paused; onPrepared sees playing false and leaves
        // it stopped.
        if (decoderReady) {
            decoder.pause();
        }
    }

    @Override
    public void stop() {
        MediaLog.print(FILE, 0, 40, TAG, "stop");
        playing = false;
        // Moves the sequence on so that a live reply still in flight is dropped.
        openSeq++;
        release();
        endAdView(AdView.SkipCause.USER_RETURN);
        // The view callback added by the constructor goes here, and no later open adds it back.
        videoView.removeViewCallBack(viewCallBack);
    }

    /**
     * Seeks in the playing clip, or opens the clip holding the position; before the play info
     * has come, the video opens there.
     */
    @Override
    public void seekTo(int positionMs) {
        // Set before the early return, so the seek-complete callback still fires when the clip
        // later prepares at this position.
        notifySeek = true;
        pendingPosition = positionMs;
        if (clipUrls.isEmpty()) {
            return;
        }
        int index = clipAt(positionMs);
        // In the same clip with the decoder ready, the seek happens in place; otherwise a new
        // decoder opens at the position and onPrepared seeks inside it.
        if (index == clipIndex && decoderReady) {
            seekPending = true;
            decoder.seekTo((int) (positionMs - clipStarts.get(index)));
        } else {
            openClip(index, positionMs);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPostion() {
        // While the decoder prepares or seeks, or has failed, the last known or requested position
        // is answered.
        if (decoderReady && !seekPending) {
            // kept for when the decoder answers no more
            pendingPosition = clipStarts.get(clipIndex) + decoder.getCurrentPosition();
        }
        return pendingPosition;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public synchronized long getAdCurrentPosition() {
        if (null == adItems) {
            return -1;
        }
        // Start of the current item plus the position inside it, or -1 while there are no items;
        // e.g. 4000 ms into item 2 after items of 15000 and 30000 gives 49000.
        return adItemStart + (adReady ? adDecoder.getCurrentPosition() : 0);
    }

    @Override
    public int getBufferPercent() {
        return bufferPercent;
    }

    @Override
    public int getVideoWidth() {
        // 0 until the decoder is prepared.
        return decoderReady ? decoder.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return decoderReady ? decoder.getVideoHeight() : 0;
    }

    @Override
    public void setXYaxis(int XYaxis) {
        videoView.setXYaxis(XYaxis);
    }

    @Override
    public void switchDefinition(String definition) {
        MediaLog.print(FILE, 0, 40, TAG, "switchDefinition: " + definition);
        this.definition = definition;
        // A definition change reopens the whole video at the current position through open(), with
        // no pre-roll.
        open(getCurrentPostion());
    }

    @Override
    public void setOnVideoPreparedListener(OnVideoPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnPreAdListener(OnPreAdListener listener) {
        preAdListener = listener;
    }

    @Override
    public void setOnPostrollAdListener(OnPostrollAdListener listener) {
        postrollAdListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnLogoPositonlistener(OnLogoPositonlistener listener) {
        logoListener = listener;
    }

    // AdListener: AdView calls from its loading and countdown threads and from the UI thread; the
    // break moves on on the player's thread

    @Override
    public int getDevice() {
        return 0;
    }

    @Override
    public void onFailed(final ErrorCode errorCode) {
        MediaLog.print(FILE, 0, 40, TAG, "no ad: " + errorCode.getCode() + " " + errorCode.getMsg());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ignored once the break has ended or its items have already arrived.
                if (null == adView || null != adItems) {
                    return;
                }
                if (101 == errorCode.getCode()) {
                    // an empty order: AdView waits to be told the video goes on
                    if (AdView.TYPE_LOADING == adType) {
                        adView.informVideoPlayed();
                    } else {
                        adView.informVideoFinished();
                    }
                } else if (AdView.TYPE_LOADING == adType) {
                    preAdListener.onPreAdError(TVK_PlayerWrapper.this, errorCode.getCode());
                }
                // Either way, the break ends with no skip cause and the video opens or completes.
                endAd(null);
            }
        });
    }

    @Override
    public void onReceiveAd(final AdVideoItem[] adVideoItems, int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first delivery for the current break is used.
                if (null != adView && null == adItems) {
                    adItems = adVideoItems;
                    // The ad view is laid over the video view, which has to be a ViewGroup for
                    // this cast.
                    adView.attachTo((ViewGroup) videoView);
                    playAdItem(0);
                }
            }
        });
    }

    @Override
    public void onGetTickerInfoList(ArrayList<AdTickerInfo> tickerInfoList) {
        MediaLog.print(FILE, 0, 40, TAG, "ad ticker points: " + tickerInfoList);
    }

    @Override
    public int reportPlayPosition() {
        // AdView reads the break position through this; it is -1 while there are no items.
        return (int) getAdCurrentPosition();
    }

    @Override
    public void onSkipAdClicked() {
        postSkipAd(AdView.SkipCause.USER_SKIP);
    }

    @Override
    public void onForceSkipAd() {
        postSkipAd(AdView.SkipCause.FORCE_SKIP);
    }

    /**
     * AdView calls the skip callbacks on its own threads, so the skip itself runs on the player's
     * thread.
     */
    private void postSkipAd(final AdView.SkipCause cause) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                skipAd(cause);
            }
        });
    }

    @Override
    public void onReturnClicked() {
    }

    @Override
    public void onFullScreenClicked() {
    }

    @Override
    public void onLandingViewWillPresent() {
    }

    @Override
    public void onLandingViewPresented() {
        holdAd(true);
    }

    @Override
    public void onLandingViewClosed() {
        holdAd(false);
    }

    @Override
    public void onPauseAdApplied() {
        holdAd(true);
    }

    @Override
    public void onResumeAdApplied() {
        holdAd(false);
    }

    /**
     * Pauses the ad's decoder while its landing page is open or the ad asks; it goes on after, when the host
     * had started it.
     */
    private synchronized void holdAd(boolean hold) {
        // A hold pauses the ad; letting go resumes it only when the host had started the break, so
        // a break the host paused stays paused after the landing page closes.
        if (adReady && hold) {
            adDecoder.pause();
        } else if (adReady && adStarted) {
            adDecoder.start();
        }
    }

    @Override
    public void onIvbDestoryed() {
    }
}
