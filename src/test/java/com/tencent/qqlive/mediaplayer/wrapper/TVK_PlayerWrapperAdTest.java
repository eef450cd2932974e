/*
 * Plays TVK_PlayerWrapper as a host would, through pre-roll ad breaks in a Robolectric activity,
 * with VideoCgiServer serving the video CGI and an AdServer on top of it recording the ad requests
 * and pings. Each test books ad orders for a vid and opens it with open(). It then reads the
 * host's events in order with next(), moves playback on with play() (both from
 * TVK_PlayerWrapperTest), and waits for a request to an ad host by path and parameter with
 * ads.await. The cases cover no order, a failing ad video, exposure pings and the monitor report,
 * click-through to a browser or landing page, and a hidden detail button with destroy.
 */
package com.tencent.qqlive.mediaplayer.wrapper;

import static com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapperTest.next;
import static com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapperTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.ads.AdServer;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.AdView;
import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerVideoInfo;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.api.TVK_UserInfo;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.DecoderMedia;
import standin.VideoCgiServer;

/** The player as the ad SDK's AdListener: pre-roll breaks before the video, with the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TVK_PlayerWrapperAdTest {
    /**
     * Synchronized so that callbacks from any thread the player uses can append while next()
     * reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private VideoCgiServer server;
    private AdServer ads;
    private Activity activity;
    private FrameLayout root;
    private TVK_IMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = VideoCgiServer.start();
        ads = new AdServer(server);
        DecoderMedia.install();
        // mAdConfig is static and would otherwise carry over from an earlier test.
        ReflectionHelpers.setStaticField(AdConfig.class, "mAdConfig", null); // the ad SDK config of a fresh install
        // The static server time is cleared for the same reason.
        MediaPlayerConfig.ServerTimeInfo.svrTime = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        TVK_SDKMgr.initSdk(activity.getApplicationContext(), "QQ_LIVE_SDK_KEY_PLACEHOLDER", "");
    }

    @After
    public void tearDown() {
        // player is set only in open(), so every test must call open() before tearDown runs.
        player.stop();
        server.stop();
    }

    /** Opens the vid with a host that starts the pre-roll and the video once each is prepared. */
    private void open(String vid) {
        IVideoViewBase view = MediaPlayerFactory.getProxyFactoryInstance().createVideoView(activity);
        root.addView((View) view, new FrameLayout.LayoutParams(800, 450));
        // The subclass records each ticker list the wrapper receives.
        player = new TVK_PlayerWrapper(activity, view) {
            @Override
            public void onGetTickerInfoList(ArrayList<AdTickerInfo> tickerInfoList) {
                events.add("tickers " + tickerInfoList);
            }
        };
        player.setOnVideoPreparedListener(mp -> events.add("prepared " + mp.getDuration()));
        player.setOnPreAdListener(new TVK_IMediaPlayer.OnPreAdListener() {
            public void onPreAdPreparing(TVK_IMediaPlayer mp) {
                events.add("ad preparing");
            }
            public void onPreAdPrepared(TVK_IMediaPlayer mp, long totalTimeMs) {
                events.add("ad prepared " + totalTimeMs);
                // The ad starts only when the host calls start here; tests that play through a
                // break rely on it.
                mp.start();
            }
            public void onPreAdCompletion(TVK_IMediaPlayer mp) {
                events.add("ad completion");
            }
            public void onPreAdError(TVK_IMediaPlayer mp, int what) {
                events.add("ad error " + what);
            }
        });
        TVK_PlayerVideoInfo info = new TVK_PlayerVideoInfo();
        info.setVid(vid);
        info.setCid("cover1");
        player.openMediaPlayer(activity, new TVK_UserInfo(), info, "sd", 0, 0);
    }

    @Test
    public void noAdGoesStraightOnWithTheTickerPointsOfItsOrder() throws Exception {
        // b00000multi has no booked order, so no ad prepared event comes between ad preparing and
        // the video's prepared.
        open("b00000multi");
        assertEquals("ad preparing", next(events));
        // mid-roll points at the clip joins 4, 8, 12, 16 s; the default config keeps those from 10 s on
        assertEquals("tickers [4:-1@12000#2, 4:-1@16000#3]", next(events));
        assertEquals("prepared 19000", next(events));
        // The ad request carries the cid set in open() as coverid.
        assertEquals("cover1", ads.await("lives.l.qq.com/livemsg", "ad_type", "WL", 0).params.get("coverid"));
        assertNotNull(ads.await("livep.l.qq.com/livemsg", "oid", "1", 5000)); // the empty order's ping
        // The monitor report is sent even when the order is empty.
        assertNotNull(ads.await("dp3.qq.com/qqvideo/", null, null, 5000));
    }

    @Test
    public void anAdWhoseVideoFailsGoesStraightOn() throws Exception {
        ads.book("a0000single", "WL", "ad00gone01"); // the CDN has no such video
        open("a0000single");
        assertEquals("ad preparing", next(events));
        assertEquals("tickers []", next(events));
        // The failed item gives ad error 1, and the video is prepared without any ad prepared
        // event.
        assertEquals("ad error 1", next(events));
        assertEquals("prepared 6000", next(events));
        assertEquals("204", ads.await("livep.l.qq.com/livemsg", "step", "200", 5000).params.get("l")); // player failed
    }

    @Test
    public void exposurePingsAtEachItemsReportTimeAndTheMonitorReportAtDestroy() throws Exception {
        ads.book("c00preroll1", "WL", "ad0000001a", "ad0000002b");
        open("c00preroll1");
        assertEquals("ad preparing", next(events));
        assertEquals("tickers []", next(events));
        // 5000 ms is the length of the whole break of two items.
        assertEquals("ad prepared 5000", next(events));
        // the countdown thread polls the position every 200 ms of real time
        play(1500);
        AdServer.Request first = ads.await("livep.l.qq.com/livemsg", "lcount", "1", 5000);
        // Each exposure ping's t is at least 1000 ms, and the first ping carries the vid of the
        // video.
        assertTrue(first.toString(), Integer.parseInt(first.params.get("t")) >= 1000);
        assertEquals("c00preroll1", first.params.get("vid"));
        play(3000);
        AdServer.Request second = ads.await("livep.l.qq.com/livemsg", "lcount", "2", 5000);
        assertTrue(second.toString(), Integer.parseInt(second.params.get("t")) >= 1000);
        // No monitor report arrives yet while the break is still running.
        assertEquals(null, ads.await("dp3.qq.com/qqvideo/", null, null, 0));
        play(1000);
        assertEquals("ad completion", next(events));
        assertEquals("prepared 6000", next(events));
        JSONObject monitor = new JSONObject(ads.await("dp3.qq.com/qqvideo/", null, null, 5000).body);
        // There is one stat entry per booked item, and adStat names the video.
        assertEquals(2, monitor.getJSONArray("mediaItemsStat").length());
        assertEquals("c00preroll1", monitor.getJSONObject("adStat").getString("mvid"));
    }

    /**
     * Runs the main looper until the countdown thread has the detail button shown (its fade-in moves the
     * clock on by some 0.8 s) and clicks it.
     */
    private void clickDetail() throws InterruptedException {
        // Sleeping 20 ms of real time per round gives the countdown thread time to act, and idling
        // runs whatever it posted to the main looper; after 5 s the test fails.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The button is looked up by its label text.
            Button b = find(root, Button.class, "详情点击");
            if (b != null && b.getVisibility() == View.VISIBLE) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no detail button");
    }

    /**
     * Walks the tree under v with SplashEnv.find for a view of the given type and, when text is
     * not null, with exactly that text. A non-null text needs a type that is a TextView, since the
     * predicate casts to it.
     */
    public static <T extends View> T find(View v, Class<T> type, String text) {
        return type.cast(SplashEnv.find(v, x -> type.isInstance(x)
                && (text == null || text.equals(String.valueOf(((TextView) x).getText())))));
    }

    @Test
    public void clickThroughOpensTheBrowserOrTheLandingPageWithTheClickPing() throws Exception {
        ads.book("a0000single", "WL", "ad0000002b", "ad0000001a");
        // Only ad0000002b is set to open in the browser, so the second click, on ad0000001a, opens
        // the landing page.
        ads.openInBrowser("ad0000002b");
        open("a0000single");
        assertEquals("ad preparing", next(events));
        assertEquals("tickers []", next(events));
        assertEquals("ad prepared 5000", next(events));
        play(600); // the button shows from half a second of an item on
        clickDetail();
        // The shadow application records the activity started for the click, here a VIEW intent to
        // the click URL.
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://c.l.qq.com/lclick?oid="));
        String clicked = browser.getData().getQueryParameter("oid");
        // The click URL carries the same vid as the ad request.
        assertEquals(ads.await("lives.l.qq.com/livemsg", null, null, 0).params.get("vid"), browser.getData().getQueryParameter("vid"));
        // The click is also pinged to the tracker with that item's oid.
        assertNotNull(ads.await("click.tracker.test/c", "oid", clicked, 5000));

        // Subtracting the current position makes the ad clock land on 3100 ms, so the first item
        // here is 2000 ms long.
        play(3100 - player.getAdCurrentPosition()); // 1.1 s into the second item, opened in the landing page
        assertNotNull(ads.await("livep.l.qq.com/livemsg", "lcount", "2", 5000)); // the countdown thread is on it
        clickDetail();
        // The landing page is a WebView somewhere under the content view, and its last loaded URL
        // is the click URL.
        WebView page = find(activity.findViewById(android.R.id.content), WebView.class, null);
        Uri landing = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/lclick", landing.getPath());
        String landed = landing.getQueryParameter("oid");
        // A different oid shows that this click belongs to the second item.
        assertNotEquals(clicked, landed);
        assertNotNull(ads.await("click.tracker.test/c", "oid", landed, 5000));
        // the ad holds while its page is open and goes on when the page closes
        long held = player.getAdCurrentPosition();
        play(500);
        assertEquals(held, player.getAdCurrentPosition());
        find(activity.findViewById(android.R.id.content), AdPage.class, null).closeLandingView();
        play(500);
        // After the page closes, the same 500 ms moves the position on.
        assertTrue(player.getAdCurrentPosition() > held);
    }

    @Test
    public void aRichMediaPageKeepsTheDetailButtonHiddenAndDestroyEndsTheCountdown() throws Exception {
        ads.book("a0000single", "WL", "ad0000002b", "ad0000001a");
        open("a0000single");
        assertEquals("ad preparing", next(events));
        assertEquals("tickers []", next(events));
        assertEquals("ad prepared 5000", next(events));
        AdView adView = find(activity.findViewById(android.R.id.content), AdView.class, null);
        // After this call the detail button is expected to stay hidden past the time it would
        // show.
        adView.setObjectViewable(2, false);
        play(1500);
        assertNotNull(ads.await("livep.l.qq.com/livemsg", "lcount", "1", 5000)); // past the button's time
        play(100);
        // detailButton is read by reflection.
        assertNotEquals(View.VISIBLE, ((Button) ReflectionHelpers.getField(adView, "detailButton")).getVisibility());

        // The countdown thread is taken before destroy so the test can wait up to 2 s for it to
        // end.
        Thread countdown = ReflectionHelpers.getField(adView, "mCountDownThread");
        adView.destroy(); // as a host does with the break still on
        countdown.join(2000);
        assertFalse(countdown.isAlive());
    }
}
