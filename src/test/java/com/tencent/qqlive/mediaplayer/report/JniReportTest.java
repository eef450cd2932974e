/*
 * Checks that a filled JniReport sent with reportNow fails on a refusing stat host and arrives at
 * the backup host, and pins the exact query the backup receives. The host config passed to
 * TVK_SDKMgr fills JniReport.statDomain and statDomainBackup, and tearDown resets the server
 * config.
 */
package com.tencent.qqlive.mediaplayer.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JniReportTest {
    private static final String BACKUP = "bkmdevstat-qqlive.play.ott.video.qq.com";
    private StatRecorder server;

    @After
    public void tearDown() {
        server.stop();
        ServerConfig.setConfig("");
    }

    @Test
    public void sessionGoesToStatHostElseBackup() throws Exception {
        server = new StatRecorder();
        // the first stat host refuses connections
        ServerSocket closed = new ServerSocket(0);
        String refusing = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        TVK_SDKMgr.setHostConfigBeforeInitSDK("{\"player_host_config\":{\"mdevstat_address\":\"" + refusing
                + "\",\"mdevstat_address_bk\":\"" + BACKUP + "\"}}");
        assertEquals(refusing, JniReport.statDomain);

        JniReport report = new JniReport();
        report.clearStats();
        report.setCommand((short) 1);
        report.setSessionId("s1");
        report.setVideoId("v1");
        report.setPlayerType("");
        report.setErrorCode(-10002);
        report.setStartTime(1000);
        assertTrue(report.getElapsedTimes()[0] > 0);
        JniReport.setTimeVal((short) 5, 1, 250);
        report.addRecord(1, 2, 0, 1, 300, 1, 0, 0);
        report.addRecord(3, 4, 0, 0, 0, 1, 0, 1);
        // the caller's key for the records
        report.setStringKv((short) 30, report.toSummaryString());

        // A non-zero result marks the failed send; 0 marks the one that arrived.
        assertNotEquals(0, report.reportNow(JniReport.statDomain, (short) 2));
        assertEquals(0, report.reportNow(JniReport.statDomainBackup, (short) 2));
        String uri = server.next(BACKUP).uri;
        // Each record becomes its eight fields joined by underscores inside brackets, records are
        // joined by an underscore, and the brackets are percent-encoded. The setTimeVal arguments
        // 5, 1 and 250 appear as 5_1=250.
        assertEquals("http://" + BACKUP + "/?cmd=1&10=s1&7=v1&218=0&211=-10002&5_1=250"
                + "&30=%5B1_2_0_1_300_1_0_0%5D_%5B3_4_0_0_0_1_0_1%5D", uri);
    }
}
