/*
 * Feeds host-config JSON to TVK_SDKMgr.setHostConfigBeforeInitSDK and checks that each reader gets
 * its value. The readers are the vkey URLs in UrlConfig, the stat domains in JniReport, the ad
 * domain in AdSetting, and the raw JSON kept by ServerConfig. tearDown clears ServerConfig,
 * because it is static and other tests read it.
 */
package com.tencent.qqlive.mediaplayer.api;

import static org.junit.Assert.assertEquals;

import com.tencent.ads.utility.AdSetting;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.report.JniReport;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVK_SDKMgrTest {
    // the keys of the plug-in's DOMAIN_JSON
    private static final String DOMAIN_JSON = "{\"player_host_config\":{"
            + "\"vkey_cgi_host\":\"http://vv.play.ott.video.qq.com/getvkey\","
            + "\"vkey_cgi_host_bk\":\"http://bkvv.play.ott.video.qq.com/getvkey\","
            + "\"mdevstat_address\":\"mdevstat.play.ott.video.qq.com\","
            + "\"mdevstat_address_bk\":\"bkmdevstat-qqlive.play.ott.video.qq.com\","
            + "\"ad_host\":\"ott.video.qq.com\"},"
            + "\"httpproxy_config\":{\"vkey_cgi_host\":\"http://vv.play.ott.video.qq.com/getvkey\"}}";

    @After
    public void tearDown() {
        ServerConfig.setConfig("");
    }

    @Test
    public void hostConfigReachesItsReaders() throws Exception {
        // The replace also turns the backup host into "bkvv1.play", since that host contains
        // "vv.play". The second call below then shows that each call overwrites the values, rather
        // than only the first call setting them.
        TVK_SDKMgr.setHostConfigBeforeInitSDK(DOMAIN_JSON.replace("vv.play", "vv1.play"));
        assertEquals("http://vv1.play.ott.video.qq.com/getvkey", UrlConfig.URL_GET_VKEY_NEW);
        assertEquals("http://bkvv1.play.ott.video.qq.com/getvkey", UrlConfig.URL_GET_VKEY_NEW_ALT);

        TVK_SDKMgr.setHostConfigBeforeInitSDK(DOMAIN_JSON);
        assertEquals("http://vv.play.ott.video.qq.com/getvkey", UrlConfig.URL_GET_VKEY_NEW);
        assertEquals("http://bkvv.play.ott.video.qq.com/getvkey", UrlConfig.URL_GET_VKEY_NEW_ALT);
        assertEquals("mdevstat.play.ott.video.qq.com", JniReport.statDomain);
        assertEquals("bkmdevstat-qqlive.play.ott.video.qq.com", JniReport.statDomainBackup);
        assertEquals("ott.video.qq.com", AdSetting.CLIENT_DOMAIN);
        // ServerConfig keeps the whole JSON, so the httpproxy_config member can still be read back
        // from it.
        assertEquals("http://vv.play.ott.video.qq.com/getvkey", new JSONObject(ServerConfig.getConfig())
                .getJSONObject("httpproxy_config").getString("vkey_cgi_host"));

        // not JSON: everything stays
        TVK_SDKMgr.setHostConfigBeforeInitSDK("player_host_config");
        // After a string that isn't JSON, ServerConfig still returns the last valid JSON exactly
        // as it was given.
        assertEquals(DOMAIN_JSON, ServerConfig.getConfig());
        assertEquals("http://vv.play.ott.video.qq.com/getvkey", UrlConfig.URL_GET_VKEY_NEW);
    }
}
