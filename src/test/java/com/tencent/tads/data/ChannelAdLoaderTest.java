/*
 * Tests feed ads through TadManager against a local AdServer. After start, channel requests reach
 * the lview path with a slot JSON of loid and comma-joined channels. The answers fill
 * ChannelAdLoader objects with stream ads, empty items or focus ads. Each test starts the manager,
 * drives requests, and reads loaders and the requests the server recorded. In finally it stops the
 * manager, flushes pending pings and stops the server, in that order, so queued reports still find
 * the server. The tests cover request batching and the skipping of recently asked channels, pv and
 * dp3 reports when a channel opens, focus rotation, and the channel cache kept across launches.
 */
package com.tencent.tads.data;

import static com.tencent.tads.SplashEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.ads.AdServer;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.cache.TadCache;
import com.tencent.tads.main.AdUtils;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.service.AdConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feed ads through TadManager: stream ads per channel, focus ads, the channel cache. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdLoaderTest {
    /**
     * Host and path of the lview requests; the server's await and count filter on it.
     */
    static final String LVIEW = "news.l.qq.com/app";

    /**
     * The slot parameter as the server sees it. For example, slot("1,4", "tv,film") gives
     * [{"loid":"1,4","channel":"tv,film"}].
     */
    static String slot(String loid, String channels) {
        return "[{\"loid\":\"" + loid + "\",\"channel\":\"" + channels + "\"}]";
    }

    /**
     * A mutable list, since updateStreamAd removes channels from the list it is given.
     */
    static ArrayList<String> list(String... channels) {
        return new ArrayList<String>(Arrays.asList(channels));
    }

    /** Fills the loader from what TadManager holds, once its stream ads have arrived (bounded). */
    static void streamAds(final ChannelAdLoader loader) throws Exception {
        // Clears and refills on each round, so the loader holds only the latest read and never the
        // same ads twice. Done once any stream ad is present; until() fails the test after about
        // 10 s.
        until(() -> {
            loader.clear();
            TadManager.getStreamAd(loader);
            return !loader.getStreamAds().isEmpty();
        });
    }

    @Test
    public void streamAdsOfTwoChannelsFillTheLoaderAtTheirPositionsWithPvAndDp3Reports() throws Exception {
        SplashEnv.init();
        AdServer server = new AdServer();
        try {
            TadManager.start(true);
            // The start itself asks for stock_msg_top with loid 1.
            assertNotNull(server.await(LVIEW, "slot", slot("1", "stock_msg_top"), 5000));
            // the start's channel was asked for within channelAdInterval: only the two others go out, together
            ArrayList<String> channels = list("news", "stock_msg_top", "sports");
            AdUtils.getInstance().updateStreamAd(channels);
            // updateStreamAd removed stock_msg_top from the caller's list, and the two channels
            // left go out in one request.
            assertEquals(list("news", "sports"), channels);
            assertNotNull(server.await(LVIEW, "slot", slot("1", "news,sports"), 5000));
            ArrayList<String> again = list("news");
            AdUtils.getInstance().updateStreamAd(again);
            // Asked again right away, news is dropped too, leaving the list empty and sending
            // nothing.
            assertTrue(again.isEmpty());

            ChannelAdLoader news = new ChannelAdLoader("news");
            streamAds(news);
            assertEquals(2, news.getStreamAds().size());
            TadOrder first = (TadOrder) news.getStreamAds().get(0), second = (TadOrder) news.getStreamAds().get(1);
            // Printed as oid, seq, index. The first ad sits at seq 3 as index 1 and the second at
            // seq 9 as index 3, while the empty item fills index 2 at seq 6.
            assertEquals("st1_news 3 1", first.oid + " " + first.seq + " " + first.index);
            assertEquals("st3_news 9 3", second.oid + " " + second.seq + " " + second.index);
            assertTrue(first.isStreamSmall());
            TadEmptyItem empty = (TadEmptyItem) news.getStreamEmptyAds().get(0);
            assertEquals("none2_news 6 2", empty.oid + " " + empty.seq + " " + empty.index);
            ChannelAdLoader sports = new ChannelAdLoader("sports");
            streamAds(sports);
            assertEquals("st1_sports", sports.getStreamAds().get(0).getOid());

            // the user opens the channel: pv reports for its ads and empty item, then the dp3 report
            AdUtils.getInstance().addChannelAd(news);
            AdUtils.getInstance().setCurChannelId("news");
            for (String oid : new String[] {"st1_news", "st3_news", "none2_news"}) {
                AdServer.Request pv = server.await("p.l.qq.com/p", "oid", oid, 5000);
                assertEquals("1", pv.params.get("exp"));
                assertEquals("news", pv.params.get("channel"));
            }
            // A wait of 0 checks only what already arrived. st3_news carries the loc Ls_news, and
            // sports, never opened, got no report.
            assertEquals("Ls_news", server.await("p.l.qq.com/p", "oid", "st3_news", 0).params.get("loc"));
            assertNull(server.await("p.l.qq.com/p", "oid", "st1_sports", 0));
            // Flushing sends the dp3 report; its JSON body's adfill array is checked for 998.
            SplashEnv.flushPings();
            // The monitor URL is taken from AdConfig, so the test builds host and path from it.
            URL monitor = new URL(AdConfig.getInstance().getMonitorUrl());
            AdServer.Request dp3 = server.await(monitor.getHost() + monitor.getPath(), null, null, 5000);
            assertTrue(new JSONObject(dp3.body).getJSONArray("adfill").toString().contains("998"));
        } finally {
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
    }

    @Test
    public void focusRequestsWithin500msGoOutTogetherRotateAndRefresh() throws Exception {
        SplashEnv.init();
        AdServer server = new AdServer();
        try {
            TadManager.start(true);
            final ChannelAdLoader tv = new ChannelAdLoader("tv"), film = new ChannelAdLoader("film");
            final int[] refreshed = new int[2];
            // tv's refresh callback asks once more for tv, this time with no callback. film is
            // asked twice, and the second callback adds 10.
            TadManager.getFocusAd(tv, () -> {
                refreshed[0]++;
                tv.clear();
                TadManager.getFocusAd(tv, null);
            });
            TadManager.getFocusAd(film, () -> refreshed[1]++);
            TadManager.getFocusAd(film, () -> refreshed[1] += 10);
            // nothing known yet: the loader holds nothing and the refresh comes with the answer
            assertTrue(tv.getFocusAds().isEmpty());
            // refreshed[1] == 1 shows that film's first callback ran and its second (+10) did not.
            until(() -> refreshed[0] == 1 && refreshed[1] == 1);
            // Both channels went out in one request with loid "1,4", and no request went out for
            // film alone.
            assertEquals(1, server.count(LVIEW, "slot", slot("1,4", "tv,film")));
            assertEquals(0, server.count(LVIEW, "slot", slot("1,4", "film")));

            // rotation starts one past the round, and the standard impression moves the round on
            assertEquals("fc2_tv", tv.getFocusAds().get(0).oid);
            // The standard exposure of fc2_tv moves the round, so a new tv loader gets fc3_tv
            // first.
            TadPing.pingExposure(tv.getFocusAds().get(0), true);
            ChannelAdLoader next = new ChannelAdLoader("tv");
            TadManager.getFocusAd(next, null);
            assertEquals("fc3_tv", next.getFocusAds().get(0).oid);
            // the stream ads came in the same answer
            streamAds(next);
            assertEquals("st1_tv", next.getStreamAds().get(0).getOid());
        } finally {
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
    }

    @Test
    public void channelCacheIsPersistedAtStopAndReloadedOnlyWhenWrittenToday() throws Exception {
        Application app = SplashEnv.init();
        AdServer server = new AdServer();
        try {
            TadManager.start(true);
            final ChannelAdLoader kept = new ChannelAdLoader("kept");
            final boolean[] refreshed = new boolean[1];
            TadManager.getFocusAd(kept, () -> refreshed[0] = true);
            // Waits for the first answer, then reads the focus ads into kept and exposes fc2_kept.
            // That exposure moves kept's focus round to 1.
            until(() -> refreshed[0]);
            TadManager.getFocusAd(kept, null);
            TadPing.pingExposure(kept.getFocusAds().get(0), true);
            // Stop writes the channel cache, which is read back below.
            TadManager.stop(true);

            TadCacheChannel saved = TadCache.readChannelCache();
            assertNotNull(saved.getChannelMap().get("kept"));
            assertNotNull(saved.getOrderMap().get("fc2_kept"));
            assertEquals(1, saved.getPlayRound().getChannelFocusRound("kept"));

            // a new launch the same day has the channel's ads without asking for them
            TadManager.start(true);
            streamAds(new ChannelAdLoader("kept"));
            // The count is still 1: the relaunch read kept from the cache and sent no request for
            // it.
            assertEquals(1, server.count(LVIEW, "slot", slot("1,4", "kept")));
            TadManager.stop(true);

            // a cache written another day is not read back
            app.getSharedPreferences("AD_MANAGER", 0).edit().putString("cache_date", "20000101").commit();
            TadManager.start(true);
            // The third stock_msg_top request, one per start, shows this start has sent its
            // request.
            until(() -> server.count(LVIEW, "slot", slot("1", "stock_msg_top")) == 3);
            ChannelAdLoader stale = new ChannelAdLoader("kept");
            TadManager.getStreamAd(stale);
            assertTrue(stale.getStreamAds().isEmpty());
        } finally {
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
    }
}
