package com.tencent.ads.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tencent.ads.plugin.BaseMraidAdView;
import com.tencent.ads.plugin.MraidAdViewFactory;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

    /** The host of the rich-media view, recording what reaches it. */
    static class Host implements RichMediaAdView {
        final List<String> calls = new ArrayList<String>();

        public void cancelSplashAdCountdown() {
            calls.add("cancelSplashAdCountdown");
        }

        public float getVideoPlayedProgress() {
            return 0.5f;
        }

        public String getParams() {
            return "{\"skin\":\"red\"}";
        }

        public String getUserKey() {
            return "key";
        }

        public void setObjectViewable(int objectId, boolean viewable) {
            calls.add("setObjectViewable " + objectId + " " + viewable);
        }

        public void viewMore(String url) {
            calls.add("viewMore " + url);
        }

        public void onRichMediaPageLoaded(boolean successful) {
            calls.add("pageLoaded " + successful);
        }

        public void onH5StageReady() {
            calls.add("stageReady");
        }

        public void onH5SkipAd() {
            calls.add("skipAd");
        }

        public void removeRichAd() {
            calls.add("removeRichAd");
        }

        public void getUrlsForVids(String[] vids, String callback) {
            calls.add("getUrlsForVids " + Arrays.toString(vids) + " " + callback);
        }

        public void pause() {
            calls.add("pause");
        }

        public void resume() {
            calls.add("resume");
        }

        public void richMediaViewPing() {
            calls.add("richMediaViewPing");
        }
    }

    MraidWebView web;

    /** The prompt(json) of mraid.js, as the WebView hands it to the chrome client. */
    String call(String method, String types, String args) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, AD_URL,
                "{\"method\":\"" + method + "\",\"types\":[" + types + "],\"args\":[" + args + "]}", "", result);
        return result.getStringResult();
    }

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
        Host host = new Host();
        BaseMraidAdView view = MraidAdViewFactory.createMraidAdView(activity, host, expandContainer, null, false, false);
        container.addView(view);
        view.loadRichAdUrl(AD_URL);
        web = (MraidWebView) view.getChildAt(0);
        assertEquals(AD_URL, lastScript());

        // the page's mraid.js is the asset
        WebViewClient client = shadowOf(web).getWebViewClient();
        String js = read(client.shouldInterceptRequest(web, "http://rm.example.com/js/mraid.js").getData());
        assertEquals(read(activity.getAssets().open("js/mraid.js")), js);
        client.onPageFinished(web, AD_URL);
        assertEquals(Arrays.asList("pageLoaded true"), host.calls);

        assertEquals("{\"code\": 200, \"result\": null}", call("mraidLoaded", "", ""));
        assertEquals("javascript:window.mraidview.fireEvent('stateChange', 'default');", lastScript());
        call("getParams", "'string'", "'mraidCallback0'");
        assertEquals("javascript:mraidCallback0(\"{\\\"skin\\\":\\\"red\\\"}\")", lastScript());
        assertEquals("{\"code\": 200, \"result\": 0.5}", call("getProgress", "", ""));

        call("expand", "'string','string'",
                "'{\"width\":-1,\"height\":-1,\"useCustomClose\":false,\"isModal\":true}',''");
        assertSame(expandContainer, web.getParent());
        assertEquals("javascript:window.mraidview.fireEvent('stateChange', 'expanded');", lastScript());

        call("open", "'string'", "'http://lp.example.com/a'");
        call("viewMore", "'string'", "'undefined'");
        call("skipAd", "", "");
        call("close", "", "");
        assertEquals(Arrays.asList("pageLoaded true", "viewMore http://lp.example.com/a", "viewMore undefined",
                "skipAd", "removeRichAd"), host.calls);
        assertTrue(call("noSuchCall", "", "").startsWith("{\"code\": 500"));

        // AdView shows its rich-media ads through the same factory
        FrameLayout pauseContainer = new FrameLayout(activity);
        new AdView(activity).showMraidAdView("http://rm.example.com/pause.html", false, pauseContainer, null);
        shadowOf(Looper.getMainLooper()).idle();
        MraidAdView pauseView = (MraidAdView) pauseContainer.getChildAt(0);
        assertEquals("http://rm.example.com/pause.html", shadowOf((MraidWebView) pauseView.getChildAt(0)).getLastLoadedUrl());
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
