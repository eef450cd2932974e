/*
 * Checks, under Robolectric, that a rich-media view built by MraidAdViewFactory loads its ad URL
 * into an inner WebView, serves the bundled js/mraid.js asset when the page asks for it, and
 * routes page-script calls to a recording host. Script calls go in through TestHostHandler.prompt,
 * which feeds a JSON message to the WebView's chrome client. Their answers come back either as the
 * prompt result or as a javascript: URL the view loads, which lastScript reads. The host proxy's
 * call list is the shared record the assertions compare against, so the steps must run in this
 * order. A last part checks that AdView.showMraidAdView puts an MraidAdView into the container it
 * is given.
 */
package com.tencent.ads.mraid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tencent.ads.plugin.BaseMraidAdView;
import com.tencent.ads.plugin.MraidAdViewFactory;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.TestHostHandler;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MraidAdViewTest {
    static final String AD_URL = "http://rm.example.com/ad.html";

    /** The host of the rich-media view: records each call; answers getParams and the progress. */
    static RichMediaAdView host(final List<String> calls) {
        // A dynamic proxy answers every method of the interface. getParams and
        // getVideoPlayedProgress return fixed values the test later expects: for example, 0.5f
        // comes back as "result": 0.5 from getProgress. Every other call is recorded as its name
        // plus its arguments and returns null.
        return (RichMediaAdView) Proxy.newProxyInstance(RichMediaAdView.class.getClassLoader(),
                new Class<?>[] {RichMediaAdView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getParams")) {
                        return "{\"skin\":\"red\"}";
                    } else if (method.getName().equals("getVideoPlayedProgress")) {
                        return 0.5f;
                    }
                    // Arguments are appended in Arrays.toString form, so a call with the single
                    // boolean true is recorded as "onRichMediaPageLoaded [true]".
                    calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
    }

    /**
     * The WebView under test, set once the ad is loaded and then used by call and lastScript.
     */
    MraidWebView web;

    /**
     * Sends one script call and returns its JSON answer string; types and args must already be
     * quoted as script literals.
     */
    String call(String method, String types, String args) {
        return TestHostHandler.prompt(web, method, types, args);
    }

    /**
     * Robolectric keeps the last URL loaded, and the javascript: URLs the view loads to reach the
     * page land here too, so this reads the view's latest message to the script.
     */
    String lastScript() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void richMediaViewLoadsTheAdWithMraidJsAndCallsReachItsHost() throws Exception {
        AdSetting.initAdSetting("0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.initParams(activity);
        FrameLayout container = new FrameLayout(activity);
        FrameLayout expandContainer = new FrameLayout(activity);
        activity.setContentView(container);
        List<String> calls = new ArrayList<String>();
        // The expand container is kept apart from the page container so the expand step below can
        // show the WebView moving into it.
        BaseMraidAdView view = MraidAdViewFactory.createMraidAdView(activity, host(calls), expandContainer, null, false,
                false);
        container.addView(view);
        view.loadRichAdUrl(AD_URL);
        // The view's first child is taken as its WebView, and the rest of the test drives that
        // WebView directly.
        web = (MraidWebView) view.getChildAt(0);
        assertEquals(AD_URL, lastScript());

        // the page's mraid.js is the asset
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The request names the ad's host, yet the client answers it with the bytes of the app's
        // js/mraid.js asset.
        InputStream js = client.shouldInterceptRequest(web, "http://rm.example.com/js/mraid.js").getData();
        assertArrayEquals(activity.getAssets().open("js/mraid.js").readAllBytes(), js.readAllBytes());
        client.onPageFinished(web, AD_URL);
        // Page finish is the only host call so far.
        assertEquals(Arrays.asList("onRichMediaPageLoaded [true]"), calls);

        // mraidLoaded answers at once with code 200 and a null result, then pushes a stateChange
        // to 'default' into the page.
        assertEquals("{\"code\": 200, \"result\": null}", call("mraidLoaded", "", ""));
        assertEquals("javascript:window.mraidview.fireEvent('stateChange', 'default');", lastScript());
        // getParams answers through a callback: its argument names a script function, and the
        // host's params string is passed to it escaped as a JSON string literal.
        call("getParams", "'string'", "'mraidCallback0'");
        assertEquals("javascript:mraidCallback0(\"{\\\"skin\\\":\\\"red\\\"}\")", lastScript());
        assertEquals("{\"code\": 200, \"result\": 0.5}", call("getProgress", "", ""));

        // A width and height of -1 with isModal true; the expand moves the WebView into the expand
        // container and reports the 'expanded' state.
        call("expand", "'string','string'",
                "'{\"width\":-1,\"height\":-1,\"useCustomClose\":false,\"isModal\":true}',''");
        assertSame(expandContainer, web.getParent());
        assertEquals("javascript:window.mraidview.fireEvent('stateChange', 'expanded');", lastScript());

        // open and viewMore both reach the host's viewMore, skipAd becomes onH5SkipAd and close
        // becomes removeRichAd; the list below checks each mapping and their order.
        call("open", "'string'", "'http://lp.example.com/a'");
        call("viewMore", "'string'", "'undefined'");
        call("skipAd", "", "");
        call("close", "", "");
        assertEquals(Arrays.asList("onRichMediaPageLoaded [true]", "viewMore [http://lp.example.com/a]",
                "viewMore [undefined]", "onH5SkipAd", "removeRichAd"), calls);
        // An unknown method name gets a code 500 answer rather than an exception.
        assertTrue(call("noSuchCall", "", "").startsWith("{\"code\": 500"));

        // AdView shows its rich-media ads through the same factory
        FrameLayout pauseContainer = new FrameLayout(activity);
        new AdView(activity).showMraidAdView("http://rm.example.com/pause.html", false, pauseContainer, null);
        // Runs pending main-looper work so the container's child exists before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MraidWebView pauseWeb = (MraidWebView) ((MraidAdView) pauseContainer.getChildAt(0)).getChildAt(0);
        assertEquals("http://rm.example.com/pause.html", shadowOf(pauseWeb).getLastLoadedUrl());
    }
}
