/*
 * Exercises the video player end to end under Robolectric. Each test builds a view and a player
 * through the proxy factory, gives the view a surface, and registers listeners that append one
 * string per callback to the shared events list. It then opens a vid with openMediaPlayer. The CGI
 * server started in setUp answers the info requests, and the replies reach the player on the main
 * looper. For that reason next() idles that looper until an event arrives, while play() advances
 * its clock so the decoder's position moves. The assertions read events in order (logo, then
 * prepared, then seek, completion or error) and query the player's position, size and playing
 * state.
 */
package com.tencent.qqlive.mediaplayer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.httpproxy.facade.ProxyInitializer;
import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerVideoInfo;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.api.TVK_UserInfo;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.report.MtaStatConfig;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.DecoderMedia;
import standin.VideoCgiServer;

/** Drives the player as QQVideoPlayer does: factory view and player, listeners, openMediaPlayer, then the controls. */
@RunWith(RobolectricTestRunner.class)
public class TVK_PlayerWrapperTest {
    /**
     * Filled by the listener lambdas in open() and drained oldest first by next(). An empty list
     * after a step means no callback fired in it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Started in setUp and stopped in tearDown. Tests read the request URIs it recorded to check
     * what the player asked for.
     */
    private VideoCgiServer server;
    /**
     * Host layout for every video view that open() creates. Views are only added, never removed,
     * so all players of a test sit in it.
     */
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        server = VideoCgiServer.start();
        DecoderMedia.install();
        // Static server time, set to 0 so each test begins from the same value.
        MediaPlayerConfig.ServerTimeInfo.svrTime = 0;
        // setup() takes the Activity through create, start and resume, so the views added to root
        // sit in a resumed Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        TVK_SDKMgr.setDebugEnable(true);
        // Runs after setDebugEnable. The first test checks that the wrapper, the proxy and the
        // stat config report themselves ready after this call.
        TVK_SDKMgr.initSdk(activity.getApplicationContext(), "QQ_LIVE_SDK_KEY_PLACEHOLDER", "");
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the server never outlives its test.
        server.stop();
    }

    /**
     * Builds a view and a player, wires every listener into events and opens the vid. start and
     * end form the play range in ms, and 0, 0 opens the whole video. playType 2 is used for vod
     * and 1 for live. Opening is asynchronous, so callers must run next() to see the callbacks.
     */
    private TVK_IMediaPlayer open(String vid, String definition, int playType, long start, long end) {
        IVideoViewBase view = MediaPlayerFactory.getProxyFactoryInstance().createVideoView(root.getContext());
        root.addView((View) view, new FrameLayout.LayoutParams(800, 450));
        // no compositor here: the test gives the view its surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getCurrentDisplayView()).getFakeSurfaceHolder();
        // Calls surfaceCreated on each registered callback by hand. Without this, no callback
        // hears of a surface.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // A static player type, set before each createMediaPlayer call.
        TVK_PlayerConfig.setPlayerType(1);
        TVK_IMediaPlayer player = MediaPlayerFactory.getProxyFactoryInstance().createMediaPlayer(root.getContext(), view);
        // Each listener formats its callback as one string, so assertions compare whole lines,
        // e.g. "prepared 6000" for a 6 s vod.
        player.setOnVideoPreparedListener(mp -> events.add("prepared " + mp.getDuration()));
        player.setOnErrorListener((mp, model, what, position, detail, info) -> events.add("error " + model + " " + what + " " + detail));
        player.setOnCompletionListener(mp -> events.add("completion " + mp.getCurrentPostion()));
        player.setOnSeekCompleteListener(mp -> events.add("seek " + mp.getCurrentPostion()));
        // Only the original logo position is recorded, as x,y,w,h. The callback passes h before w,
        // so "logo 24,16,96,40 true" means width 96 and height 40.
        player.setOnLogoPositonlistener(new TVK_IMediaPlayer.OnLogoPositonlistener() {
            public void onOriginalLogoPosition(TVK_IMediaPlayer mp, int x, int y, int h, int w, boolean show) {
                events.add("logo " + x + "," + y + "," + w + "," + h + " " + show);
            }
            public void onLogoPosition(TVK_IMediaPlayer mp, int x, int y, int h, int w, boolean show) {
            }
        });
        TVK_UserInfo user = new TVK_UserInfo();
        user.setLoginCookie("");
        user.setLogintype(TVK_UserInfo.LOGINTYPE.LOGIN_QQ);
        TVK_PlayerVideoInfo info = new TVK_PlayerVideoInfo();
        info.setVid(vid);
        info.setCid(vid);
        info.setPlayType(playType);
        // Only play type 2 is flagged as charged; live (1) is not.
        info.setNeedCharge(playType == 2);
        player.openMediaPlayer(root.getContext(), user, info, definition, start, end);
        return player;
    }

    /** Runs the main looper, where the CGI replies arrive, until the next event; null after 20 s. */
    public static String next(List<String> events) throws InterruptedException {
        // Polls every 5 ms of wall time, idling the main looper each round so queued replies get
        // delivered. It stops as soon as one event exists or 20 s have passed.
        for (long end = System.currentTimeMillis() + 20000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns the oldest event, so callers see callbacks in the order they fired. A timeout
        // gives null, which fails any assertEquals against a string.
        return events.isEmpty() ? null : events.remove(0);
    }

    private String next() throws InterruptedException {
        return next(events);
    }

    /** Lets the clock run: the decoder plays on. */
    static void play(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span. A call of
        // 2000 on a playing vod moves its position from 0 to 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void vodOpensPlaysPausesSeeksThroughClipsAndStops() throws Exception {
        assertTrue(PlayerWrapper.isReady());
        assertTrue(ProxyInitializer.isInitialized());
        assertTrue(MtaStatConfig.initialized);

        TVK_IMediaPlayer player = open("a0000single", "hd", 2, 0, 0);
        // The logo callback comes before prepared.
        assertEquals("logo 24,16,96,40 true", next());
        assertEquals("prepared 6000", next());
        assertEquals(1280, player.getVideoWidth());
        assertEquals(-1, player.getAdCurrentPosition());
        player.start();
        play(2000);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPostion());
        player.pause();
        // While paused, 1000 ms more leaves the position at 2000.
        play(1000);
        assertFalse(player.isPlaying());
        assertEquals(2000, player.getCurrentPostion());
        player.seekTo(4500);
        assertEquals("seek 4500", next());
        player.stop();
        // After stop, 3000 ms of clock brings no completion or any other event.
        play(3000);
        assertTrue(events.isEmpty());

        // five clips of 4, 4, 4, 4 and 3 s, played one after the other
        player = open("b00000multi", "sd", 2, 0, 0);
        assertEquals("logo 24,16,96,40 true", next());
        // 19000 is 4+4+4+4+3 s, the clip lengths summed.
        assertEquals("prepared 19000", next());
        assertEquals(360, player.getVideoHeight());
        player.start();
        play(5000);
        assertEquals(5000, player.getCurrentPostion());
        // 13500 falls in the fourth clip (12000 to 16000). The next 6000 ms pass the 19000 end, so
        // completion reports 19000, not 19500.
        player.seekTo(13500);
        assertEquals("seek 13500", next());
        play(6000);
        assertEquals("completion 19000", next());
        assertFalse(player.isPlaying());
        player.stop();
    }

    @Test
    public void liveOpensFromTheLiveInfoCgiOfTheHostConfig() throws Exception {
        // Saved before the host config changes them and restored in finally, so later tests see
        // the original live info URLs.
        String[] saved = {UrlConfig.URL_GET_LIVE_INFO, UrlConfig.URL_GET_LIVE_INFO_ALT};
        TVK_SDKMgr.setHostConfigBeforeInitSDK("{\"player_host_config\":{\"zb_cgi_host\":\"http://zb.test/openqq/info.zb/\"}}");
        try {
            TVK_IMediaPlayer player = open("100001", "hd", 1, 0, 0);
            assertEquals("logo 30,20,80,40 true", next());
            // A live stream reports a duration of 0.
            assertEquals("prepared 0", next());
            URI asked = server.requests("/openqq/info.zb/").get(0);
            assertEquals("zb.test", asked.getHost());
            // The definition passed to open goes out as the defn query parameter of the live info
            // request.
            assertEquals("hd", VideoCgiServer.query(asked).get("defn"));
            player.start();
            play(3000);
            // A live position still follows the looper clock: 3000 ms of play gives 3000.
            assertEquals(3000, player.getCurrentPostion());
            player.stop();

            open("100009", "hd", 1, 0, 0);
            // A live id the server doesn't know fails like a vod one: model 1, code 10006, with
            // the server's message as detail.
            assertEquals("error 1 10006 " + VideoCgiServer.EM_UNKNOWN_VID, next());
        } finally {
            UrlConfig.URL_GET_LIVE_INFO = saved[0];
            UrlConfig.URL_GET_LIVE_INFO_ALT = saved[1];
        }
    }

    @Test
    public void switchDefinitionReopensAtThePositionAndPreparesAgain() throws Exception {
        TVK_IMediaPlayer player = open("a0000single", "sd", 2, 0, 0);
        assertEquals("logo 24,16,96,40 true", next());
        assertEquals("prepared 6000", next());
        assertEquals(640, player.getVideoWidth());
        player.start();
        play(2500);
        // The switch reopens the vid, so a second logo and prepared pair follows.
        player.switchDefinition("hd");
        assertEquals("logo 24,16,96,40 true", next());
        assertEquals("prepared 6000", next());
        List<URI> vinfo = server.requests("/getvinfo");
        // The latest getvinfo request carries the new definition.
        assertEquals("hd", VideoCgiServer.query(vinfo.get(vinfo.size() - 1)).get("defn"));
        assertEquals(1280, player.getVideoWidth());
        // The position from before the switch, 2500, is kept.
        assertEquals(2500, player.getCurrentPostion());
        play(1000);
        assertTrue(player.isPlaying());
        // Playback goes on by itself after the switch: 1000 ms more gives 3500.
        assertEquals(3500, player.getCurrentPostion());
        player.stop();
    }

    @Test
    public void unknownVidFailsAndPlayCompletesAtTheEndPosition() throws Exception {
        open("zz00unknown", "hd", 2, 0, 0);
        assertEquals("error 1 10006 " + VideoCgiServer.EM_UNKNOWN_VID, next());

        // Range 1000 to 3000: prepared puts the position at the start, 1000. 2500 ms of play would
        // pass the end at 3500, so completion reports 3000 instead.
        TVK_IMediaPlayer player = open("a0000single", "hd", 2, 1000, 3000);
        assertEquals("logo 24,16,96,40 true", next());
        assertEquals("prepared 6000", next());
        assertEquals(1000, player.getCurrentPostion());
        player.start();
        play(2500);
        assertEquals("completion 3000", next());
        assertFalse(player.isPlaying());
        player.stop();
    }
}
