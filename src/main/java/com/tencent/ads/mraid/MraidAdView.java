/*
 * Hosts an MRAID rich-media ad page in a MraidWebView that fills this view. Calls from the page
 * arrive through MraidJsBridge on the mraid and ad handler methods, and many are forwarded to the
 * inherited RichMediaAdView or turned into Android intents. Host events such as video close,
 * duration change, app focus changes and network status go the other way, as bridge fire events.
 * Page load success or failure from the WebView is reported to the RichMediaAdView, and expanding
 * moves the WebView into a container the host provides.
 */
package com.tencent.ads.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.ads.plugin.BaseMraidAdView;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener.ShareAction;
import com.tencent.tads.main.AdServiceListener.ShareItem;
import com.tencent.tads.main.SLog;

import org.json.JSONObject;

/**
 * MRAID富媒体广告视图: MraidWebView加载广告页, 页面经MraidJsBridge的调用转给宿主的RichMediaAdView
 */
public class MraidAdView extends BaseMraidAdView implements MraidJsBridge.Handler, MraidWebView.Handler {
    private static final String TAG = "MraidAdView";
    private static final String INJECT_NAME = "mraid";

    private final MraidWebView mWebView;
    private final MraidJsBridge mJsBridge;
    private final FrameLayout mExpandContainer;
    private boolean mUseCustomClose;

    public MraidAdView(Context context, RichMediaAdView richAdView, FrameLayout expandContainer,
            AdServiceHandler adServiceHandler, boolean useSafeInterface, boolean isSplash) {
        super(context, richAdView);
        mExpandContainer = expandContainer;
        // The bridge has to exist before the WebView, because the WebView is built with it; this
        // view is passed as the bridge's handler, so page calls land on the methods below.
        mJsBridge = new MraidJsBridge(INJECT_NAME, useSafeInterface, this, adServiceHandler);
        mWebView = new MraidWebView(context, isSplash, mJsBridge);
        // Registers for the page start, finish and error callbacks handled at the end of this
        // class.
        mWebView.setHandler(this);
        addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void loadRichAdUrl(String url) {
        SLog.d(TAG, "loadRichAdUrl: " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public void destroy() {
        // removeAllViews detaches the WebView only while it is still a child of this view; after
        // mraidExpand has moved it into the expand container, the parent lookup removes it from
        // there before it is destroyed.
        removeAllViews();
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
    }

    @Override
    public void onVideoClosed() {
        // Closing the video is reported to the page as the ad becoming not viewable.
        mJsBridge.fireViewableChange(false);
    }

    @Override
    public void onLandingPageClosed() {
        mJsBridge.fireLandingPageDismiss();
    }

    @Override
    public void onVideoDurationChanged(int duration) {
        mJsBridge.fireVideoDurationChange(duration);
    }

    @Override
    public void onApplicationBecomeActive(Enum<ActiveType> activeType) {
        mJsBridge.fireApplicationBecomeActive();
    }

    @Override
    public void onApplicationResignActive(Enum<ActiveType> activeType) {
        mJsBridge.fireApplicationResignActive();
    }

    @Override
    public void onNetworkStatusChange(String status) {
        mJsBridge.fireNetworkStatusChanged(status);
    }

    @Override
    public void injectJavaScript(String javascript) {
        mWebView.injectJavaScript(javascript);
    }

    @Override
    public boolean onTouchEvent(View v, MotionEvent e) {
        // Touches this view receives are passed straight to the WebView, and its return value
        // tells the caller whether the touch was consumed.
        return mWebView.dispatchTouchEvent(e);
    }

    // AdJsBridge.Handler
    @Override
    public Activity getActivity() {
        // Returns null when the view was created with a non-Activity context, which makes
        // mraidSetOrientationProperties do nothing.
        return getContext() instanceof Activity ? (Activity) getContext() : null;
    }

    @Override
    public String getUserKey() {
        return mRichMediaAdView == null ? null : mRichMediaAdView.getUserKey();
    }

    @Override
    public void updateLoginCookie(String cookie) {
        // Cookies are set for the page's current URL; nothing happens before the page has a URL or
        // when the cookie string is empty.
        String url = mWebView.getUrl();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(cookie)) {
            // A header-style string is split on ";" and each trimmed pair is set on its own, e.g.
            // "a=1; b=2" gives setCookie(url, "a=1") and setCookie(url, "b=2").
            for (String pair : cookie.split(";")) {
                CookieManager.getInstance().setCookie(url, pair.trim());
            }
        }
    }

    @Override
    public void callbackShareStatus(ShareAction status, ShareItem shareType) {
        SLog.d(TAG, "share " + status + " " + shareType);
    }

    // MraidJsBridge.Handler
    @Override
    public void mraidClose() {
        adRemoveRichAd();
    }

    @Override
    public void mraidOpen(String url) {
        adViewMore(url);
    }

    @Override
    public void mraidUseCustomClose(Boolean b) {
        // A null Boolean from the page counts as false.
        mUseCustomClose = b != null && b;
    }

    /**
     * 展开到宿主提供的容器中, 给出url时加载它
     */
    @Override
    public void mraidExpand(int width, int height, boolean useCustomClose, boolean isModal, String url) {
        mUseCustomClose = useCustomClose;
        // The WebView is moved only when a container exists and the WebView is still a direct
        // child of this view, so a second expand does not move it again. A width or height that is
        // not positive means match parent, e.g. 0 x 400 gives MATCH_PARENT x 400.
        if (mExpandContainer != null && mWebView.getParent() == this) {
            removeView(mWebView);
            mExpandContainer.addView(mWebView, new FrameLayout.LayoutParams(
                    width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                    height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A given URL is loaded in the same WebView after the move; with no URL, the current page
        // stays.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
        // The page is told it is expanded even when no container was available and the WebView
        // stayed in place.
        mJsBridge.fireStateChange("expanded");
    }

    @Override
    public void mraidResize(int width, int height, int anchorOffsetX, int anchorOffsetY, String offsetPosition,
            boolean allowOffsreen) {
        // Resizes this view itself, whose WebView child matches its parent; when no layout params
        // exist yet, the size and state changes are still reported to the page.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        }
        mJsBridge.fireSizeChange(width, height);
        mJsBridge.fireStateChange("resized");
    }

    @Override
    public void mraidSetOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A forced orientation takes precedence over allowOrientationChange; when nothing is
        // forced and change is not allowed, the current request is left as it is, e.g. ("none",
        // false) does nothing.
        if ("landscape".equals(forceOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(forceOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (allowOrientationChange) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void mraidStorePicture(String url) {
        // Opens the picture URL with a plain VIEW intent.
        startView(url, null);
    }

    @Override
    public void mraidPlayVideo(String url) {
        startView(url, "video/*");
    }

    @Override
    public void mraidCreateCalendarEvent(String description, String summary, String location, String start,
            String end) {
        // Opens the system calendar insert screen, prefilled with title, description and location.
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, summary)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        startIntent(intent);
    }

    /**
     * Empty URLs are ignored; when a MIME type is given, setDataAndType sets data and type
     * together, because setData alone would clear the type.
     */
    private void startView(String url, String type) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (type != null) {
                intent.setDataAndType(Uri.parse(url), type);
            } else {
                intent.setData(Uri.parse(url));
            }
            startIntent(intent);
        }
    }

    private void startIntent(Intent intent) {
        try {
            // NEW_TASK lets startActivity work when the context is not an Activity; any failure,
            // such as no app able to handle the intent, is logged and dropped.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Throwable t) {
            SLog.e(TAG, "startActivity failed: " + t);
        }
    }

    @Override
    public void mraidLoaded() {
        mJsBridge.fireStateChange("default");
    }

    @Override
    public void mraidRichMediaViewPing() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.richMediaViewPing();
        }
    }

    @Override
    public void mraidRichMediaArea(float x, float y, float w, float h) {
        SLog.d(TAG, "richMediaArea " + x + "," + y + "," + w + "," + h);
    }

    @Override
    public void mraidStageReady() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.onH5StageReady();
        }
    }

    @Override
    public void adGetParams(String callback) {
        String params = mRichMediaAdView == null ? null : mRichMediaAdView.getParams();
        // Calls the page's named callback with the host params as a quoted JSON string; null
        // params are sent as an empty string, e.g. cb("").
        injectJavaScript(callback + "(" + JSONObject.quote(params == null ? "" : params) + ")");
    }

    @Override
    public float adGetProgress() {
        return mRichMediaAdView == null ? 0 : mRichMediaAdView.getVideoPlayedProgress();
    }

    @Override
    public void adPauseVideo() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.pause();
        }
    }

    @Override
    public void adResumeVideo() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.resume();
        }
    }

    @Override
    public void adViewMore(String url) {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.viewMore(url);
        }
    }

    @Override
    public void adRemoveRichAd() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.removeRichAd();
        }
    }

    @Override
    public void adSetObjectViewable(int iUiNumber, boolean bViewable) {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.setObjectViewable(iUiNumber, bViewable);
        }
    }

    @Override
    public void adGetUrlsForVids(String[] vids, String callback) {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.getUrlsForVids(vids, callback);
        }
    }

    @Override
    public void mraidSkipAd() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.onH5SkipAd();
        }
    }

    @Override
    public void mraidCancelSplashAdCountdown() {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.cancelSplashAdCountdown();
        }
    }

    // MraidWebView.Handler
    @Override
    public void webViewPageStarted(WebView view) {
    }

    /**
     * Every finished page reports success here, and webViewReceivedError reports failure on its
     * own, so the host may receive both false and true for one load.
     */
    @Override
    public void webViewPageFinished(WebView view) {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.onRichMediaPageLoaded(true);
        }
    }

    @Override
    public void webViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mRichMediaAdView != null) {
            mRichMediaAdView.onRichMediaPageLoaded(false);
        }
    }

    @Override
    public boolean webViewShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
