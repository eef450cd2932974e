package com.alvilin.plugincenter.livevideo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.alvilin.plugincenter.livevideo.videoplayer.utils.PlayerConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.DecoderMedia;

/** Tunables from the plug-in's local config: the stall handling and the prepare timeout they drive. */
@RunWith(RobolectricTestRunner.class)
public class QQVideoPlayerConfigTest extends PlayerHost {
    /**
     * Each decoder the provider builds uses up one; 1 means only the first decoder stalls.
     */
    private int stalls = 1;
    private boolean decoderHangs;

    @After
    public void dropConfig() {
        // Removes the file and reloads, so later tests read the defaults.
        new File(activity.getCacheDir(), "paramters.xml").delete();
        PlayerConfig.readConfigsFromLocalFile(activity);
    }

    @Test
    public void stallShowsLoadingThenReconnectsAndOpeningTimesOut() throws Exception {
        JSONArray config = new JSONArray();
        String[][] values = {{"livevideo_prepare_timeout", "4000"}, {"livevideo_min_block_count", "2"},
                {"livevideo_block_count", "5"}, {"show_buffering_threshold", "2"}, {"reconnect_threshold", "5000"}};
        for (String[] v : values) {
            config.put(new JSONObject().put("name", v[0]).put("value", v[1]));
        }
        try (FileWriter w = new FileWriter(new File(activity.getCacheDir(), "paramters.xml"))) {
            w.write(config.toString());
        }
        // the plug-in reads the file on a thread of its own: this host's context lets that finish first
        Context host = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                // Gives up after 5 s; the test then runs with whatever has been loaded.
                for (long end = System.currentTimeMillis() + 5000; PlayerConfig.getStringConfig("reconnect_threshold")
                        .isEmpty() && System.currentTimeMillis() < end; ) {
                    Thread.yield();
                }
                return super.getSystemService(name);
            }
        };
        // the first decoder stalls at 3 s; once decoderHangs, decoders never get prepared
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo media = DecoderMedia.mediaInfo(source);
            if (stalls-- > 0) {
                // The underrun lasts 60000 ms, longer than this test plays, so only the reconnect
                // ends it.
                media.scheduleBufferUnderrunAtOffset(3000, 60000);
            }
            media.setPreparationDelay(decoderHangs ? -1 : 0);
            return media;
        });
        QQVideoPlayer p = create(host);
        p.setDataSource(vod("b00000multi", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 19000", next());
        p.start();
        // 701 is MediaPlayer.MEDIA_INFO_BUFFERING_START, reported when the decoder stalls at 3 s.
        assertEquals("buffer -2, pos 985, buffer 0, buffer -2, pos 1985, buffer -2, pos 2985, info 701", play(3000));
        // stalled polls: stuck at the 2nd, loading (-1) past the 2nd, reconnect at the 5th
        assertEquals("buffer 0, buffer -2, pos 3000, buffer 0, buffer -1, buffer -1, buffer -1, buffer -1, buffer 0",
                play(8000));
        // The reconnect reopens the source, so the ad callback and prepare come again.
        assertEquals("ad -1", next());
        assertEquals("prepared 19000", next());
        p.start();
        // reopened at the position; the resume waits 3 s for the first poll
        assertEquals("buffer 0, buffer -2, pos 6000, buffer 0, buffer -2, pos 7000, buffer -2, pos 8000", play(5000));
        assertEquals(Arrays.asList("url_set_to_player", "ad_prepare", "launch", "continue", "stuck_start", "pause", "launch",
                "continue"), stats);

        decoderHangs = true;
        p.setDataSource(vod("a0000single", 2));
        // Nothing is heard at 3900 ms, just under the 4000 ms prepare timeout.
        assertEquals("", play(3900));
        // The error arrives once 4000 ms have passed, inside this 200 ms step.
        assertEquals("error -2005 0", play(200));

        // a stall whose reopen never gets prepared times out as an opening does
        decoderHangs = false;
        stalls = 1;
        p.setDataSource(vod("b00000multi", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 19000", next());
        p.start();
        decoderHangs = true;
        // The stall at 3 s reaches the reconnect at the fifth poll; the reopened decoder now
        // hangs.
        assertTrue(play(11000).endsWith("buffer -1, buffer 0"));
        // The reopen times out after the same 4000 ms as an opening does.
        assertEquals("buffer 0, error -2005 0", play(4000));
    }
}
