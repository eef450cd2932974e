/*
 * Runs AdLandingPageActivity under Robolectric. It opens an order's URL and checks that the web
 * view loads it and the host handler hears resumeActivity. A link carrying tadmindclick must send
 * a mind ping with the order's oid, and the title bar's close button must finish the activity. A
 * page's file input must start a chooser for result 1 and pass the picked URI back to the web
 * view's callback.
 */
package com.tencent.tads.splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.ads.AdServer;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.AdWebView;
import com.tencent.ads.view.TestHostHandler;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.ICommonLPTitleBar.VIEW_TAG;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdLandingPageActivityTest {

    /**
     * The extras carry the URL, the oid and the order under the keys the test gives; idling the
     * main looper runs the work the setup posted before the caller inspects the page.
     */
    ActivityController<AdLandingPageActivity> start(String url) {
        TadOrder order = new TadOrder();
        order.oid = "2002";
        order.url = url;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdLandingPageActivity.class)
                .putExtra("AD_LANDING_PAGE_URL", url)
                .putExtra("AD_LANDING_PAGE_OERDER", order.oid)
                .putExtra("AD_LANDING_PAGE_ORDER_ORIGIN", order);
        ActivityController<AdLandingPageActivity> controller =
                Robolectric.buildActivity(AdLandingPageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The AdPage is taken as the content frame's last child; the web view sits inside it with id
     * 101.
     */
    static AdPage page(AdLandingPageActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (AdPage) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * FileChooserParams is abstract, so this supplies fixed values: open mode, images only, no
     * capture, and no title, hint or intent.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    @Test
    public void showsTheOrdersPageFinishesWhenClosedAndReturnsChosenFiles() throws Exception {
        AdSetting.initAdSetting("0");
        Utils.initParams(RuntimeEnvironment.getApplication());
        // TestHostHandler records host calls and supplies the title bar whose close view the test
        // clicks.
        TestHostHandler host = new TestHostHandler();
        AppAdConfig.getInstance().setAdServiceHandler(host);
        AdServer server = new AdServer();
        try {
            AdLandingPageActivity activity = start("http://lp.example.com/order.html").get();
            AdPage page = page(activity);
            AdWebView webView = (AdWebView) page.findViewById(101);
            assertEquals("http://lp.example.com/order.html", shadowOf(webView).getLastLoadedUrl());
            assertTrue(host.calls.contains("resumeActivity"));
            // a mind-click link on the loaded page sends the order's mind ping
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // onPageFinished is called before the link, as a real load would precede a click on
            // the page.
            client.onPageFinished(webView, "http://lp.example.com/order.html");
            client.shouldOverrideUrlLoading(webView, "http://lp.example.com/b?tadmindclick=true");
            // The ping is matched by its actid, and its oid must be the order's 2002.
            assertEquals("2002", server.await("t.l.qq.com/", "actid", "16001", 5000).params.get("oid"));

            host.titleBar.getTitleBar().findViewWithTag(VIEW_TAG.CLOSE).performClick();
            // A second of idle time lets the close steps posted to the main looper finish before
            // the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(page.hasLandingView());
            assertTrue(activity.isFinishing());

            // a file input: the chooser starts for result 1; the picked file goes back to the page
            ActivityController<AdLandingPageActivity> second = start("http://lp.example.com/upload.html");
            WebView web = (WebView) page(second.get()).findViewById(101);
            final Uri[][] chosen = new Uri[1][];
            // The callback stores whatever URI array the activity passes back.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, new Params());
            ShadowActivity.IntentForResult chooser = shadowOf(second.get()).getNextStartedActivityForResult();
            assertEquals(1, chooser.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            Uri picked = Uri.parse("content://media/external/images/1");
            // receiveResult delivers RESULT_OK with the picked URI to the activity as the result
            // of that chooser, which must hand it on as a one-element array.
            shadowOf(second.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[] {picked}, chosen[0]);
        } finally {
            server.stop();
            // The handler is cleared from the shared AppAdConfig so later tests do not see this
            // one.
            AppAdConfig.getInstance().setAdServiceHandler(null);
        }
    }
}
