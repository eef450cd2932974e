/*
 * Checks which parameters ReportUrlBuilder.appendUrlParams adds to a report URL, what
 * CommonReportParams.buildCommonParams holds, and the prefix of the default user agent.
 */
package com.tencent.qqlive.mediaplayer.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.qqlive.mediaplayer.config.TencentVideo;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportUrlBuilderTest {
    @Test
    public void urlGetsGuidAndPlatformsWithTheCommonParams() {
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        String guid = TencentVideo.getStaGuid();
        // A URL with no query gets a question mark and then every parameter behind an ampersand,
        // hence the ?& in the result.
        assertEquals("http://h/kvcollect?&guid=" + guid + "&platform=10303&newplatform=10303",
                ReportUrlBuilder.appendUrlParams("http://h/kvcollect"));

        ReportParams common = CommonReportParams.buildCommonParams();
        Properties p = common.getProperties();
        assertEquals(guid, p.get("guid"));
        // devtype 2, biz_type 0 and the app's package name are the values expected for the test
        // application.
        assertEquals("2", p.get("devtype"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), p.get("app_package"));
        assertEquals("0", p.get("biz_type"));
        // the common params carry the guid already: only the platforms are added
        String url = "http://h/kvcollect?" + common;
        assertEquals(url + "&platform=10303&newplatform=10303", ReportUrlBuilder.appendUrlParams(url));
        // An empty URL comes back empty, with nothing appended.
        assertEquals("", ReportUrlBuilder.appendUrlParams(""));
        assertTrue(ReportUrlBuilder.defaultUserAgent.startsWith("qqlive4Android/"));
    }
}
