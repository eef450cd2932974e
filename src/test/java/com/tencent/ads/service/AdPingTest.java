/*
 * Drives each kind of AdPing call against a local AdServer and checks the request each one
 * produces: exposure pings, click pings, the mind ping, the empty ping, and exception and feedback
 * reports. response builds a one-item AdResponse whose main and third-party report items share one
 * report time. After all the waits, a short sleep lets late requests arrive, so the final counts
 * can show that nothing was sent twice.
 */
package com.tencent.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.AdServer;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.ReportClickItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPingTest {

    /**
     * Builds a response for vid with one ad item of order oid. The main report goes to reportUrl
     * and one third-party report is tagged o=oid, both due at reportTime ms; the video duration is
     * 300.
     */
    static AdResponse response(String vid, long oid, String reportUrl, int reportTime) {
        AdResponse resp = new AdResponse(new AdRequest(vid, "cover1", 1), vid, "cover1", "aid1", "oaid1", 1);
        AdItem item = new AdItem();
        item.setOid(oid);
        item.setVid(vid);
        item.setLcount(1);
        item.setReportItem(new ReportItem(reportUrl, reportTime));
        item.setReportUrlOther(new ReportItem[] {new ReportItem("http://third.example.com/imp?o=" + oid, reportTime)});
        item.setReportSdkItem(new ReportItem[0]);
        resp.setAdItemArray(new AdItem[] {item});
        resp.setVideoDuration(300);
        return resp;
    }

    @Test
    public void pingsReachTheServersWithTheirParameters() throws Exception {
        AdSetting.initAdSetting("0");
        Utils.initParams(RuntimeEnvironment.getApplication());
        AdServer server = new AdServer();
        try {
            // exposure: once per item, when the played time reaches the report time
            AdResponse resp = response("v1", 1001, "http://livep.l.qq.com/p?l=1", 5000);
            // Play times 4000, 5000 and 6000 against a report time of 5000. The first is too
            // early, the second fires the exposure with t=5000, and the third finds the item
            // already pinged, so no t=6000 request follows.
            AdPing.handlePing(resp, 0, 4000, false, false);
            AdPing.handlePing(resp, 0, 5000, false, false);
            AdPing.handlePing(resp, 0, 6000, false, false);
            AdServer.Request exp = server.await("livep.l.qq.com/p", "t", "5000", 5000);
            assertNotNull(exp);
            assertEquals("v1", exp.params.get("vid"));
            // The l parameter read back is aid1, the response's aid, not the l=1 already in the
            // report URL.
            assertEquals("aid1", exp.params.get("l"));
            assertEquals("300", exp.params.get("dura"));
            assertEquals("aphone", exp.params.get("pf"));
            assertNotNull(server.await("third.example.com/imp", "o", "1001", 5000));

            // click: the direct click URL and the click report items of the open-url kind
            AdPing.doClickPing("http://c.l.qq.com/lclick?oid=1001");
            ReportClickItem click = new ReportClickItem();
            click.setClickType(1);
            click.setReportType(1);
            click.setUrl("http://third.example.com/clk?o=1001");
            // A click item of click type 1 and report type 1 is sent with the flag true and must
            // reach its own URL.
            AdPing.doClickPing(new ReportClickItem[] {click}, true);
            assertNotNull(server.await("c.l.qq.com/lclick", "oid", "1001", 5000));
            assertNotNull(server.await("third.example.com/clk", "o", "1001", 5000));

            // The mind ping for order 1001 and action 16001 arrives with actid and oid parameters.
            AdPing.doMindPing("1001", "16001");
            AdServer.Request mind = server.await("t.l.qq.com/", "actid", "16001", 5000);
            assertNotNull(mind);
            assertEquals("1001", mind.params.get("oid"));

            // A report time of 0 and vid v2 tell this empty ping apart from the exposure; it uses
            // the same path, which is why the count below is 2.
            AdResponse empty = response("v2", 1, "http://livep.l.qq.com/p?l=2", 0);
            AdPing.doEmptyPing(empty, empty.getAdItemArray()[0]);
            assertNotNull(server.await("livep.l.qq.com/p", "vid", "v2", 5000));

            AdPing.doExceptionPing(new IllegalStateException("boom"), "in test");
            AdServer.Request ex = server.await("dp3.qq.com/exception/", "ex_name", "java.lang.IllegalStateException", 5000);
            assertNotNull(ex);
            // The exception report is a JSON body whose ex_msg joins the exception message and the
            // extra text with a space.
            assertEquals("boom in test", new JSONObject(ex.body).getString("ex_msg"));

            AdPing.doFeedbackPing("s1", 402);
            assertNotNull(server.await("dp3.qq.com/confstat/", "soid", "s1", 5000));

            // A 300 ms sleep lets any late duplicate land before counting. The exposure path then
            // holds two requests, the v1 exposure and the v2 empty ping, and the third-party path
            // holds one impression.
            Thread.sleep(300);
            assertEquals(2, server.count("livep.l.qq.com/p"));
            assertEquals(1, server.count("third.example.com/imp"));
            // A 10 ms wait for a t=6000 request confirms the third handlePing sent nothing.
            assertNull(server.await("livep.l.qq.com/p", "t", "6000", 10));
            assertTrue(resp.getAdItemArray()[0].getReportItem().isPinged());

            // a response without its request still gives the ping values
            assertEquals("v3", AdPing.getPingMap(new AdResponse(null, "v3", "cover1", "aid1", "oaid1", 1), 1).get("vid"));
        } finally {
            server.stop();
        }
    }
}
