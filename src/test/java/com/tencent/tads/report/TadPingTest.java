/*
 * Checks TadPing's sending and resending. Pings made while no server can be reached are kept and
 * sent again after TadPing.start(). Exposure, click, mind and empty pings then reach their paths
 * with the order's fields. A repeated exposure of the same order is sent only once, which makes
 * three pv requests in all: o9, o1 and o3. drainPings lets the test wait for the ping thread to
 * finish earlier work before it counts requests.
 */
package com.tencent.tads.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.tencent.ads.AdServer;
import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.utility.TadUtil;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TadPingTest {

    /**
     * Fills only the fields the ping assertions read back: cid, loc, click data, channel and loid.
     */
    static TadOrder order(String oid) {
        TadOrder order = new TadOrder();
        order.oid = oid;
        order.cid = "c1";
        order.loc = "L1";
        order.channel = "news";
        order.loid = 1;
        order.clickData = "cd";
        return order;
    }

    /** Waits until the ping thread has handled everything queued before. */
    public static void drainPings() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A Handler on the ping looper runs posts in order, so the countdown happens only after
        // every message queued before it; the test fails if that takes over 10 seconds.
        new Handler(PingHandler.get().getLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void pingsArriveAndFailedPingsAreKeptAndResent() throws Exception {
        TadUtil.CONTEXT = RuntimeEnvironment.getApplication();
        AdSetting.initAdSetting("0");
        TadUtil.initParams(TadUtil.CONTEXT);

        // no server reachable: the pv ping and the exception report fail and are kept
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        // Passing false here yields exp=1 on the resent request, while true later yields exp=0.
        TadPing.pingExposure(order("o9"), false);
        TadPing.pingException(new IllegalStateException("lost"), "trace");
        drainPings();

        AdServer server = new AdServer();
        try {
            // start() sends the kept pv ping and the exception report again, now to the running
            // AdServer.
            TadPing.start();
            AdServer.Request pv = server.await("p.l.qq.com/p", "oid", "o9", 5000);
            assertNotNull(pv);
            assertEquals("1", pv.params.get("exp"));
            assertEquals("L1", pv.params.get("loc"));
            AdServer.Request lost = server.await("dp3.qq.com/exception/", "ex_name", "java.lang.IllegalStateException", 5000);
            assertNotNull(lost);
            // ex_msg joins the exception's message and the trace argument with one space.
            assertEquals("lost trace", new JSONObject(lost.body).getString("ex_msg"));

            TadOrder order = order("o1");
            TadPing.pingExposure(order, true);
            // The same order is exposed twice; the count of three pv requests at the end shows
            // that only one of these is sent.
            TadPing.pingExposure(order, true);
            TadPing.pingClick(order);
            TadPing.pingMind(order("o2"), "10233");
            TadPing.pingEmpty(new TadEmptyItem("o3", "news", "L3", 1), true);
            AdServer.Request exp = server.await("p.l.qq.com/p", "oid", "o1", 5000);
            assertNotNull(exp);
            assertEquals("0", exp.params.get("exp"));
            assertEquals("c1", exp.params.get("cid"));
            AdServer.Request click = server.await("c.l.qq.com/lclick", "oid", "o1", 5000);
            assertNotNull(click);
            assertEquals("cd", click.params.get("click_data"));
            assertEquals("ping", click.params.get("busi"));
            assertNotNull(server.await("t.l.qq.com/ping", "actid", "10233", 5000));
            assertNotNull(server.await("p.l.qq.com/p", "oid", "o3", 5000));
            // Draining first means a duplicate exposure still in the queue would have been sent
            // and counted.
            drainPings();
            assertEquals(3, server.count("p.l.qq.com/p"));
        } finally {
            server.stop();
        }
    }
}
