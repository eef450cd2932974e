/*
 * Launches TVK_MediaPlayerActivity with a vid and definition in its intent. It then checks that
 * the activity puts a video view in its content, starts playback through the local CGI server,
 * reports position and duration, and stops playing once destroyed. The server is stopped in a
 * finally block, so a failed assertion does not leave it running.
 */
package com.tencent.qqlive.mediaplayer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DecoderMedia;
import standin.VideoCgiServer;

@RunWith(RobolectricTestRunner.class)
public class TVK_MediaPlayerActivityTest {

    @Test
    public void startsPlaybackOfTheVideoInItsIntent() throws Exception {
        VideoCgiServer server = VideoCgiServer.start();
        try {
            DecoderMedia.install();
            // The static server time is reset to 0 so a value left by another test in the process
            // does not apply here.
            MediaPlayerConfig.ServerTimeInfo.svrTime = 0;
            Context app = RuntimeEnvironment.getApplication();
            TVK_SDKMgr.initSdk(app, "QQ_LIVE_SDK_KEY_PLACEHOLDER", "");
            Intent intent = new Intent(app, TVK_MediaPlayerActivity.class).putExtra("vid", "b00000multi")
                    .putExtra("definition", "hd");
            ActivityController<TVK_MediaPlayerActivity> controller =
                    Robolectric.buildActivity(TVK_MediaPlayerActivity.class, intent).setup();
            TVK_MediaPlayerActivity activity = controller.get();
            assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof IVideoViewBase);
            // This polls for up to 20 s of real time, idling the main looper on each pass, because
            // Robolectric runs posted main-thread work only when the looper is idled.
            for (long end = System.currentTimeMillis() + 20000; !activity.mediaPlayer.isPlaying() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // Advancing the looper clock by exactly 1500 ms is what lets the position be asserted
            // as exactly 1500.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(activity.mediaPlayer.isPlaying());
            assertEquals(1500, activity.mediaPlayer.getCurrentPostion());
            assertEquals(19000, activity.mediaPlayer.getDuration());

            // Driving the activity through pause, stop and destroy must leave the player not
            // playing.
            controller.pause().stop().destroy();
            assertFalse(activity.mediaPlayer.isPlaying());
        } finally {
            server.stop();
        }
    }
}
