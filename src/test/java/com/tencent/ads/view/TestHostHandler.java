/*
 * A recording AdServiceHandler for the tests. Calls that matter append a short string to calls,
 * listeners passed in are kept in public fields, and customTitleBar keeps the bar it builds so
 * tests can find and click its views. The two named share calls fall through to showSharePanel.
 * The static prompt helper lets other tests talk to a WebView's chrome client as page script
 * would.
 */
package com.tencent.ads.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.main.ICommonLPTitleBar;
import com.tencent.tads.view.CommonLPTitleBar;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the host app's AdServiceHandler; records each call and keeps the listeners it is given. */
public class TestHostHandler implements AdServiceHandler {
    /**
     * Each entry is the method name, plus key arguments where the method adds them.
     */
    public final List<String> calls = new ArrayList<String>();
    public final List<AdServiceListener> loginListeners = new ArrayList<AdServiceListener>();
    public AdServiceListener shareListener;
    /**
     * Returned unchanged by getLoginStatus, and null until a test sets it.
     */
    public String loginStatus;
    /**
     * Null until a page calls customTitleBar, then replaced on each call, so it refers to the
     * latest page's bar.
     */
    public CommonLPTitleBar titleBar;

    public void showLoginPanel(Activity a, String loginType, String param) { calls.add("showLoginPanel " + loginType); }
    public void registerLoginStatusListener(AdServiceListener l) { loginListeners.add(l); }
    public void unregisterLoginStatusListener(AdServiceListener l) { loginListeners.remove(l); }
    public String getLoginStatus() { return loginStatus; }
    public void pauseActivity(Activity a) { calls.add("pauseActivity"); }
    public void resumeActivity(Activity a) { calls.add("resumeActivity"); }
    public void shareToWXTimeLine(Activity a, String title, String text, String url, String img, AdServiceListener l) {
        // Both named share calls record as showSharePanel with bottom false, so the calls list
        // can't tell them apart.
        showSharePanel(a, title, text, url, img, false, l);
    }
    public void shareToWXFriend(Activity a, String title, String text, String url, String img, AdServiceListener l) {
        showSharePanel(a, title, text, url, img, false, l);
    }
    public void showSharePanel(Activity a, String title, String text, String url, String img, boolean bottom,
            AdServiceListener l) {
        // Only the most recent share listener is kept.
        shareListener = l;
        calls.add("showSharePanel " + title + " " + url);
    }
    public void showProgressBar(Activity a, AdServiceListener l) { }
    public void hideProgressBar(Activity a) { }
    public boolean handleIntentUri(Context context, String url) { return false; }
    public String fetchMid(Context context) { return "mid"; }
    public String createUriFromVid(String vid) { return null; }
    /** The page script's prompt(json), as the WebView hands it to the chrome client; returns the answer. */
    public static String prompt(WebView web, String method, String types, String args) {
        // The result's receiver does nothing; getStringResult then reads whatever the chrome
        // client confirmed during onJsPrompt.
        JsPromptResult result = new JsPromptResult(r -> { });
        // The message is JSON with method, a types array and an args array. types and args are
        // spliced in raw, so callers pass script literals, for example types 'string' with args
        // 'mraidCallback0'.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(),
                "{\"method\":\"" + method + "\",\"types\":[" + types + "],\"args\":[" + args + "]}", "", result);
        return result.getStringResult();
    }

    public ICommonLPTitleBar customTitleBar(Context context) {
        titleBar = new CommonLPTitleBar(context);
        return titleBar;
    }
}
