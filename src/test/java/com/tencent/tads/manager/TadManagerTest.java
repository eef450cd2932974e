/*
 * Tests the static TadManager against the test's AdServer, whose await returns a recorded request
 * that matches a path, a parameter and a value. The first test starts the SDK through SplashEnv
 * and checks the sdkconfig and lview requests and the cached order list. It then stops and starts
 * activities to show that going to the background stops the manager and coming back restarts it
 * with the same network receivers. The second test sets a rotation and a pv cap on the server and
 * walks getSplashAd through image, video, H5, an empty slot and a capped order. It then removes an
 * H5 order's files and checks the host hears of no ad, and runs a real-time lview. Both tests end
 * with stop(true), flushPings and a server stop, so later tests start from a stopped SDK.
 */
package com.tencent.tads.manager;

import static com.tencent.tads.SplashEnv.startAndPreload;
import static com.tencent.tads.SplashEnv.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.tencent.ads.AdServer;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.cache.TadCache;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.fodder.TadH5Manager;
import com.tencent.tads.fodder.TadImageManager;
import com.tencent.tads.main.AdUtils;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ISplashAd;
import com.tencent.tads.utility.TadUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TadManagerTest {
    @Test
    public void startPreloadsSplashStopPersistsAndAppSwitchRestarts() throws Exception {
        Application app = SplashEnv.init();
        AdServer server = new AdServer();
        try {
            // an Activity started before the SDK: its stop is no switch to the background
            ActivityController<Activity> before = Robolectric.buildActivity(Activity.class).setup();
            startAndPreload(app, server, "img1", "vid1", "h51");
            assertTrue(TadManager.isRunning());
            assertNotNull(server.await("dp3.qq.com/dynamic/", "get_type", "sdkconfig", 5000));
            AdServer.Request lview = server.await("news.l.qq.com/app", "adtype", "2", 0);
            // The slot parameter is JSON text; the preloading lview carries loid 0, while the
            // real-time lview's exposure in the next test carries loid 2.
            assertTrue(lview.params.get("slot").contains("\"loid\":\"0\""));
            // The splash cache is keyed by today's date, and its order array keeps the sequence
            // passed to startAndPreload.
            assertArrayEquals(new String[] {"img1", "vid1", "h51"},
                    TadCache.readSplashCache().getSplashAdMap().get(TadUtil.getTodayDate()).getOrderArray());

            // the app going to background stops the SDK and keeps its data; coming back starts it again
            Intent netChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            // Counted before the stop and start cycle, so the final equality shows that the
            // restart registers the connectivity receiver again without leaving it missing or
            // doubled.
            int receivers = shadowOf(app).getReceiversForIntent(netChange).size();
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            // host is still started at this point, so this stop leaves the manager running.
            before.stop();
            assertTrue(TadManager.isRunning());
            host.stop();
            assertFalse(TadManager.isRunning());
            // The stop on going to the background leaves the channel cache readable from storage.
            assertNotNull(TadCache.readChannelCache());
            host.start();
            assertTrue(TadManager.isRunning());
            // and hears network changes again
            assertEquals(receivers, shadowOf(app).getReceiversForIntent(netChange).size());
        } finally {
            // Runs in finally so a failed assertion still leaves the static manager stopped;
            // flushPings runs before server.stop so queued pings still have a server.
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
        // Checked after teardown to prove that stop(true) also stops the manager that host.start()
        // restarted.
        assertFalse(TadManager.isRunning());
    }

    @Test
    public void splashRotatesSkipsCappedAndMissingFallsBackToEmptyAndRealTimeLviewFillsLoader() throws Exception {
        Application app = SplashEnv.init();
        AdServer server = new AdServer();
        try {
            // The server rotates through these oids in order; none3 has no order behind it, and a
            // pv limit of 1 allows each order one exposure.
            server.splashRot = "img3,vid3,h53,none3";
            server.splashPvLimit = 1;
            startAndPreload(app, server, "img3", "vid3", "h53");

            // Trace: the first call gives img3 (type 0), and onPageShown uses its single pv. The
            // next calls give vid3 (type 1), h53 (type 2) and then none3 (invalid, with an empty
            // report). img3's next turn is skipped because of the cap, so vid3 follows.
            SplashAdLoader ad = TadManager.getSplashAd();
            assertEquals("img3", ad.getOid());
            assertEquals(0, ad.type);
            ad.onPageShown();
            assertEquals(1, TadManager.getSplashAd().type);
            assertEquals(2, TadManager.getSplashAd().type);
            // an oid without an order: no ad, the empty slot is reported
            assertFalse(TadManager.getSplashAd().isValidSplash());
            assertNotNull(server.await("p.l.qq.com/p", "oid", "none3", 5000));
            // img3 reached its pv cap: its turn goes to the next order
            assertEquals("vid3", TadManager.getSplashAd().getOid());
            // h53's zip and image are gone: the host is told there is no ad
            new File(TadH5Manager.get().getFileName(TadUtil.toMd5(TadManager.getOrderByOid("h53").resourceUrl1))).delete();
            new File(TadImageManager.get().getFileName(TadManager.getOrderByOid("h53").resourceUrl0)).delete();
            final String[] got = new String[1];
            // The assertion right after this call expects the callback to have run before
            // requestSplashAd returned.
            AdUtils.getInstance().requestSplashAd(new IAdUtil.OnSplashAdShowListener() {
                public void onEnd() {}
                public void onStart(View view, ISplashAd splashAd) { got[0] = "start " + splashAd.getOid(); }
                public void onNonAd() { got[0] = "none"; }
                public void onJump() {}
            }, app);
            assertEquals("none", got[0]);

            // the real-time lview picks the order the server names first and fills the loader from the cache
            final SplashAdLoader realTime = new SplashAdLoader();
            // The loader is filled asynchronously, so the test polls isLviewFinished before
            // reading it; this lview uses adtype 3 where the preload used 2.
            TadManager.getRealTimeSplashAd(realTime);
            until(() -> realTime.isLviewFinished);
            assertEquals("img3", realTime.getOid());
            assertNotNull(server.await("news.l.qq.com/app", "adtype", "3", 0));
            // its reports carry the lview's values, as the preloaded splash's carry its own
            realTime.onPageShown();
            // The real-time exposure is matched by loid 2 and must carry today's date as channel
            // and the lview's server_data; the loader and its order must share one loadId.
            AdServer.Request exp = server.await("p.l.qq.com/p", "loid", "2", 5000);
            assertEquals(TadUtil.getTodayDate(), exp.params.get("channel"));
            assertEquals("sd", exp.params.get("server_data"));
            assertEquals(realTime.loadId, realTime.getOrder().loadId);
        } finally {
            // Same teardown as the first test, so the pings from onPageShown go out before the
            // server stops.
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
    }
}
