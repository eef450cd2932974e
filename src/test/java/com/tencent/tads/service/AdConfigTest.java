/*
 * Checks that AdConfig.update stores a served XML config and reads it back through its getters. A
 * second reply that lacks the controller's ad node must change nothing and must be reported to the
 * feedback URL with errortype 402. Once MMA is switched on, a plain update() on a still-fresh
 * config must fetch the MMA config URL. CONFIG is a template whose $AD and $OID markers each step
 * replaces.
 */
package com.tencent.tads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.ads.AdServer;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * The featurelist entry for WC is read as enabled with a head duration of 5000.
     */
    static final String CONFIG = "<root><config><expiredtime>3600</expiredtime><mmaconfig>http://mma.l.qq.com/sdkconfig.xml</mmaconfig>"
            + "<feedback>http://dp3.qq.com/confstat/?setconf=videosdk</feedback></config>"
            + "<controller>$AD<report>100</report><splashWait>2500</splashWait>"
            + "<featurelist>WC,true,5000,0</featurelist></controller>"
            + "<server><log>http://dp3.qq.com/monitor/?</log><oid>http://lives.l.qq.com/$OID?</oid></server></root>";

    /**
     * Polls up to 100 times with 50 ms sleeps and gives up silently after about 5 seconds; the
     * caller's assertions then show the failure.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void updateStoresConfigAndKeepsOldValuesOnIncompleteReply() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdSetting.initAdSetting("0");
        Utils.initParams(app);
        AdServer server = new AdServer();
        // MMA stays off during the first updates, so the MMA request awaited at the end can only
        // come from switching it on.
        AppAdConfig.getInstance().setUseMma(false);
        try {
            server.setConfigXml(CONFIG.replace("$AD", "<ad>true</ad>").replace("$OID", "livemsg2"));
            final AdConfig config = AdConfig.getInstance();
            long start = System.currentTimeMillis();
            // update(true) forces a request; chid is sent both as a parameter and inside the JSON
            // data parameter.
            config.update(true);
            AdServer.Request req = server.await("dp3.qq.com/dynamic/", "get_type", "sdkconfig", 5000);
            assertNotNull(req);
            assertEquals("POST", req.method);
            assertEquals("aphone", req.params.get("pf"));
            assertEquals("1", req.params.get("sdktype"));
            assertEquals("0", req.params.get("chid"));
            assertEquals(AdSetting.getChid(), new JSONObject(req.params.get("data")).getString("chid"));
            // The reply is applied asynchronously, so the test waits for the splash wait value
            // before reading the other values.
            waitFor(() -> config.getSplashWait() == 2500);

            assertEquals(3600, config.getExpiredTime());
            assertEquals("http://dp3.qq.com/monitor/?", config.getMonitorUrl());
            assertEquals("http://lives.l.qq.com/livemsg2?", config.getOidUrl());
            assertEquals(2500, config.getSplashWait());
            assertTrue(config.isFeatureEnable("WC"));
            assertEquals(5000, config.getAdHeadDuration("WC"));
            // the getters read the values back from the stored preferences
            assertTrue(config.getLastUpdateTime() >= start);

            // a reply without the required controller/ad node changes nothing and is reported (402)
            server.setConfigXml(CONFIG.replace("$AD", "").replace("3600", "60").replace("$OID", "other"));
            // Forced again so the incomplete reply is fetched even though the stored config is
            // fresh.
            config.update(true);
            AdServer.Request feedback = server.await("dp3.qq.com/confstat/", "errortype", "402", 5000);
            assertNotNull(feedback);
            assertEquals("400", feedback.params.get("status"));
            assertEquals(3600, config.getExpiredTime());
            assertEquals("http://lives.l.qq.com/livemsg2?", config.getOidUrl());

            // the config still fresh: update() sets up MMA once the app uses it
            AppAdConfig.getInstance().setUseMma(true);
            config.update();
            assertNotNull(server.await("mma.l.qq.com/sdkconfig.xml", null, null, 5000));
        } finally {
            // AppAdConfig is a shared singleton, so MMA is switched back on even when the test
            // fails.
            AppAdConfig.getInstance().setUseMma(true);
            server.stop();
        }
    }
}
