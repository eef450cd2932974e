/*
 * A WebView configured for MRAID content: transparent, without scrollbars, allowing multiple
 * windows and plugins, with software layers below API 16 and gesture-free media playback from API
 * 17. Its inner client reuses AdJsWebViewClient's interception, serving assets/js/mraid.js for
 * import-key requests. It enables the H5 resource cache (mapping taken from AdConfig) only for
 * non-splash ads. Page start, finish, error and URL-override decisions go to an optional Handler,
 * and the page-loaded state is tracked for isLoaded().
 */
package com.tencent.ads.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.ads.js.AdJsBridge;
import com.tencent.ads.js.AdJsWebViewClient;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.service.AdConfig;

import java.io.IOException;
import java.io.InputStream;

public class MraidWebView extends AdWebView {

	/**
	 * Optional; each callback is skipped while no handler is set.
	 */
	public interface Handler {
		
		void webViewPageStarted(WebView view);
		
		void webViewPageFinished(WebView view);
		
		void webViewReceivedError(WebView view, int errorCode, String description
			, String failingUrl);
		
		boolean webViewShouldOverrideUrlLoading(WebView view, final String url);
		
	}
	
	private Handler handler = null;
	
	/**
	 * Cleared in onPageStarted and set in onPageFinished, so it reports the most recent page load.
	 */
	private boolean loaded = false;

	private class MraidWebViewClient extends AdJsWebViewClient {
 
		public MraidWebViewClient(AdJsBridge adJsBridge) {
			super(adJsBridge);
		}		

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loaded = false;
			if(handler != null) {
				handler.webViewPageStarted(view);
			}
		}
		
		
		
		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			loaded = true;
			if(handler != null) {
				handler.webViewPageFinished(webView);
			}
			// Set after each finished load so the page can take focus from touch.
			webView.setFocusableInTouchMode(true);
		}
		
		@Override
		public void onReceivedError(WebView webView,
				int errorCode, String description, String failingUrl) {
			super.onReceivedError(webView, errorCode, description, failingUrl);
			if(handler != null) {
				handler.webViewReceivedError(webView, errorCode, description,
						failingUrl);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Without a handler this stays false and the WebView loads the URL itself.
			boolean isConsume = false;
			
			if(handler != null) {
				isConsume = handler.webViewShouldOverrideUrlLoading(view, url);
			}
	       
	        return isConsume;
	     }
		
		@Override
		public InputStream getImportJsStream(String importKey) {
			return getMraidJs();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public MraidWebView(Context context, boolean isSplashMraid, AdJsBridge adJsBridge) {
		super(context, false);
		
		setJsWebChromeClient(adJsBridge, null);
		setScrollContainer(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Software rendering is applied only below API 16 (JELLY_BEAN).
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// This setting exists from API 17, hence the version guard.
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		
		MraidWebViewClient mraidWebViewClient = new MraidWebViewClient(adJsBridge);
		
		// Splash ads get no H5 mapping, so their client only handles the import-key request.
		if (!isSplashMraid) {
			mraidWebViewClient.setH5Resources(AdConfig.getInstance().getH5Resources());
		}
		
		setWebViewClient(mraidWebViewClient);
	}

	public void setHandler(Handler _handler) {
		handler = _handler;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
	    // While a finger is down, parent views may not intercept the gesture; UP or CANCEL hands
	    // control back.
	    if(event.getAction()==MotionEvent.ACTION_DOWN){
	    	this.requestDisallowInterceptTouchEvent(true);
	    }else if (event.getAction() == MotionEvent.ACTION_UP ||  
                event.getAction() == MotionEvent.ACTION_CANCEL) {  
	    	this.requestDisallowInterceptTouchEvent(false);
        } 
	    return super.onTouchEvent(event);
	} 

	public void loadFragment(String htmlTemplate, String urlEnccodedFragment) {
		// htmlTemplate is passed as the base URL and urlEnccodedFragment as the page data.
		loadDataWithBaseURL(htmlTemplate, urlEnccodedFragment, "text/html",
				"UTF-8", null);
	}

	private InputStream getMraidJs() {
		InputStream inputStream = null;
		try {
			// An IOException is swallowed, leaving a null stream.
			inputStream = getContext().getAssets().open("js/mraid.js");
		} catch (IOException e) {
		}

		return inputStream;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
