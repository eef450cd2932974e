/*
 * Configures an H5 resource table through the ad config served by a local AdServer. It then checks
 * that the WebView client of an MRAID ad view answers a matching page request from a cached file,
 * and refetches only when the cached copy's md5 differs from the one in the resource URL. The
 * first interception replaces a stale cached copy with one fetch, and the second serves the cache
 * with no fetch. A splash view's client does not use the table.
 */
package com.tencent.ads.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tencent.ads.AdServer;
import com.tencent.ads.plugin.MraidAdViewFactory;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.service.AdConfigTest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdJsWebViewClientTest {

    /**
     * Builds an MRAID ad view, splash or not, and returns the client of the WebView that is its
     * first child.
     */
    static WebViewClient client(Context context, boolean splash) {
        FrameLayout view = MraidAdViewFactory.createMraidAdView(context, null, null, null, false, splash);
        return shadowOf((WebView) view.getChildAt(0)).getWebViewClient();
    }

    @Test
    public void configuredH5ResourceIsServedFromTheCacheWhenItsMd5Matches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdSetting.initAdSetting("0");
        Utils.initParams(app);
        AdServer server = new AdServer();
        try {
            String lib = "var lib = 2;";
            // The expected md5 travels in the md5 query parameter of the resource URL.
            String resource = "http://h5.l.qq.com/res/lib.js?md5=" + Utils.toMd5(lib);
            server.serve("h5.l.qq.com/res/lib.js", lib.getBytes("UTF-8"));
            // The regex maps any cdn.example.com path ending in lib.js to the resource; the JSON
            // is URL-encoded into the config XML.
            String h5 = "[{\"regex\":\"cdn\\\\.example\\\\.com/.*/lib\\\\.js\",\"url\":\"" + resource + "\"}]";
            server.setConfigXml("<root><config><expiredtime>3600</expiredtime></config><controller><ad>true</ad>"
                    + "<h5_resource>" + URLEncoder.encode(h5, "UTF-8") + "</h5_resource></controller></root>");
            AdConfig.getInstance().update(true);
            // The table can appear after update returns, so the test waits until it has been
            // parsed.
            AdConfigTest.waitFor(() -> !AdConfig.getInstance().getH5Resources().isEmpty());

            // a stale cached copy (md5 differs) is fetched again and replaced
            File cached = new File(AdJsWebViewClient.getCacheJsFileName(resource));
            cached.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(cached);
            out.write("var lib = 1;".getBytes("UTF-8"));
            out.close();
            WebViewClient client = client(app, false);
            String page = "http://cdn.example.com/v2/lib.js";
            assertEquals(lib, AdJsBridgeTest.read(client.shouldInterceptRequest(null, page).getData()));
            // Exactly one fetch was made to replace the stale copy.
            assertEquals(1, server.count("h5.l.qq.com/res/lib.js"));
            // now the cached file matches: served without a request
            assertEquals(lib, AdJsBridgeTest.read(client.shouldInterceptRequest(null, page).getData()));
            // Still one fetch, because the matching cache was served.
            assertEquals(1, server.count("h5.l.qq.com/res/lib.js"));

            // splash rich media gets no H5 resource table
            assertNull(client(app, true).shouldInterceptRequest(null, page));
        } finally {
            // Stops the local server even when an assertion fails.
            server.stop();
        }
    }
}
