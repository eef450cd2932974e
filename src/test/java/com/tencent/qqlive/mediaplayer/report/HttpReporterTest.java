/*
 * Checks that HttpReporter sends each CGI report twice: once as a JSON custom event to the stat
 * report URL, and once as a query to the boss collect host. A StatRecorder captures the outgoing
 * requests by host. setUp points btrace_boss_cgi at BOSS through the host config and reruns the
 * stat initialisation so the report URL is taken up. tearDown stops the recorder and puts the
 * static server config and sample rate back, so later tests start from the same state.
 */
package com.tencent.qqlive.mediaplayer.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.plugincenter.livevideo.videoplayer.utils.PlayerConfig;
import com.tencent.omg.stat.StatConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpReporterTest {
    private static final String BOSS = "btrace.play.ott.video.qq.com";
    private static final String CGI = "http://vv.play.ott.video.qq.com/getvkey?vid=a";
    private StatRecorder server;

    @Before
    public void setUp() throws Exception {
        server = new StatRecorder();
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        TVK_SDKMgr.setHostConfigBeforeInitSDK(
                "{\"httpproxy_config\":{\"btrace_boss_cgi\":\"http://" + BOSS + "/kvcollect\"}}");
        // initStat acts only once per process, so the flag is cleared to let it run again here.
        MtaStatConfig.initialized = false;
        MtaStatConfig.initStat(RuntimeEnvironment.getApplication(), true);
        // as the plug-in does once its config is read
        StatConfig.setStatReportUrl(PlayerConfig.getMtaDomain());
    }

    @After
    public void tearDown() {
        server.stop();
        ServerConfig.setConfig("");
        MediaPlayerConfig.PlayerConfig.cgi_duration_report_sample = 10;
    }

    /** The next custom event at the report URL. */
    private JSONObject nextEvent() throws Exception {
        // Asks the recorder for the next request to mta.example; the body is a JSON array and the
        // event is its first element.
        StatRecorder.Request r = server.next("mta.example");
        assertEquals("http://mta.example/report", r.uri);
        JSONObject event = new JSONArray(r.body).getJSONObject(0);
        assertEquals("YOUR_MTA_APP_KEY", event.getString("ky"));
        return event;
    }

    @Test
    public void cgiDurationBySampleAndCgiExceptionArrive() throws Exception {
        // The sample rate is read at each call, so switching it between the two calls decides each
        // report on its own.
        MediaPlayerConfig.PlayerConfig.cgi_duration_report_sample = 0;
        HttpReporter.reportCgiDuration(null, 3, CGI, 20, 150, 1, 0);
        MediaPlayerConfig.PlayerConfig.cgi_duration_report_sample = 100;
        HttpReporter.reportCgiDuration(null, 4, CGI, 30, 200, 2, 0);

        // events leave in order, so the first one here shows that sample 0 sent nothing
        JSONObject event = nextEvent();
        assertEquals("boss_cgi_duration", event.getString("ei"));
        JSONObject kv = event.getJSONObject("kv");
        assertEquals("4", kv.getString("module_id"));
        assertEquals("30", kv.getString("conn_time"));
        assertEquals("200", kv.getString("req_duration"));
        assertEquals(CGI, kv.getString("req_url"));
        assertEquals("2", kv.getString("video_type"));
        assertEquals(TencentVideo.getStaGuid(), kv.getString("guid"));
        // The same report also reaches the boss host as a GET whose query holds the kv pairs in
        // this order.
        StatRecorder.Request boss = server.next(BOSS);
        assertTrue(boss.uri, boss.uri.contains("module_id=4&conn_time=30&req_duration=200&video_type=2"));

        // The exception has an IOException cause. The expected description is the cause's toString
        // followed directly by the outer exception's, and the last argument shows up as flag=1 in
        // the boss query.
        HttpReporter.reportCgiException(5, CGI, new ClientProtocolException("bad", new IOException("reset")), true);
        kv = nextEvent().getJSONObject("kv");
        assertEquals("5", kv.getString("module_id"));
        assertEquals("-10012", kv.getString("err_code"));
        assertEquals(CGI, kv.getString("req_url"));
        assertEquals("java.io.IOException: reset" + "org.apache.http.client.ClientProtocolException: bad",
                kv.getString("exception_desc"));
        boss = server.next(BOSS);
        assertTrue(boss.uri, boss.uri.contains("module_id=5&err_code=-10012"));
        assertTrue(boss.uri, boss.uri.contains("&flag=1"));
    }
}
