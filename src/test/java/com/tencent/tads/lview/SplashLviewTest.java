/*
 * Tests the real-time lview path that turns one server answer into an AdSingleLoader for a refresh
 * listener: an order, an empty item, or neither when the request fails. request() builds a splash
 * lview, sends it and waits until the listener is called. The server's splashRot chooses the
 * answer, and exposure and page-shown calls then send pv reports. A RealTimeLview subclass shows
 * that dispatchResponse hands on a stream order the same way.
 */
package com.tencent.tads.lview;

import static com.tencent.tads.SplashEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.AdServer;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.AdSingleLoader;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.utility.TadUtil;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashLviewTest {

    /** One real-time lview for the splash slot; what reaches its listener. */
    static AdSingleLoader request() throws Exception {
        final AdSingleLoader[] got = new AdSingleLoader[1];
        SplashLview lview = new SplashLview(TadUtil.getUUID(), RealTimeLview.PLAY_ROUND_LVIEW_PRE_LOAD);
        // The listener is the only way the result comes back; until() fails the test if it is not
        // called within about 10 s.
        lview.setRefreshListener(loader -> got[0] = loader);
        lview.sendRequest();
        until(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void oneSlotGetsItsOrderOrEmptyItemOrNothingOnFailure() throws Exception {
        SplashEnv.init();
        AdServer server = new AdServer();
        try {
            TadPing.start();
            // With this rotation, the order in the answer is img5.
            server.splashRot = "img5,vid5";
            AdSingleLoader loader = request();
            assertEquals("img5", loader.order.oid);
            // A splash order's channel is set to today's date.
            assertEquals(TadUtil.getTodayDate(), loader.order.channel);
            assertFalse(loader.isEmptyAd());
            loader.onExposure();
            // An order's exposure reports exp 0, while the page shown for an empty item below
            // reports exp 1.
            assertEquals("0", server.await("p.l.qq.com/p", "oid", "img5", 5000).params.get("exp"));

            server.splashRot = "none5";
            loader = request();
            assertTrue(loader.isEmptyAd());
            assertEquals("none5", loader.emptyItem.oid);
            loader.onPageShown();
            assertEquals("1", server.await("p.l.qq.com/p", "oid", "none5", 5000).params.get("exp"));

            // a lview of another ad type hands on its order as well
            final AdSingleLoader[] got = new AdSingleLoader[1];
            // Overridden so no slot is built, and dispatchResponse works from the item st1 and the
            // order map set below.
            RealTimeLview stream = new RealTimeLview(TadUtil.getUUID(), "news", 1) {
                protected TadItem getTadItem() { return new TadItem("st1", "3", "sd"); }
                public JSONArray createSlotJsonArray() { return null; }
            };
            TadOrder st1 = new TadOrder();
            st1.oid = "st1";
            stream.setOrderMap(new HashMap<String, TadOrder>(Collections.singletonMap("st1", st1)));
            stream.setRefreshListener(l -> got[0] = l);
            stream.dispatchResponse();
            until(() -> got[0] != null);
            assertEquals("st1", got[0].order.oid);
            // The order's channel becomes the lview's channel, news.
            assertEquals("news", got[0].order.channel);
        } finally {
            SplashEnv.flushPings();
            server.stop();
        }
        // the lview server can't be reached: the listener still hears, with nothing to show
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 and then closing it leaves a port with nothing listening. Routing HTTP
        // through it as a proxy makes the lview request fail.
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            AdSingleLoader loader = request();
            // On failure the listener still receives a loader, with no order and no empty item.
            assertNull(loader.order);
            assertNull(loader.emptyItem);
        } finally {
            SplashEnv.flushPings();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
