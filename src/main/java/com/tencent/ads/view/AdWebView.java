/*
 * A WebView set up for ads. The constructor enables JavaScript and DOM storage, and adds zoom and
 * overview layout for landing pages. setJsWebChromeClient binds a JS bridge to the view, and
 * injectJavaScript runs script in the page from any thread.
 */
package com.tencent.ads.view;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.ads.js.AdJsBridge;
import com.tencent.ads.js.AdJsWebChromeClient;

/**
 * 广告使用的WebView: 开启JS, 连接JS桥, 向页面注入脚本
 */
public class AdWebView extends WebView {

    /**
     * @param isLandingPage 落地页支持缩放
     */
    public AdWebView(Context context, boolean isLandingPage) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (isLandingPage) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            settings.setDisplayZoomControls(false);
            // A wide viewport with overview mode loads desktop-width pages zoomed out to fit the
            // screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
    }

    /**
     * 把桥连到本WebView, client为空时使用处理桥调用的AdJsWebChromeClient
     */
    public void setJsWebChromeClient(AdJsBridge bridge, WebChromeClient client) {
        if (bridge != null) {
            bridge.setWebView(this);
        }
        setWebChromeClient(client != null ? client : new AdJsWebChromeClient(bridge));
    }

    public void injectJavaScript(final String js) {
        final String url = "javascript:" + js;
        // WebView methods must be called on the UI thread, so calls from other threads are posted
        // to the view's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(url);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        }
    }
}
