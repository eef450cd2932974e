package com.alvilin.plugincenter.livevideo.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.tencent.ads.AdServer;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapperTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.DecoderMedia;
import standin.VideoCgiServer;

/** The host's part for the tests: an Activity, the stand-in servers, the plug-in in its layout, listeners noting what arrives. */
public abstract class PlayerHost {
    /**
     * A synchronized list, because the polling loops read it while listeners add to it. The other
     * lists are only read after the looper has run.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected final List<String> stats = new ArrayList<>();
    protected VideoCgiServer server;
    protected AdServer ads;
    protected Activity activity;
    protected FrameLayout root;

    @Before
    public void startHost() throws Exception {
        server = VideoCgiServer.start();
        ads = new AdServer(server); // the ad servers: with no ad booked, each open goes straight on
        DecoderMedia.install();
        // Static, so it is reset for each test; otherwise a server time left by one test would
        // reach the next.
        MediaPlayerConfig.ServerTimeInfo.svrTime = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Static host screen width read by the plug-in. One test lowers it, so it is set again
        // before each test.
        ApplicationInfo.sWidthPixels = 1280;
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected QQVideoPlayer create(Context context) {
        final QQVideoPlayer p = new QQVideoPlayer(context);
        // -1 by -1 is MATCH_PARENT in both directions.
        root.addView(p.getVideoView(), new FrameLayout.LayoutParams(-1, -1));
        // The tests compare these strings exactly once joined, so changing a format breaks their
        // assertions.
        p.setOnBufferingUpdateListener((mp, percent) -> events.add("buffer " + percent));
        p.setOnAdChangeCallback(time -> events.add("ad " + time));
        p.setOnPreparedListener(mp -> events.add("prepared " + p.getDuration()));
        p.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        p.setOnCompletionListener(mp -> events.add("completion"));
        p.setOnSeekCompleteListener(mp -> events.add("seek"));
        p.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        p.setOnPositionChangeListener((position, duration) -> events.add("pos " + position));
        p.setOnSkipVideoHeaderAndTailerListener(new AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener() {
            public void onSeekToHeader(long header) {
                events.add("header " + header);
            }

            public void onPlayToTailer(long position) {
                events.add("tailer " + position);
            }
        });
        p.setOnStateChangeCallback(new OnStateChangeCallback() {
            public void onStateChanged(String state, long time) {
                stats.add(state);
            }

            public void onPlayUrl(String url, long time) {
                stats.add("url " + url);
            }

            public void onAdStateChanged(String state, int adType, long time, long adDuration, long adPosition) {
                stats.add(state);
            }
        });
        return p;
    }

    /**
     * For example, vod("a1", 2) gives {"qq_vid":"a1","qq_cid":"ca1","definitions":2}.
     */
    static JSONObject vod(String vid, int definition) throws Exception {
        return new JSONObject().put("qq_vid", vid).put("qq_cid", "c" + vid).put("definitions", definition);
    }

    static JSONObject live(String channel, int definition) throws Exception {
        return new JSONObject().put("isLive", true).put("sid", channel).put("definitions", definition);
    }

    /** Runs the main looper, where the CGI replies arrive, until a listener hears something; null after 20 s. */
    protected String next() throws InterruptedException {
        return TVK_PlayerWrapperTest.next(events);
    }

    /** Lets ms pass on the main looper's clock; returns what the listeners heard meanwhile, and forgets it. */
    protected String play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Joined with ", "; gives the empty string when nothing was heard.
        String heard = String.join(", ", events);
        events.clear();
        return heard;
    }

    /**
     * play(ms), then waits (bounded) for the event that ends it when it hasn't come yet: one that follows a
     * request to the stand-ins (e.g. the post-roll's) may arrive during the play or after it.
     */
    protected String play(long ms, String last) throws InterruptedException {
        String heard = play(ms);
        // If next() times out, the result ends in ", null", which fails the caller's comparison.
        return heard.endsWith(last) ? heard : heard + ", " + next();
    }
}
