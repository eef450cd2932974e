/*
 * Drives the player through pre-roll and post-roll ads while the test controls the main looper's
 * clock, and records two streams. Every countdown value the player reports goes into countdown;
 * each ad state, plus the prepared, completion and tailer callbacks, goes into the shared events
 * list. setUp wires every listener before any source is opened, so the first ad state already
 * lands in events. Each test compares the full recorded sequences, so an extra, missing or
 * reordered report fails it.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapperAdTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.tads.service.AdConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The plug-in's ad countdown and ad statistics over the SDK player's pre-roll and post-roll. */
@RunWith(RobolectricTestRunner.class)
public class QQVideoPlayerAdTest extends PlayerHost {
    /**
     * Every value from the ad change callback, in the order reported, e.g. 5, 4, 3, 2, 1, 0 for a
     * five-second ad.
     */
    private final List<Integer> countdown = new ArrayList<>();
    private QQVideoPlayer player;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AdConfig.class, "mAdConfig", null); // the ad SDK config of a fresh install
        TVK_SDKMgr.initSdk(activity.getApplicationContext(), "QQ_LIVE_SDK_KEY_PLACEHOLDER", "");
        player = new QQVideoPlayer(activity);
        root.addView(player.getVideoView(), new FrameLayout.LayoutParams(800, 450));
        player.setOnAdChangeCallback(countdown::add);
        player.setOnStateChangeCallback(new OnStateChangeCallback() {
            public void onStateChanged(String state, long time) {
                // Only states containing "_ad_", such as "url_pre_ad_prepared", are kept, so the
                // expected lists leave out the player's other states.
                if (state.contains("_ad_")) {
                    events.add(state);
                }
            }
            public void onPlayUrl(String url, long time) {
            }
            public void onAdStateChanged(String state, int adType, long time, long adDuration, long adPosition) {
                // Recorded as state, ad type and ad duration, e.g. "ad_start 1 5000"; in these
                // tests type 1 comes with the pre-roll and type 2 with the post-roll.
                events.add(state + " " + adType + " " + adDuration);
            }
        });
        // Starting inside the prepared callback lets the main video run right after the pre-roll
        // without the test calling start.
        player.setOnPreparedListener(mp -> {
            events.add("prepared");
            player.start();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> { });
        player.setOnCompletionListener(mp -> events.add("completion"));
        player.setOnSkipVideoHeaderAndTailerListener(new AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener() {
            public void onSeekToHeader(long header) {
            }
            public void onPlayToTailer(long position) {
                events.add("tailer");
            }
        });
    }

    @After
    public void tearDown() {
        // Idling after stop runs whatever the stop posted, so it cannot spill into the next test.
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run in steps (idle only when step is 0) until the event comes; the ad servers answer meanwhile. */
    private void until(String event, long step) throws InterruptedException {
        // Each round checks a 20 s real-time deadline, moves the looper clock by step milliseconds
        // (0 runs only what is due now), then sleeps 5 ms of real time so other threads can
        // answer.
        for (long end = System.currentTimeMillis() + 20000; !events.contains(event); Thread.sleep(5)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    private void open(String vid) throws Exception {
        player.setDataSource(new JSONObject().put("qq_vid", vid).put("qq_cid", "cover1"));
    }

    @Test
    public void preRollCountsDownToTheVideoAndSkipEndsItEarly() throws Exception {
        ads.book("c00preroll2", "WL", "ad0000001a", "ad0000002b");
        open("c00preroll2");
        until("url_pre_ad_prepared", 0); // the clock stands while the ad servers answer
        until("prepared", 200);
        // With the clock stepping 200 ms, the 5000 ms ad counts 5 down to 0 once a second, then
        // -200, -300 and -1 follow before the video is prepared.
        assertEquals(List.of(5, 4, 3, 2, 1, 0, -200, -300, -1), countdown);
        assertEquals(List.of("ad_prepare 1 0", "ad_start 1 5000", "url_pre_ad_prepared", "ad_complete 1 5000",
                "url_pre_ad_completed", "prepared"), events);

        events.clear();
        countdown.clear();
        ads.book("b00000multi", "WL", "ad0000001a", "ad0000002b");
        open("b00000multi");
        until("url_pre_ad_prepared", 0);
        // One second into the ad, so one countdown step (5 to 4) has passed before the skip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The skip label is found by its text and clicked through its parent view.
        TextView skip = find(player.getVideoView(), TextView.class, "会员跳过广告");
        ((View) skip.getParent()).performClick();
        until("prepared", 0);
        assertEquals(List.of(5, 4, -300, -1), countdown); // the video is prepared before the next poll
        // Skipping still reports ad_complete with the full 5000 ms duration, so the events match
        // those of the unskipped run.
        assertEquals(List.of("ad_prepare 1 0", "ad_start 1 5000", "url_pre_ad_prepared", "ad_complete 1 5000",
                "url_pre_ad_completed", "prepared"), events);
    }

    @Test
    public void postRollCountsDownAfterTheVideoThenCompletes() throws Exception {
        ads.book("a0000single", "WH", "ad0000002b");
        player.setVideoHeaderAndTailer(0, 4000); // the play ends at 4 s
        open("a0000single");
        until("prepared", 0); // no pre-roll for it: straight on
        until("completion", 200);
        // The first -1 comes before the video, which has no pre-roll; the 2000 ms post-roll then
        // counts 2, 1, 0 and ends on -1.
        assertEquals(List.of(-1, 2, 1, 0, -1), countdown);
        // ad_prepare 1 0 is still reported for the pre-roll slot that has no ad, ahead of the
        // post-roll's type-2 states.
        assertEquals(List.of("ad_prepare 1 0", "prepared", "ad_prepare 2 0", "ad_start 2 2000", "ad_complete 2 2000",
                "completion"), events);
    }
}
