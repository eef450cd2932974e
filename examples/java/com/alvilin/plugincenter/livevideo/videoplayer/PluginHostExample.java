/*
 * Drives the video player plug-in from a host Activity under Robolectric. It starts the video CGI
 * and ad servers, puts the player's view in the layout and registers listeners that print every
 * callback, then plays a vid, seeks, pauses, switches definition, plays a live channel and stops.
 * Time only moves when the test runs the main looper. untilPrepared waits for the prepared counter
 * to change, and play idles the looper clock for a fixed span. Every setDataSource or
 * switchDefinition is followed by untilPrepared, because playback starts only from the prepared
 * listener.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.tencent.ads.AdServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DecoderMedia;
import standin.VideoCgiServer;

/**
 * The host's part, under Robolectric: an Activity with the plug-in's view in its layout, listeners printing what
 * arrives, a catalogue vid from the stand-in video servers started on prepared, then a seek, a pause, a definition
 * switch, a live channel and a stop. Run: mvn -q test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    /**
     * Count of prepared callbacks so far; untilPrepared snapshots it and returns once the listener
     * has raised it.
     */
    private int prepared;

    @Test
    public void hostDrivesThePlugin() throws Exception {
        VideoCgiServer server = VideoCgiServer.start();
        AdServer ads = new AdServer(server); // the ad servers: a 3 s pre-roll booked for the first vid
        ads.book("b00000multi", "WL", "ad0000001a");
        DecoderMedia.install();
        try {
            // setup() takes the Activity through create, start and resume, so the view added next
            // is attached to a resumed Activity.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout layout = new FrameLayout(activity);
            activity.setContentView(layout);
            // Copies the emulated display width into the shared static before the player is
            // constructed below.
            ApplicationInfo.sWidthPixels = activity.getResources().getDisplayMetrics().widthPixels;

            final QQVideoPlayer player = new QQVideoPlayer(activity);
            layout.addView(player.getVideoView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The host starts playback itself here; the counter increment is what ends the wait in
            // untilPrepared.
            player.setOnPreparedListener(mp -> {
                print("prepared, duration " + player.getDuration() + " ms");
                prepared++;
                player.start();
            });
            player.setOnPositionChangeListener((position, duration) -> print("position " + position + " / " + duration));
            // The percent carries two markers: -1 prints "loading", -2 prints "playing", and any
            // other value such as 45 prints "buffered 45%".
            player.setOnBufferingUpdateListener((mp, percent) -> print(percent == -1 ? "loading" : percent == -2
                    ? "playing" : "buffered " + percent + "%"));
            player.setOnAdChangeCallback(time -> print("ad time " + time));
            player.setOnSeekCompleteListener(mp -> print("seek complete"));
            // print always returns true, so "&& false" prints the line and then makes the listener
            // return false, reporting the info as not handled.
            player.setOnInfoListener((mp, what, extra) -> print("info " + what) && false);
            // Returns print's true, which tells the MediaPlayer.OnErrorListener contract that the
            // error was handled.
            player.setOnErrorListener((mp, what, extra) -> print("error " + what + " at " + extra));
            player.setOnCompletionListener(mp -> print("completion"));
            player.setOnStateChangeCallback(new OnStateChangeCallback() {
                public void onStateChanged(String state, long time) {
                    print("statistic: " + state);
                }

                public void onPlayUrl(String url, long time) {
                    print("statistic: play url " + url);
                }

                public void onAdStateChanged(String state, int adType, long time, long adDuration, long adPosition) {
                    print("statistic: " + state + " of ad type " + adType);
                }
            });

            print("== setDataSource: vid b00000multi, hd");
            player.setDataSource(new JSONObject().put("qq_vid", "b00000multi").put("qq_cid", "c0000demo")
                    .put("definitions", 2));
            // The first prepared for this vid is awaited before any playback time is granted.
            untilPrepared();
            play(3000);
            print("== seekTo 10000");
            player.seekTo(10000);
            play(2000);
            print("== pause at " + player.getCurrentPosition());
            player.pause();
            play(2000);
            print("== paused: " + player.isPaused() + ", start again and switch to sd");
            player.start();
            // Issued right after start; the untilPrepared that follows expects the switch to
            // produce a fresh prepared callback.
            player.switchDefinition(1);
            untilPrepared();
            play(2000);
            print("== live channel 100001");
            // Resets the history offset to 0 before the next source is set, so no earlier offset
            // applies to the live channel.
            player.setHistoryPlayPostion(0);
            player.setDataSource(new JSONObject().put("isLive", true).put("sid", "100001").put("definitions", 2));
            untilPrepared();
            play(3000);
            print("== stop");
            player.stop();
            play(1000);
            // Reports the playback state after stop and one more second of looper time.
            print("== in playback: " + player.isInPlaybackState());
            player.realse();
        } finally {
            server.stop();
        }
    }

    /**
     * Returns true only so it can sit inside the boolean expressions of the info and error
     * listeners.
     */
    private static boolean print(String line) {
        System.out.println("[host] " + line);
        return true;
    }

    /** Runs the main looper, where the server replies arrive, until the next prepared (at most 20 s). */
    private void untilPrepared() throws InterruptedException {
        // The loop ends when the counter moves or after 20 s of wall time, returning silently on
        // timeout. Each pass grants 5 ms of looper clock and sleeps 5 ms of real time so replies
        // from other threads can arrive. With at least 5 ms of real sleep per pass, the loop runs
        // at most about 4000 passes, or about 20 s of looper clock.
        int seen = prepared;
        for (long end = System.currentTimeMillis() + 20000; prepared == seen && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); // a pre-roll plays meanwhile
            Thread.sleep(5);
        }
    }

    /** Lets the main looper's clock run on: the video plays. */
    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs each task that falls due. Unlike
        // untilPrepared, it spends no real time, so work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
