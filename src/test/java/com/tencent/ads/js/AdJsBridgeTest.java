/*
 * Opens an ad landing page in an AdPage and calls its JavaScript bridge the way a page would,
 * through TestHostHandler.prompt. It checks both directions: calls that must reach the host
 * handler, and answers the bridge sends back by loading javascript: URLs into the WebView. A page
 * in safe mode covers script injection, the ready event, user key, share, app check and launch,
 * login with its cookie, and microphone recording. A second page opened without safe mode must
 * refuse a host-only method. The host handler is installed in the global AppAdConfig and removed
 * in finally.
 */
package com.tencent.ads.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.ads.data.AdParam;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.TestHostHandler;
import com.tencent.tads.main.AdServiceListener.CallbackType;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdJsBridgeTest {
    /**
     * Landing page URL; the login cookie is later read back for this same URL.
     */
    static final String URL = "http://lp.qq.com/page.html";

    /**
     * Set by open to the page's WebView, so call and lastScript always act on the page opened
     * last.
     */
    WebView webView;

    /**
     * Invokes a bridge method by name with a quoted type list and argument list, then parses the
     * JSON reply, which carries "code" and, for getters, "result".
     */
    JSONObject call(String method, String types, String args) throws Exception {
        return new JSONObject(TestHostHandler.prompt(webView, method, types, args));
    }

    /**
     * Reads the whole stream and decodes it as UTF-8.
     */
    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), "UTF-8");
    }

    /**
     * The bridge answers the page by loading javascript: URLs, so the last loaded URL is the last
     * script sent.
     */
    String lastScript() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * safe decides whether the bridge allows the host-only methods; the request id req1 is what
     * getUserKey later returns.
     */
    AdPage open(Activity activity, boolean safe) {
        AdPage page = new AdPage(activity, null, false, safe, AppAdConfig.getInstance().getAdServiceHandler());
        page.setRequestId("req1");
        page.attachToCurrentActivity();
        page.loadWebView(URL);
        // The WebView is looked up by the id 101 that the page gives it.
        webView = (WebView) page.findViewById(101);
        return page;
    }

    @Test
    public void pageCallsReachTheHostAndAnswersComeBack() throws Exception {
        AdSetting.initAdSetting("0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestHostHandler host = new TestHostHandler();
        AppAdConfig.getInstance().setAdServiceHandler(host);
        try {
            AdPage page = open(activity, true);
            // a script named mraid.js is answered with the bridge's injected script
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // A request for mraid.js is answered by the bridge with its own script instead of
            // going to the network.
            WebResourceResponse js = client.shouldInterceptRequest(webView, "http://lp.qq.com/js/mraid.js");
            String script = read(js.getData());
            assertTrue(script.startsWith("(function(){var mraidstub = window.mraid = {};"));
            assertTrue(script.contains("mraidstub.showLoginPanel = ") && script.endsWith("mraidLoaded();})();"));

            // The page's mraidLoaded call answers 200, and the page finishing then fires 'ready'.
            assertEquals(200, call("mraidLoaded", "", "").getInt("code"));
            client.onPageFinished(webView, URL);
            assertEquals("javascript:window.mraidview.fireEvent('ready');", lastScript());

            String userKey = call("getUserKey", "", "").getString("result");
            assertEquals("req1", new JSONObject(userKey).getString(AdParam.REQUEST_ID));

            // share: the host's panel, then its answer comes back to the page's callback
            call("showSharePanel", "'string','string','string','string','string'",
                    "'T','D','http://s.qq.com/a','http://s.qq.com/p.png','shareDone'");
            // The host records each call; for share it receives the title and the link.
            assertEquals("showSharePanel T http://s.qq.com/a", host.calls.get(host.calls.size() - 1));
            host.shareListener.callbackCommonResponse(CallbackType.Share,
                    new JSONObject("{\"shareAction\":\"launched\",\"shareItem\":\"wxFriend\"}"));
            // A "launched" share answer calls the page's shareDone callback with true.
            assertEquals("javascript:shareDone(true)", lastScript());

            // apps: hasApp answers from the package manager, openApp starts the app
            call("hasApp", "'string','string'", "'com.example.game','hasGame'");
            // The package is not installed yet, so the callback gets false.
            assertEquals("javascript:hasGame(false)", lastScript());
            PackageInfo game = new PackageInfo();
            game.packageName = "com.example.game";
            ShadowPackageManager pm = shadowOf(activity.getPackageManager());
            // Installs the package with a launcher activity, so that hasApp and openApp can both
            // find it.
            pm.installPackage(game);
            ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, launcher);
            call("hasApp", "'string','string'", "'com.example.game','hasGame'");
            assertEquals("javascript:hasGame(true)", lastScript());
            call("openApp", "'string'", "'com.example.game'");
            // openApp starts the package's launcher activity.
            assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

            // login: the host's panel; its result sets the login cookie on the page and fires the login event
            call("showLoginPanel", "'string','string'", "'qq','loginDone'");
            assertEquals("showLoginPanel qq", host.calls.get(host.calls.size() - 1));
            // The host's login status, which the bridge reads once the login callback arrives.
            host.loginStatus = "{\"isLogin\":true,\"cookie\":\"uin=o123;skey=abc\",\"info\":\"{}\"}";
            host.loginListeners.get(0).callbackCommonResponse(CallbackType.Login,
                    new JSONObject("{\"loginAction\":\"loginFinish\",\"loginIsMainAccount\":true,\"loginType\":1}"));
            // The cookie from the host's status is set for the page URL.
            assertTrue(CookieManager.getInstance().getCookie(URL).contains("skey=abc"));
            assertTrue(lastScript().startsWith("javascript:window.mraidview.fireEvent('loginStatusChange',"));
            // The event payload is a JSON string embedded in the script, hence the escaped quotes.
            assertTrue(lastScript().contains("{\\\"status\\\":\\\"success\\\",\\\"isLogin\\\":true,"));
            call("getLoginStatus", "'string'", "'status'");
            // The status handed to the page leaves out the cookie, so skey does not appear in it.
            assertTrue(lastScript().startsWith("javascript:status(\"{") && !lastScript().contains("skey"));

            // a second recording ends the first one, whose recorder is let go
            AdJsBridge bridge = ReflectionHelpers.getField(page, "mJsBridge");
            // External storage is reported as mounted before recording starts.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            call("startMicrophone", "'string','string','string'", "'micFail','','micDone'");
            Object first = ReflectionHelpers.getField(bridge, "adAudioRecorder");
            call("startMicrophone", "'string','string','string'", "'micFail','','micDone'");
            // The first recording's recorder field is cleared when the second recording starts.
            assertNull(ReflectionHelpers.getField(first, "recorder"));
            // Ends the second recording so no recorder outlives the test.
            bridge.endMicrophone();

            // an unsafe bridge refuses the safe-only methods
            int hostCalls = host.calls.size();
            open(activity, false);
            JSONObject refused = call("showLoginPanel", "'string','string'", "'qq','loginDone'");
            // The unsafe page answers 500, and the host sees no new call.
            assertEquals(500, refused.getInt("code"));
            assertEquals(hostCalls, host.calls.size());
        } finally {
            // The handler is global, so it is cleared for the tests that follow.
            AppAdConfig.getInstance().setAdServiceHandler(null);
        }
    }
}
