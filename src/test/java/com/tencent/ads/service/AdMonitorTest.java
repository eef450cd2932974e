/*
 * Tests the monitor report. The first test fills an AdMonitor through its setters, sends it with
 * AdPing.doMonitorPing, and reads the JSON body a local AdServer receives at the configured
 * monitor URL. The second test checks that init() clears values left by an earlier request before
 * the next toJsonObject. Both set up settings and device params first.
 */
package com.tencent.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.tencent.ads.AdServer;
import com.tencent.ads.data.CacheHit;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.service.AdConfig;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdMonitorTest {

    @Test
    public void monitorReportArrivesAsJson() throws Exception {
        AdSetting.initAdSetting("0");
        Utils.initParams(RuntimeEnvironment.getApplication());
        AdServer server = new AdServer();
        try {
            // The monitor comes from an AdRequest, and init is called before any setter.
            AdMonitor monitor = new AdRequest("v1", "c1", 1).getAdMonitor();
            monitor.init();
            monitor.setRequestId("r1");
            monitor.setAid("aid1");
            // setAdType(1, false) shows up in the report as the adtype string WL.
            monitor.setAdType(1, false);
            monitor.setErrorCode(new ErrorCode(101, "no ad"));
            AdMediaItemStat stat = new AdMediaItemStat("v1", 1001);
            stat.setVideopt(15000);
            // The media item stat's videopt appears twice: in its own entry under mediaItemsStat
            // and as adStat's videopt.
            monitor.setAdMediaItemStats(new AdMediaItemStat[] {stat});
            monitor.getVideoCacheStat().addCacheHit(new CacheHit("v1", "shd", true));
            AdPing.doMonitorPing(monitor);

            // The wait key is the host plus path of whatever monitor URL the config returns, and
            // the appversion value 160301 picks out this report; a null result fails the next
            // check.
            URL url = new URL(AdConfig.getInstance().getMonitorUrl());
            AdServer.Request report = server.await(url.getHost() + url.getPath(), "appversion", "160301", 5000);
            assertNotNull(report);
            JSONObject json = new JSONObject(report.body);
            JSONObject adStat = json.getJSONObject("adStat");
            assertEquals("aid1", adStat.getString("adid"));
            assertEquals("WL", adStat.getString("adtype"));
            assertEquals("101", adStat.getString("errorcode"));
            assertEquals("15000", adStat.getString("videopt"));
            assertEquals("15000", json.getJSONArray("mediaItemsStat").getJSONObject(0).getString("videopt"));
            // The cache hit recorded with true is reported as the string 1.
            assertEquals("1", json.getJSONObject("videoCache").getJSONArray("hits").getJSONObject(0).getString("hit"));
            // requestid sits inside data, a JSON string holding its own object, so that string is
            // parsed a second time.
            assertEquals("r1", new JSONObject(json.getString("data")).getString("requestid"));
        } finally {
            // Stopped even when an assertion fails, so later tests don't meet a running server.
            server.stop();
        }
    }

    @Test
    public void aSecondRequestReportsOnlyItsOwnValues() throws Exception {
        AdSetting.initAdSetting("0");
        Utils.initParams(RuntimeEnvironment.getApplication());
        AdMonitor monitor = new AdMonitor();
        monitor.init();
        monitor.addOid("1");
        monitor.setErrorCode(new ErrorCode(101, "no ad"));
        monitor.setStartFbt();
        monitor.setFbt();
        // The first report is built and dropped; only the state it leaves behind matters.
        monitor.toJsonObject();

        // A second init must clear the error code and the fbt timing set above, and oid shows only
        // the newly added 2, not 1 as well.
        monitor.init();
        monitor.addOid("2");
        JSONObject adStat = monitor.toJsonObject().getJSONObject("adStat");
        assertEquals("2", adStat.getString("oid"));
        assertFalse(adStat.has("errorcode"));
        assertFalse(adStat.has("videofbt"));
    }
}
