/*
 * Checks that dp3 fill records and network cost records queued in TadPing are sent, by a single
 * dp3Once call, as one POST to the configured monitor URL. In the JSON body the two fill items,
 * which share a load id and a request id, arrive as one adfill entry. The two cost records for one
 * source are summed.
 */
package com.tencent.tads.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.AdServer;
import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TadMonitorTest {

    @Test
    public void dp3FillAndCostRecordsArriveAsOneGzipReport() throws Exception {
        // initParams is given the static context, so it must be set first.
        TadUtil.CONTEXT = RuntimeEnvironment.getApplication();
        AdSetting.initAdSetting("0");
        TadUtil.initParams(TadUtil.CONTEXT);
        AdServer server = new AdServer();
        try {
            // Both items share load1 and req1, so the report must merge them into one entry whose
            // code holds 900,901.
            TadPing.recordDp3FillItem(new Dp3FillItem(0, "news", "o1", "L", "load1", "req1", 900));
            TadPing.recordDp3FillItem(new Dp3FillItem(0, "news", "o2", "L", "load1", "req1", 901));
            // Summed: 120 + 80 gives t of 200 and cnt of 2 for the test source.
            TadPing.recordDp3NetItem("test", "succ", 120);
            TadPing.recordDp3NetItem("test", "succ", 80);
            TadPing.dp3Once();

            // Matching on the host and path of getMonitorUrl follows whatever URL the config
            // holds; chid 0 comes from initAdSetting("0").
            URL monitor = new URL(AdConfig.getInstance().getMonitorUrl());
            AdServer.Request report = server.await(monitor.getHost() + monitor.getPath(), "chid", "0", 5000);
            assertNotNull(report);
            assertEquals("POST", report.method);
            JSONObject body = new JSONObject(report.body);
            assertEquals("aphone", body.getString("pf"));
            JSONArray fill = body.getJSONArray("adfill");
            assertEquals(1, fill.length());
            assertTrue(fill.getJSONObject(0).getString("code").contains("900,901"));
            assertTrue(fill.getJSONObject(0).getString("lid").contains("load1,1"));
            JSONArray cost = body.getJSONArray("adcost");
            // adcost may also hold entries for other sources, so the loop looks for the test
            // source, and found proves that it appeared.
            boolean found = false;
            for (int i = 0; i < cost.length(); i++) {
                JSONObject item = cost.getJSONObject(i);
                if ("test".equals(item.getString("src"))) {
                    assertEquals("200", item.getString("t"));
                    assertEquals(2, item.getInt("cnt"));
                    found = true;
                }
            }
            assertTrue(found);
        } finally {
            server.stop();
        }
    }
}
