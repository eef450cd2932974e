/*
 * Exercises AdPage, the landing page view, with a recording listener and TestHostHandler as the
 * host, whose custom title bar the page shows. The first test loads a URL and finds the title bar
 * and WebView by ids 99 and 101. It then drives the WebView client for the title, mind-click
 * links, back and close. Last, it checks that an intercepted URL gets the error view instead of a
 * WebView. The second test runs with SDK_INT set to 10 and covers page finish and the share
 * button. Both reset the process-wide handler, intercept list and SDK_INT in finally blocks.
 */
package com.tencent.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.ads.AdServer;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.data.AdShareInfo;
import com.tencent.tads.main.ICommonLPTitleBar.VIEW_TAG;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdPageTest {

    /** Records the page's callbacks by name. */
    static AdPageListener recorder(final List<String> events) {
        // Each listener call adds the method's name, so the list order is the order of the
        // callbacks.
        return (AdPageListener) Proxy.newProxyInstance(AdPageListener.class.getClassLoader(),
                new Class<?>[] {AdPageListener.class}, (proxy, method, args) -> events.add(method.getName()));
    }

    @Test
    public void pageLoadsShowsTitleBarClosesAndBlocksUrls() throws Exception {
        AdSetting.initAdSetting("0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestHostHandler host = new TestHostHandler();
        // The handler is set on the shared config before the page is made, and is also passed to
        // the page directly.
        AppAdConfig.getInstance().setAdServiceHandler(host);
        AdServer server = new AdServer();
        try {
            List<String> events = new ArrayList<String>();
            AdPage page = new AdPage(activity, recorder(events), true, false,
                    AppAdConfig.getInstance().getAdServiceHandler());
            page.setOid("1001");
            page.setOrderTitle("Order title");
            // Attaching puts the page under the activity's content view, which the check below
            // confirms.
            page.attachToCurrentActivity();
            page.loadWebView("http://lp.example.com/page.html");
            assertSame(activity.findViewById(android.R.id.content), page.getParent());

            // the host's title bar above the WebView, the WebView loading the URL
            View titleBar = page.findViewById(99);
            assertSame(host.titleBar.getTitleBar(), titleBar);
            TextView title = host.titleBar.getTitleView();
            AdWebView webView = (AdWebView) page.findViewById(101);
            ShadowWebView shadowWeb = shadowOf(webView);
            assertEquals("http://lp.example.com/page.html", shadowWeb.getLastLoadedUrl());
            WebViewClient client = shadowWeb.getWebViewClient();
            // After start and finish, the title view shows the order title set earlier.
            client.onPageStarted(webView, "http://lp.example.com/page.html", null);
            client.onPageFinished(webView, "http://lp.example.com/page.html");
            assertEquals("Order title", title.getText().toString());

            // a link marked as a mind click sends the order's mind ping and opens in the page
            client.shouldOverrideUrlLoading(webView, "http://lp.example.com/b?tadmindclick=true");
            assertEquals("http://lp.example.com/b?tadmindclick=true", shadowWeb.getLastLoadedUrl());
            AdServer.Request mind = server.await("t.l.qq.com/", "actid", "16001", 5000);
            assertNotNull(mind);
            assertEquals("1001", mind.params.get("oid"));

            // back goes back in the page; close removes the page after its animation
            shadowWeb.setCanGoBack(true);
            titleBar.findViewWithTag(VIEW_TAG.BACK).performClick();
            assertEquals(1, shadowWeb.getGoBackInvocations());
            titleBar.findViewWithTag(VIEW_TAG.CLOSE).performClick();
            // Close is animated. Advancing the main looper by a second lets it finish, so the page
            // is detached, its WebView is destroyed, and the listener hears presented, will close
            // and closed in that order.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(page.getParent());
            assertFalse(page.hasLandingView());
            assertTrue(shadowWeb.wasDestroyCalled());
            assertEquals(Arrays.asList("onLandingViewPresented", "onLandingViewWillClose", "onLandingViewClosed"),
                    events);

            // a URL on the intercept list shows the intercept page instead of a WebView
            AppAdConfig.getInstance().setInterceptList(Arrays.asList("blocked\\.example\\.com"), true);
            AdPage blocked = new AdPage(activity, recorder(events), false, false,
                    AppAdConfig.getInstance().getAdServiceHandler());
            blocked.attachToCurrentActivity();
            blocked.loadWebView("http://blocked.example.com/page.html");
            // A blocked URL gets no WebView with id 101. Instead the ERROR_REFRESH view is visible
            // with an image, and the title bar shows its default title string.
            assertNull(blocked.findViewById(101));
            ViewGroup error = (ViewGroup) blocked.findViewWithTag(VIEW_TAG.ERROR_REFRESH);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertNotNull(((ImageView) error.getChildAt(0)).getBackground());
            assertEquals("推广页面", host.titleBar.getTitleView().getText().toString());
            blocked.closeLandingView();
            assertNull(blocked.getParent());
        } finally {
            // The intercept list and handler live in a process-wide singleton, so they are reset
            // to keep other tests from inheriting them.
            AppAdConfig.getInstance().setInterceptList(null, true);
            AppAdConfig.getInstance().setAdServiceHandler(null);
            server.stop();
        }
    }

    @Test
    public void pageWithoutH5FinishesLoadingAndShares() throws Exception {
        AdSetting.initAdSetting("0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestHostHandler host = new TestHostHandler();
        AppAdConfig.getInstance().setAdServiceHandler(host);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 10 by reflection so the page runs as on that API level; the saved
        // value is put back in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            AdPage page = new AdPage(activity, recorder(new ArrayList<String>()), false, false, host);
            page.attachToCurrentActivity();
            page.loadWebView("http://lp.example.com/page.html");
            page.setShareInfo(new AdShareInfo(null, "t", "s", "http://lp.example.com/page.html"));
            AdWebView webView = (AdWebView) page.findViewById(101);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://lp.example.com/page.html");
            // No result is asserted after the share click, so this part only checks that page
            // finish, share and close run without throwing.
            page.findViewById(99).findViewWithTag(VIEW_TAG.SHARE).performClick();
            page.closeLandingView();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            AppAdConfig.getInstance().setAdServiceHandler(null);
        }
    }
}
