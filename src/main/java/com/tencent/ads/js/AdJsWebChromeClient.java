/*
 * Turns JavaScript prompt() calls into bridge calls: the prompt message goes to
 * AdJsBridge.invokeJavascriptInterface, and its return value confirms the prompt, becoming the
 * result of prompt() in the page. It also adapts the multi-file chooser callback to the
 * single-file openFileChooser hook, which by default chooses nothing.
 */
package com.tencent.ads.js;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 注入脚本以prompt(JSON)调用Java, 这里把调用交给AdJsBridge并把结果返回给页面
 */
public class AdJsWebChromeClient extends WebChromeClient {
    private final AdJsBridge bridge;

    public AdJsWebChromeClient(AdJsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Without a bridge, the prompt gets the default WebView handling.
        if (bridge == null) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        result.confirm(bridge.invokeJavascriptInterface(message));
        return true;
    }

    /**
     * WebView的文件选择交给openFileChooser, 选中的文件经uploadMsg回传页面
     */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
            FileChooserParams params) {
        String[] types = params.getAcceptTypes();
        openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                // A null choice is passed on as null, which tells the WebView the chooser was
                // cancelled; otherwise the single Uri is wrapped in a one-element array.
                filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
            }
        }, types != null && types.length > 0 ? types[0] : "", "");
        return true;
    }

    /**
     * 页面选择文件, 由子类处理; 这里不提供选择, 回传空值
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }
}
