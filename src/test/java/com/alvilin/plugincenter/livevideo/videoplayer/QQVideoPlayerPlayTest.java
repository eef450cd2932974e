/*
 * Plays sources through the player as a host would and checks the exact order of position and
 * buffer polls, seeks, pauses, completion, errors and statistics. Each string compares the events
 * raised during one stretch of played time. The vod and live sources, the stats list and the
 * recording server come from PlayerHost. The requests show that the second source argument picks
 * the definition: sd for 1 and hd for 2. Tests reuse one player across sources, so each step
 * depends on the state the previous step left.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.DecoderMedia;
import standin.VideoCgiServer;

/** The host plays through the plug-in: sources, controls, polls, switches, errors, resume and skipping. */
@RunWith(RobolectricTestRunner.class)
public class QQVideoPlayerPlayTest extends PlayerHost {
    @Test
    public void vodAndLiveFromTheSourceWithControlsPollsAndStatistics() throws Exception {
        QQVideoPlayer p = create(activity);
        p.setDataSource(vod("b00000multi", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 19000", next());
        // Once prepared, the player is in playback state yet not playing until start is called.
        assertTrue(p.isInPlaybackState());
        assertFalse(p.isPlaying());
        p.start();
        // the position poll each second (-2: playing on), the buffer poll every 3 s
        assertEquals("buffer -2, pos 985, buffer 0, buffer -2, pos 1985, buffer -2, pos 2985", play(3000));
        assertTrue(p.isPlaying());
        p.seekTo(10000);
        // After the seek to 10000 the polls restart from there, so the positions read 10985 and
        // 11985.
        assertEquals("seek, buffer 0, buffer -2, pos 10985, buffer -2, pos 11985", play(2000));
        p.pause();
        // While paused only the buffer poll reports, and the position stays at the last polled
        // 11985.
        assertEquals("buffer 0", play(2000));
        assertTrue(p.isPaused());
        assertEquals(11985, p.getCurrentPosition());
        p.start();
        // From 11985, the rest of the 19000 ms video runs out and ends in completion.
        assertTrue(play(8000, "completion").endsWith("pos 18985, completion")); // after the (empty) post-roll
        p.stop();
        play(0);
        // After stop the player leaves playback state and reports 0 duration, while a vod source
        // still allows definition switches.
        assertFalse(p.isInPlaybackState());
        assertEquals(0, p.getDuration());
        assertTrue(p.canSwitchDefinition());

        // Clears the history position so the live source starts at 0; its prepared duration is 0.
        p.setHistoryPlayPostion(0);
        p.setDataSource(live("100001", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 0", next());
        // A live source does not allow definition switches.
        assertFalse(p.canSwitchDefinition());
        p.start();
        assertEquals("buffer -2, pos 985, buffer 0, buffer -2, pos 1985", play(2000));
        // The 2 passed to live becomes defn=hd in the first live info request.
        assertEquals("hd", VideoCgiServer.query(server.requests("/openqq/info.zb/").get(0)).get("defn"));
        p.realse();
        // After realse, no poll fires during 3 s of play.
        assertEquals("", play(3000));
        assertFalse(p.isInPlaybackState());
        // Statistics of both runs in order; the vod run adds a second ad_prepare before the live
        // source sets its URL.
        assertEquals(Arrays.asList("url_set_to_player", "ad_prepare", "launch", "continue", "pause", "launch", "continue",
                "ad_prepare", "url_set_to_player", "ad_prepare", "launch", "continue"), stats);
    }

    @Test
    public void definitionSwitchReopensAtThePosition() throws Exception {
        QQVideoPlayer p = create(activity);
        // a host with no buffering listener: the position poll goes on all the same
        p.setOnBufferingUpdateListener(null);
        p.setDataSource(vod("a0000single", 1));
        assertEquals("ad -1", next());
        assertEquals("prepared 6000", next());
        assertTrue(p.canSwitchDefinition());
        p.start();
        play(2000);
        // Switching after about 2 s of play reopens the source at that position in hd.
        p.switchDefinition(2);
        assertEquals("ad -1", next());
        assertEquals("prepared 6000", next());
        p.start();
        // Positions continue from the switch point (2970) instead of restarting at 0.
        assertEquals("pos 2970, pos 3970", play(2000));
        List<URI> vinfo = server.requests("/getvinfo");
        // The first info request asked for sd (vod argument 1) and the reopen asked for hd.
        assertEquals("sd", VideoCgiServer.query(vinfo.get(0)).get("defn"));
        assertEquals("hd", VideoCgiServer.query(vinfo.get(1)).get("defn"));
    }

    @Test
    public void invalidSourceAndPlayerErrorReachTheErrorListener() throws Exception {
        QQVideoPlayer p = create(activity);
        // A null source fails at once with error -2005 and extra 0, logged as url_error.
        p.setDataSource(null);
        assertEquals("error -2005 0", next());
        // An unknown vid gets as far as url_set_to_player and ad_prepare before it fails with the
        // same error.
        p.setDataSource(vod("zz00unknown", 2));
        assertEquals("error -2005 0", next());
        assertFalse(p.isInPlaybackState());
        assertEquals(Arrays.asList("url_error", "url_set_to_player", "ad_prepare", "url_error"), stats);

        // the decoder fails 2 s into the play: the extra is the position it last answered
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo media = DecoderMedia.mediaInfo(source);
            // The decoder raises MEDIA_ERROR_UNKNOWN with extra -1004 at 2000 ms; the listener
            // still receives -2005.
            media.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            return media;
        });
        p.setDataSource(vod("a0000single", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 6000", next());
        p.start();
        assertEquals("buffer -2, pos 985, buffer 0, buffer -2, pos 1985, error -2005 1985", play(2500));
    }

    @Test
    public void resumeFromHistoryTrialFromTheStartAndSkippedHeaderAndTailer() throws Exception {
        QQVideoPlayer p = create(activity);
        p.setDecoderType(2);
        p.setHistoryPlayPostion(3000);
        // History 3000 with header 1000 and tailer -1: the resume starts at 3000, already past the
        // header.
        p.setVideoHeaderAndTailer(1000, -1);
        p.setDataSource(vod("a0000single", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 6000", next());
        p.start();
        // resuming, the first poll waits 3 s
        assertEquals("buffer 0, buffer -2, pos 5985, completion", play(3500, "completion"));
        // A tailer of -1 reads back as 0.
        assertEquals(0, p.getVideoTailer());

        // a trial plays from the start, here past the header, and ends at the tailer
        p.setVideoHeaderAndTailer(1000, 4000);
        // PLAY_TYPE_TRY ignores the 3000 history, starts at the 1000 header and reports it as
        // "header 1000".
        p.setDataSource(vod("a0000single", 2).put("type", QQVideoPlayer.PLAY_TYPE_TRY));
        assertEquals("ad -1", next());
        assertEquals("header 1000", next());
        assertEquals("prepared 6000", next());
        p.start();
        assertEquals("buffer -2, pos 1985, buffer 0, buffer -2, pos 2985, buffer -2, pos 3985, tailer 3985",
                play(3500, "tailer 3985")); // after the (empty) post-roll
        // The tailer reads back as 2000, which is the 6000 ms duration minus the 4000 ms tailer
        // end.
        assertEquals(2000, p.getVideoTailer());
    }
}
