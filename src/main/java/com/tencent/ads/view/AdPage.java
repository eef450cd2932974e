/*
 * AdPage is a full-screen overlay that shows an ad landing page in a WebView, placed below a title
 * bar that the ad service handler supplies, with a shared error view and optional slide-in and
 * slide-out animation. The constructor builds the JS bridge, the title bar and the loading view.
 * attachToCurrentActivity puts the page into the Activity's content, and loadWebView creates the
 * WebView and its clients. Title-bar taps reach onClick by VIEW_TAG and turn into reloads, share,
 * back or close. isPageError, mErrorType, the error view's visibility and mHandler's delayed
 * messages tie loading, error display and refresh together. Closing runs closePage, then doClose,
 * then removeSelf, and the teardown in removeSelf happens at most once per attach.
 */
package com.tencent.ads.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdParam;
import com.tencent.ads.js.AdJsBridge;
import com.tencent.ads.js.AdJsWebChromeClient;
import com.tencent.ads.js.AdJsWebViewClient;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AdQuality;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.AdSetting.APP;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.AdShareInfo;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener.ShareAction;
import com.tencent.tads.main.AdServiceListener.ShareItem;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.ICommonLPTitleBar.VIEW_TAG;
import com.tencent.tads.main.ICommonLPTitleBar.WEBVIEW_STATUS;
import com.tencent.tads.main.SLog;
import com.tencent.tads.view.CommonLPTitleBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Implements AdJsBridge.Handler so the bridge can ask for the user key, the Activity, share
 * results and login cookie updates, and OnClickListener so one method serves every title-bar
 * button and the error view.
 */
@SuppressLint("ViewConstructor")
public class AdPage extends RelativeLayout implements AdJsBridge.Handler, View.OnClickListener {
	private static final String TAG = "AdPage";

	/**
	 * Put in the title view while a page is loading; public so other code can reuse the same text.
	 */
	public static final String TEXT_LOADING = "正在载入...";
	private static final String TEXT_EXCEPTION_TITLE = "推广页面";
	private static final String TEXT_EXCEPTION = "该页面无法正常访问";
	private static final String TEXT_MORE = "了解更多 →";

	/**
	 * mErrorType picks the image and title that showErrorPage draws. It also decides whether a
	 * refresh really reloads: a blocked-URL error is never reloaded.
	 */
	private static final int ERROR_NETWORK = 1;
	private static final int ERROR_BLOCK = 2;
	private int mErrorType = ERROR_NETWORK;

	private static final int MESSAGE_RELOAD_PAGE = 1000; // 重新加载页面
	private static final int MESSAGE_OPEN_PAGE = 1001; // 打开Landing Page

	/**
	 * Hides the title bar's loading indicator after a delay (2 s after a blocked refresh, 3 s
	 * after a page start), so the indicator cannot stay up if the page never finishes.
	 */
	private static final int MESSAGE_AUTO_DISMISS_LOADING = 1003;
	private static final int MESSAGE_REMOVE_MIDDLE_PAGE = 1004;
	private static final int MESSAGE_GET_MIDDLE_PAGE_JSON = 1005;

	/**
	 * Duration in milliseconds of both the slide-in and the slide-out animation.
	 */
	private static final int ANIM_DURATION = 200;

	/**
	 * Request code for the file chooser. The pending callback and camera path are exposed through
	 * getUploadMessage, getCameraFilePath and releaseUploadMsg for whoever receives the activity
	 * result.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;

	private Context mContext;

	/**
	 * Set by onReceivedError and cleared by refresh or by a new http navigation; onPageFinished
	 * reads it to choose between showing the title and blanking it.
	 */
	private boolean isPageError;
	/**
	 * Only closePage sets this, so onLandingViewClosed fires only for closes that go through
	 * closePage.
	 */
	private boolean isNormalClosed = false;
	/**
	 * Makes removeSelf run once; attachToCurrentActivity clears it so a re-attached page can be
	 * removed again.
	 */
	private boolean hasRemovedSelf = false;

	/**
	 * Non-null while a file chooser is pending; further chooser requests are ignored until
	 * releaseUploadMsg clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private String mCameraFilePath;

	private AdJsBridge mJsBridge = null;

	private AdWebView mWebView;
	private ScrollView mScrollViewContent;

	/**
	 * Fills the area below the title bar; prepared in initView and used when showErrorPage first
	 * adds the error layout.
	 */
	private RelativeLayout.LayoutParams mParamsBlock;
	private LinearLayout mLnrError;
	private ImageView mImgError;
	private TextView mTxtError;

	private TextView titleView;

	/**
	 * Fixed ids: the WebView and the error layout are positioned BELOW TitleId.
	 */
	private static final int TitleId = 99;
	private static final int WebViewId = 101;

	/**
	 * Last URL passed to loadWebView; updateLoginCookie uses it both for the domain check and as
	 * the cookie URL.
	 */
	private String mUrl;
	private String mLastTitle;
	/**
	 * When non-empty, this replaces the page's own title in the title view.
	 */
	private String mOrderTitle;

	private View mImgBtnRefresh;
	private View mImgBtnShare;
	private View mImgBtnPrevious;
	/**
	 * CookieSyncManager.getInstance throws unless createInstance ran first, so removeSelf only
	 * stops sync when loadWebView has set this flag.
	 */
	private boolean hasCookieSyncMgrInstance;
	/* 处理MIND点击事件 */

	private AdItem mAdItem = null;
	private String oid;
	private String requestId;

	/** 分享信息 */
	private AdShareInfo shareInfo = null;

	/**
	 * Stays null if the service handler is missing or the title bar fails to build, which is why
	 * every use is null-checked.
	 */
	private CommonLPTitleBar mCommonLPTitleBar;

	/**
	 * When false, there is no animation, and the close button hands the close to the listener when
	 * one is set.
	 */
	private boolean mUseAnim = true;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this view, so messages
	 * run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg == null) {
				return;
			}

			switch (msg.what) {
			case MESSAGE_RELOAD_PAGE:
				/** 针对错误页面刷新的特殊处理 */
				if (mLnrError != null && mLnrError.isShown()
						&& mErrorType == ERROR_BLOCK) {
					mHandler.sendEmptyMessageDelayed(
							MESSAGE_AUTO_DISMISS_LOADING, 2000);
				} else {
					if (mWebView != null) {
						try {
							// Exceptions from reload are swallowed, so a failing reload leaves the
							// page as it is.
							mWebView.reload();
						} catch (Throwable t) {
						}
					}
				}
				break;
			case MESSAGE_AUTO_DISMISS_LOADING: // 自动关闭loading界面
				if (null != mCommonLPTitleBar
						&& null != mCommonLPTitleBar.getWebviewProcessCallBack())
					mCommonLPTitleBar.getWebviewProcessCallBack().onProcess(
							WEBVIEW_STATUS.DISMISS_LOADING_VIEW);
				break;
			default:
				break;
			}
		}
	};

	private AdServiceHandler adServiceHandler;

	/** 广告平台监听类 */
	private AdPageListener mAdPageListener;

	/** 报表类 */
	private AdQuality mAdQuality;

	/**
	 * mJsBridge is created only when Utils.isH5Supported is true, so it may be null. It is
	 * registered for login status changes, which reach updateLoginCookie, and doClose unregisters
	 * it. No WebView exists until loadWebView is called.
	 */
	public AdPage(Context context, AdPageListener listener, boolean useAnim,
			boolean useSafeInterface, AdServiceHandler adServiceHandler) {
		super(context);

		SLog.d("new AdPage" + context);
		this.mContext = context;
		this.mAdPageListener = listener;
		this.mUseAnim = useAnim;
		this.adServiceHandler = adServiceHandler;

		if (Utils.isH5Supported()) {
			mJsBridge = new AdJsBridge("mraid", useSafeInterface, this,
					adServiceHandler);
			if (adServiceHandler != null) {
				adServiceHandler.registerLoginStatusListener(mJsBridge);
			}
		}
		initialize();
	}

	/**
	 * 设置广告标题
	 * 
	 * @param title
	 */
	public void setOrderTitle(String title) {
		this.mOrderTitle = title;
	}

	/**
	 * 设置oid
	 * 
	 * @param oid
	 */
	public void setOid(String oid) {
		this.oid = oid;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * 设置分享信息
	 * 
	 * @param shareInfo
	 */
	public void setShareInfo(AdShareInfo shareInfo) {
		// When the config asks for local share images, the logo is preloaded now. The title bar is
		// told whether sharing is available; a null shareInfo disables it.
		this.shareInfo = shareInfo;
		if (shareInfo != null
				&& AppAdConfig.getInstance().useLocalImageForShare()) {
			AppAdConfig.getInstance().getAdServiceHandler()
					.preloadShareImage(shareInfo.getLogo());
		}

		if (mCommonLPTitleBar != null) {
			mCommonLPTitleBar.setHasShareInfo(null != shareInfo);
		}
	}

	/**
	 * 设置报表对象
	 * 
	 * @param adQuality
	 *            广告报表对象
	 */
	public void setQuality(AdQuality adQuality) {
		mAdQuality = adQuality;
	}

	public AdQuality getAdQuality() {
		return mAdQuality;
	}

	private void initialize() {
		// Utils.initParams runs before any view is built.
		Utils.initParams(mContext);
		initView();
	}

	private void initView() {
		setBackgroundColor(AppAdConfig.getInstance()
				.getLandingPageBackgroundColor());
		// Returning true consumes every touch that reaches the page itself, so it does not fall
		// through to views behind the overlay.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The listener hears about presentation during construction, before the page is attached
		// to any window.
		if (mAdPageListener != null) {
			mAdPageListener.onLandingViewPresented();
		}

		addTitleBar();
		addLoadingView();

		mParamsBlock = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mParamsBlock.addRule(RelativeLayout.BELOW, TitleId);
	}

	/**
	 * 添加点击引导动画（TV端）
	 */
	private void addClickTipView() {
		Bitmap clickImg = Utils
				.bitmapFromAssets("images/ad_tv_web_click_tip.png");
		if (clickImg != null) {
			ImageView clickTipImgView = new ImageView(mContext);
			clickTipImgView.setImageBitmap(clickImg);

			float ratio = Utils.sWidth * 1.0f / 1080.0f;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (clickImg.getWidth() * ratio), (int) (clickImg
							.getHeight() * ratio));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.setMargins(0, 0, 0, Utils.getValueRelativeTo1080P(
					Utils.sWidth, 50));
			addView(clickTipImgView, params);
		}
	}

	/** 附加到当前Activity的窗口上 */
	public void attachToCurrentActivity() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		hasRemovedSelf = false;
		try {
			Activity a = (Activity) mContext;
			// remove from parent before addContentView
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}
			a.addContentView(this, params);
		} catch (Exception e) {
			AdPing.doExceptionPing(e, "attachToCurrentActivity");
		}

		if (mUseAnim) {
			doOpen();
		}
	}

	/**
	 * The title bar comes from the ad service handler's customTitleBar and is cast to
	 * CommonLPTitleBar. Each optional button gets this page as its click listener, and onClick
	 * then dispatches on the button's VIEW_TAG, not on which view it is. Any Throwable leaves the
	 * page without a title bar, and every later step tolerates that.
	 */
	private void addTitleBar() {

		try {
			if (AppAdConfig.getInstance().getAdServiceHandler() == null) {
				SLog.d(TAG,
						"adServiceHandler instance is null, get titlebar interface failed.");
			} else {
				mCommonLPTitleBar = (CommonLPTitleBar) AppAdConfig
						.getInstance().getAdServiceHandler()
						.customTitleBar(mContext);

				if (null != mCommonLPTitleBar
						&& null != mCommonLPTitleBar.getTitleBar()) {
					mCommonLPTitleBar.getTitleBar().setId(TitleId);
					RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, Utils
									.dip2px(mCommonLPTitleBar
											.getTitleBarHeightInDp()));
					paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					addView(mCommonLPTitleBar.getTitleBar(), paramsTitle);

					if (null != mCommonLPTitleBar.getCloseView())
						mCommonLPTitleBar.getCloseView()
								.setOnClickListener(this);

					if (null != mCommonLPTitleBar.getTitleView())
						titleView = mCommonLPTitleBar.getTitleView();

					if (null != mCommonLPTitleBar.getRefreshView()) {
						mImgBtnRefresh = mCommonLPTitleBar.getRefreshView();
						mImgBtnRefresh.setOnClickListener(this);
					}

					if (null != mCommonLPTitleBar.getShareView()) {
						mImgBtnShare = mCommonLPTitleBar.getShareView();
						mImgBtnShare.setOnClickListener(this);
					}

					if (null != mCommonLPTitleBar.getBackView()) {
						mImgBtnPrevious = mCommonLPTitleBar.getBackView();
						mImgBtnPrevious.setOnClickListener(this);
					}
				} else {
					SLog.d(TAG, "create common titleBar instance failed");
				}
			}
		} catch (Throwable e) {
			SLog.d(TAG, "addTitleBar failed");
		}

	}

	/**
	 * 添加标题栏提供的loading对象
	 */
	private void addLoadingView() {
		if (null != mCommonLPTitleBar
				&& null != mCommonLPTitleBar.getLoadingView()) {
			mLoadingView = mCommonLPTitleBar.getLoadingView();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			addView(mLoadingView, params);
		} else {
			SLog.d(TAG, "create LoadingView failed.");
		}
	}

	/**
	 * Does nothing without an oid.
	 */
	private void doMindPing() {
		if (!TextUtils.isEmpty(oid)) {
			AdPing.doMindPing(oid, AdParam.ACTID_TYPE_PAGE);
		}
	}

	/**
	 * url是否为点击MIND类型的url
	 * */
	private boolean isMindClick(String url) {
		String v = Utils.getValueFromLink(url, "tadmindclick");
		return "true".equals(v);
	}

	/**
	 * The URL goes to the system browser when the ad item's openUrlType is "1" or the config says
	 * BROWSER; otherwise it loads in this page.
	 */
	private void openLandingPage(final String landingPage) {
		int openWay = AppAdConfig.getInstance().getOpenLandingPageWay();

		/** 某些广告的openUrlType字段为1，强制在系统浏览器中打开页面 */
		String openUrlType = null;
		if (mAdItem != null) {
			openUrlType = mAdItem.getOpenUrlType();
		}

		if ("1".equals(openUrlType) || openWay == IAdConfig.BROWSER) {
			openSystemBrowser(landingPage); // 打开系统浏览器
		} else {
			mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_MIDDLE_PAGE, 300);
			loadWebView(landingPage);
		}
	}

	/** 打开系统浏览器 */
	private void openSystemBrowser(String lpUrl) {
		if (lpUrl != null) {
			try {
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(lpUrl);
				it.setData(uri);
				mContext.startActivity(it);
			} catch (ActivityNotFoundException e) {
				Utils.shortToast("您还没安装浏览器");
			}
		}
	}

	/**
	 * Side effect: a URL that Utils.isIntercepted flags shows the block error page right away.
	 */
	private boolean blockUrl(String url) {
		boolean isIntercepted = Utils.isIntercepted(url);
		if (isIntercepted) {
			mErrorType = ERROR_BLOCK;
			showErrorPage();
		}

		return isIntercepted;
	}

	/**
	 * 打开目标落地页
	 */
	public void loadWebView(String url) {
		SLog.d(TAG, "loadWebView url: " + url);
		mUrl = url;

		if (!blockUrl(url)) {
			if (null != mCommonLPTitleBar
					&& null != mCommonLPTitleBar.getWebviewProcessCallBack()) {
				mCommonLPTitleBar.getWebviewProcessCallBack().onProcess(
						WEBVIEW_STATUS.SHOW_LOADING_VIEW);
			}
			if (mAdQuality != null) {
				mAdQuality.startLoadLp();
			}

			mWebView = new AdWebView(mContext, true);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, TitleId);
			addView(mWebView, params);
			if (AdSetting.getApp() == APP.TV) {
				addClickTipView();
			}
			mWebView.setId(WebViewId);
			mWebView.setBackgroundColor(AppAdConfig.getInstance()
					.getLandingPageBackgroundColor());

			// 支持缩放
			mWebView.getSettings().setBuiltInZoomControls(true);
			// 滚动条覆盖在内容上
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// For the domain accepted by isQQDomain, the user agent gains " TadChid/<chid>" and,
			// when available, " AppVersion/<versionName>". Session cookies are cleared and the
			// stored login cookie is installed.
			if (isQQDomain(url)) {
				StringBuffer userAgent = new StringBuffer();
				userAgent.append(mWebView.getSettings().getUserAgentString());
				userAgent.append(" TadChid/").append(AdSetting.getChid());
				PackageManager pm = getContext().getPackageManager();
				PackageInfo pi;
				try {
					// Casts the context to Activity; on any failure the AppVersion part is left
					// out and loading continues.
					pi = pm.getPackageInfo(((Activity) getContext())
							.getApplication().getPackageName(), 0);
					if (!TextUtils.isEmpty(pi.versionName)) {
						userAgent.append(" AppVersion/").append(pi.versionName);
					}
				} catch (Exception e) {
					SLog.e(TAG, e.getMessage());
				}
				mWebView.getSettings().setUserAgentString(userAgent.toString());
				CookieSyncManager.createInstance(mContext);
				hasCookieSyncMgrInstance = true;
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.removeSessionCookie();
				String loginCookie = AdStore.getInstance().getLoginCookie();
				updateLoginCookie(loginCookie);
			}

			// isLoadFinished and isRedirect belong to this client. A URL override that arrives
			// before onPageFinished counts as a redirect, so the next finish neither ends the load
			// timing nor allows a mind ping.
			mWebView.setWebViewClient(new AdJsWebViewClient(mJsBridge) {

				private boolean isLoadFinished;
				private boolean isRedirect;

				// INVISIBLE rather than GONE keeps the WebView's layout space while the network
				// error view is shown.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);

					if (mAdQuality != null) {
						mAdQuality.endLoadLp();
					}
					isPageError = true;
					SLog.d(TAG, "onReceivedError: " + failingUrl);
					if (titleView != null) {
						titleView.setText(null);
					}
					mErrorType = ERROR_NETWORK;
					showErrorPage();
					if (mWebView != null) {
						mWebView.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					isLoadFinished = false;
					SLog.d(TAG, "onPageStarted:" + url);

					if (null != mCommonLPTitleBar
							&& null != mCommonLPTitleBar
									.getWebviewProcessCallBack()) {
						mCommonLPTitleBar.getWebviewProcessCallBack()
								.onProcess(WEBVIEW_STATUS.START);
					}

					if (titleView != null) {
						titleView.setText(TEXT_LOADING);
					}

					if (null != mCommonLPTitleBar
							&& null != mCommonLPTitleBar
									.getWebviewProcessCallBack()) {
						mCommonLPTitleBar.getWebviewProcessCallBack()
								.onProcess(WEBVIEW_STATUS.SHOW_LOADING_VIEW);
					}

					// Fallback dismissal in case onPageFinished never comes.
					mHandler.sendEmptyMessageDelayed(
							MESSAGE_AUTO_DISMISS_LOADING, 3000);
				}

				// Trace: page A starts, and an override to B arrives before A finishes, so
				// isRedirect is true. The next finish then skips endLoadLp and clears the flag,
				// and B's own finish ends the timing.
				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);
					SLog.d(TAG, "onPageFinished:" + url);

					if (!isRedirect) {
						isLoadFinished = true;
						if (mAdQuality != null) {
							mAdQuality.endLoadLp();
						}
					}
					isRedirect = false;

					// With no history to go back to, the back button is hidden.
					if (!view.canGoBack() && mImgBtnPrevious != null) {
						mImgBtnPrevious.setVisibility(View.GONE);
						if (null != mCommonLPTitleBar
								&& null != mCommonLPTitleBar
										.getWebviewProcessCallBack()) {
							mCommonLPTitleBar.getWebviewProcessCallBack()
									.onProcess(WEBVIEW_STATUS.BACK_BUTTON_GONE);
						}
					}
					// After an error, the title is blanked and the error view stays; otherwise the
					// title is restored and the WebView shown again.
					if (!isPageError) {
						mLastTitle = view.getTitle();
						if (titleView != null) {
							titleView
									.setText(TextUtils.isEmpty(mOrderTitle) ? mLastTitle
											: mOrderTitle);
						}

						if (null != mCommonLPTitleBar
								&& null != mCommonLPTitleBar
										.getWebviewProcessCallBack()) {
							mCommonLPTitleBar.getWebviewProcessCallBack()
									.onProcess(WEBVIEW_STATUS.FINISH);
						}

						if (mLnrError != null
								&& mLnrError.getVisibility() == View.VISIBLE) {
							mLnrError.setVisibility(View.GONE);
						}
						if (mWebView != null
								&& mWebView.getVisibility() != View.VISIBLE) {
							mWebView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleView != null) {
							titleView.setText(null);
						}
					}

					// MRAID context and ready events are fired after every finished page while the
					// bridge reports ready.
					if (mJsBridge != null && mJsBridge.isMraidReady()) {
						mJsBridge.fireSetAppContext(getContext());
						mJsBridge.fireReadyEvent();
					}

					if (null != mCommonLPTitleBar
							&& null != mCommonLPTitleBar
									.getWebviewProcessCallBack()) {
						mCommonLPTitleBar.getWebviewProcessCallBack()
								.onProcess(WEBVIEW_STATUS.DISMISS_LOADING_VIEW);
					}
				}

				// Always returns true, so the WebView never navigates by itself: blocked URLs show
				// the error page, http URLs load through loadUrl, and other schemes go to an
				// ACTION_VIEW intent. A hit-test type other than UNKNOWN_TYPE is treated as a user
				// tap, which shows the back button and ends load timing.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					SLog.d(TAG, "shouldOverrideUrlLoading: " + url);
					WebView.HitTestResult hTest = view.getHitTestResult();
					if (hTest != null && hTest.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
						SLog.d(TAG, "shouldOverrideUrlLoading CLICK ");
						if (mImgBtnPrevious != null) {
							mImgBtnPrevious.setVisibility(View.VISIBLE);
							if (null != mCommonLPTitleBar
									&& null != mCommonLPTitleBar
											.getWebviewProcessCallBack()) {
								mCommonLPTitleBar
										.getWebviewProcessCallBack()
										.onProcess(
												WEBVIEW_STATUS.BACK_BUTTON_VISIBLE);
							}
						}

						// if user click, received error,
						// need to end LOAD_LP module
						if (mAdQuality != null) {
							mAdQuality.endLoadLp();
						}
					}
					if (!isLoadFinished) {
						isRedirect = true;
					}

					// blockUrl has already shown the block error, so nothing is loaded.
					if (blockUrl(url)) {

					} else if (Utils.isHttpUrl(url)) {
						// 若页面重定向了，重新请求地址不做上报
						if (!isRedirect && isMindClick(url)) {
							doMindPing();
						}

						if (isPageError) {
							if (mLnrError != null) {
								mLnrError.setVisibility(View.GONE);
							}
							if (mWebView != null) {
								mWebView.setVisibility(View.VISIBLE);
							}
						}
						if (titleView != null) {
							titleView.setText(TEXT_LOADING);
						}
						isPageError = false;
						view.loadUrl(url);
					} else {
						// Failures to find a handler for the scheme are silently ignored.
						try {
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							mContext.startActivity(it);
						} catch (Throwable t) {
						}
					}

					return true;
				}

				// Returns the bridge's inject script as UTF-8 bytes whatever importKey is; null
				// only if the encoding fails.
				@Override
				public InputStream getImportJsStream(String importKey) {

					ByteArrayInputStream result = null;
					try {
						result = new ByteArrayInputStream(mJsBridge
								.getInjectScript().getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						SLog.e(TAG, "generate inject js error: " + e);
					}
					return result;
				}

			});
			// AdWebChromeClient also supplies the file chooser support below.
			WebChromeClient webChromeClient = new AdWebChromeClient(mJsBridge);
			mWebView.setJsWebChromeClient(mJsBridge, webChromeClient);
			// Downloads are handed to another app through ACTION_VIEW; an empty URL or a failure
			// to start it is ignored.
			mWebView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					if (!TextUtils.isEmpty(url)) {
						try {
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							mContext.startActivity(it);
						} catch (Throwable t) {
						}
					}
				}
			});
			mWebView.loadUrl(url);
		}
	}

	public ValueCallback<Uri> getUploadMessage() {
		return mUploadMessage;
	}

	/**
	 * Must be called once the chooser result is delivered, or later chooser requests stay blocked.
	 */
	public void releaseUploadMsg() {
		mUploadMessage = null;
		mCameraFilePath = null;
	}

	public String getCameraFilePath() {
		return mCameraFilePath;
	}

	/**
	 * On TV only the WebView is hidden. Elsewhere the error layout is built once and then reused;
	 * its ERROR_REFRESH tag makes a tap on it reload. A network error shows a density-scaled image
	 * with no text, while a block error sets the fixed title, hides the WebView and shows the back
	 * button so the user can leave.
	 */
	private void showErrorPage() {
		if (AdSetting.getApp() == APP.TV) {
			if (mWebView != null) {
				mWebView.setVisibility(View.GONE);
			}
		} else {
			if (null != mCommonLPTitleBar
					&& null != mCommonLPTitleBar.getWebviewProcessCallBack()) {
				mCommonLPTitleBar.getWebviewProcessCallBack().onProcess(
						WEBVIEW_STATUS.DISMISS_LOADING_VIEW);
			}
			if (mLnrError == null) {
				mLnrError = new LinearLayout(mContext);
				mLnrError.setGravity(Gravity.CENTER);
				mLnrError.setOrientation(LinearLayout.VERTICAL);
				mLnrError.setTag(VIEW_TAG.ERROR_REFRESH);
				mLnrError.setOnClickListener(this);

				mImgError = new ImageView(mContext);

				mTxtError = new TextView(mContext);
				mTxtError.setGravity(Gravity.CENTER);
				mTxtError.setText(TEXT_EXCEPTION);
				mTxtError.setTextColor(Color.rgb(0x67, 0x6e, 0x75));
				// Text size and top margin are raw pixels, not dp.
				mTxtError.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36.0f);

				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mLnrError.addView(mImgError, linearParams);
				linearParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				linearParams.topMargin = 75;
				mLnrError.addView(mTxtError, linearParams);

				addView(mLnrError, mParamsBlock);
			}

			if (mErrorType == ERROR_NETWORK) {
				if (titleView != null) {
					titleView.setText(null);
				}
				mImgError.setBackgroundDrawable(Utils.drawableFromAssets(
						"images/network_error.png", 2 * Utils.sDensity / 3));
				mTxtError.setVisibility(View.GONE);

				if (null != mCommonLPTitleBar
						&& null != mCommonLPTitleBar
								.getWebviewProcessCallBack()) {
					mCommonLPTitleBar.getWebviewProcessCallBack().onProcess(
							WEBVIEW_STATUS.ERROR);
				}
			} else {
				if (titleView != null) {
					titleView.setText(TEXT_EXCEPTION_TITLE);
				}
				if (mWebView != null && mImgBtnPrevious != null) {
					mWebView.setVisibility(View.GONE);
					/** 回退键可见 */
					mImgBtnPrevious.setVisibility(View.VISIBLE);

					if (null != mCommonLPTitleBar
							&& null != mCommonLPTitleBar
									.getWebviewProcessCallBack()) {
						mCommonLPTitleBar.getWebviewProcessCallBack()
								.onProcess(
										WEBVIEW_STATUS.BACK_BUTTON_VISIBLE);
					}
				}

				mImgError.setBackgroundDrawable(Utils.drawableFromAssets(
						"images/ad_intercept_error.png", 1));
			}
			mLnrError.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slides the page from one full height below up to its place; fillAfter keeps the final
	 * position.
	 */
	private void doOpen() {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		anim.setDuration(ANIM_DURATION);
		anim.setFillAfter(true);
		startAnimation(anim);
	}

	private View mLoadingView;

	/**
	 * The width is the screen width minus 10 dp and the height keeps the aspect ratio. For
	 * example, sWidth 1080 and density 3 give width 1050, and a 500×250 image gives height 525.
	 * The source is recycled if a new bitmap was made. The old tagged bitmap is recycled only
	 * after the view switches to the new one, and the tag then holds the current bitmap for
	 * recycleBitmaps.
	 */
	private void setAdImage(ImageView imgAdView, Bitmap image) {

		int imgWidth = Utils.sWidth - (int) (10.0f * Utils.sDensity);
		double imgScale = image.getHeight() * 1.0 / image.getWidth();
		int imgHeight = (int) (imgWidth * imgScale);
		Bitmap scaleImg = Bitmap.createScaledBitmap(image, imgWidth, imgHeight,
				true);

		if (scaleImg != image) {
			image.recycle();
		}

		Object objTag = imgAdView.getTag();
		imgAdView.setImageBitmap(scaleImg);
		if (objTag != null) {
			if (objTag instanceof Bitmap) {
				((Bitmap) objTag).recycle();
			}
		}
		imgAdView.setTag(scaleImg);
	}

	/**
	 * A null or empty URL does nothing; otherwise a ping is sent, then the URL is decoded and
	 * opened.
	 */
	private void doMindClick(String clickUrl) {
		if (clickUrl != null && !clickUrl.equals("")) {
			SLog.d(TAG, "mind click: " + clickUrl);
			doMindPing();
			try {
				openLandingPage(URLDecoder.decode(clickUrl, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the close as normal before doClose, so removeSelf will notify onLandingViewClosed.
	 */
	private void closePage() {
		recycleBitmaps();
		isNormalClosed = true;
		doClose();
	}

	/**
	 * 关闭页面，需要时播放关闭动画
	 */
	private void doClose() {
		if (null != mAdPageListener) {
			mAdPageListener.onLandingViewWillClose();
		}
		if (adServiceHandler != null) {
			adServiceHandler.unregisterLoginStatusListener(mJsBridge);
		}
		if (mJsBridge != null) {
			mJsBridge.destory();
		}
		if (mUseAnim) {
			Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					1.0f);
			anim.setDuration(ANIM_DURATION);
			anim.setFillAfter(true);
			startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					removeSelf();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} else {
			removeSelf();
		}
	}

	public void closeLandingView() {
		closePage();
	}

	/**
	 * True from attach until removeSelf runs.
	 */
	public boolean hasLandingView() {
		SLog.d(TAG, "hasLandingView " + !hasRemovedSelf);
		return !hasRemovedSelf;
	}

	/**
	 * Reports the quality exit, detaches the page, removes its children, destroys the WebView and
	 * stops cookie sync, all at most once per attach.
	 */
	private void removeSelf() {
		if (!hasRemovedSelf) {
			SLog.d(TAG, "doRemove");
			hasRemovedSelf = true;
			if (mAdQuality != null) {
				mAdQuality.exit();
			}

			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}

			removeView(mWebView);
			removeView(mLnrError);
			removeView(mScrollViewContent);
			if (mWebView != null) {
				mWebView.destroy();
			}
			if (hasCookieSyncMgrInstance) {
				try {
					CookieSyncManager.getInstance().stopSync();
				} catch (Throwable t) {
				}
			}
			if (mAdPageListener != null && isNormalClosed) {
				mAdPageListener.onLandingViewClosed();
			}
		}
	}

	/**
	 * Checks only the first child of the scroll content, when it is a ViewGroup other than the
	 * error layout. Each direct ImageView child whose tag is a Bitmap (the tag setAdImage stores)
	 * has its image cleared and that bitmap recycled.
	 */
	private void recycleBitmaps() {
		if (mScrollViewContent != null && mScrollViewContent.getChildCount() >= 1) {
			View mp = mScrollViewContent.getChildAt(0);
			if (mp instanceof ViewGroup && mp != mLnrError) {
				ViewGroup vgMp = (ViewGroup) mp;
				int count = vgMp.getChildCount();
				for (int i = 0; i < count; i++) {
					View ele = vgMp.getChildAt(i);
					if (ele instanceof ImageView) {
						ImageView img = (ImageView) ele;
						Object tag = img.getTag();
						if (tag instanceof Bitmap) {
							img.setTag(null);
							img.setImageBitmap(null);
							((Bitmap) tag).recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * The title bar's pre-process callback sees every click first. Views without a VIEW_TAG tag
	 * are then ignored.
	 */
	@Override
	public void onClick(View v) {

		if (null != mCommonLPTitleBar
				&& null != mCommonLPTitleBar.getClickPreProcessCallBack()) {
			mCommonLPTitleBar.getClickPreProcessCallBack().onPreprocess(v);
		}

		if (v.getTag() != null && v.getTag() instanceof VIEW_TAG)
			switch ((VIEW_TAG) v.getTag()) {
			case CLOSE:
				// Without animation, a listener decides how to close; in every other case the page
				// closes itself.
				if (!mUseAnim && mAdPageListener != null) {
					mAdPageListener.onCloseButtonClicked();
				} else {
					closePage();
				}
				break;
			case REFRESH:
				SLog.v(TAG, "refreshImgBtn onClick");
				// Clearing isPageError lets the next finished page restore the title.
				isPageError = false;
				reloadWebView();
				break;
			case SHARE:
				if (null == shareInfo) {
					SLog.v(TAG, "share info is null while share button is clicked.");
					break;
				}
				SLog.v(TAG, "shareImgBtn onClick");
				if (mJsBridge != null) {
					mJsBridge.showSharePanel(shareInfo.getTitle(),
							shareInfo.getSubtitle(), shareInfo.getUrl(),
							shareInfo.getLogo(), true, null);
				}
				break;
			case BACK:
				/** 回退键被用户点击 */
				if (mWebView != null) {
					// While an error is shown, back just dismisses it and restores the title and
					// the WebView; it does not go back in history.
					if (mLnrError != null && mLnrError.isShown()) {
						mLnrError.setVisibility(View.GONE);
						if (!mWebView.canGoBack() && mImgBtnPrevious != null) {
							mImgBtnPrevious.setVisibility(View.GONE);
							if (null != mCommonLPTitleBar
									&& null != mCommonLPTitleBar
											.getWebviewProcessCallBack()) {
								mCommonLPTitleBar.getWebviewProcessCallBack()
										.onProcess(
												WEBVIEW_STATUS.BACK_BUTTON_GONE);
							}
						}
						if (titleView != null) {
							titleView
									.setText(TextUtils.isEmpty(mOrderTitle) ? mLastTitle
											: mOrderTitle);
						}
						mWebView.setVisibility(View.VISIBLE);
					} else {
						mWebView.goBack();
					}
				}
				break;
			case ERROR_REFRESH:
				SLog.v(TAG, "errorRefreshBtn onClick");
				isPageError = false;
				reloadWebView();
				break;
			}
	}

	/**
	 * A visible block error is never reloaded: the loading indicator is shown for 2 s and then
	 * dismissed. Every other case posts a real reload.
	 */
	private void reloadWebView() {
		/**
		 * 针对错误页面刷新的特殊处理
		 */
		if (mLnrError != null && mLnrError.isShown()
				&& mErrorType == ERROR_BLOCK) {
			if (null != mCommonLPTitleBar
					&& null != mCommonLPTitleBar.getWebviewProcessCallBack())
				mCommonLPTitleBar.getWebviewProcessCallBack().onProcess(
						WEBVIEW_STATUS.SHOW_LOADING_VIEW);

			mHandler.sendEmptyMessageDelayed(MESSAGE_AUTO_DISMISS_LOADING, 2000);
		} else {
			mHandler.sendEmptyMessage(MESSAGE_RELOAD_PAGE);
		}
	}

	@Override
	public String getUserKey() {
		return Utils.getUserData(this.requestId);
	}

	@Override
	public Activity getActivity() {
		Activity c;
		if (mContext instanceof Activity) {
			c = (Activity) mContext;
		} else {
			c = Activity.class.cast(getRootView().getContext());
		}
		return c;
	}

	@Override
	public void callbackShareStatus(ShareAction action, ShareItem item) {
		switch (action) {
		case refreshClicked:
			reloadWebView();
			break;
		case shareClicked:
			if (!TextUtils.isEmpty(oid)) {
				AdPing.doMindPing(oid, AdParam.ACTID_TYPE_LANDING_SHARE_JUMP);
			}
			break;
		}
	}

	/**
	 * Case-insensitive: the host must equal the domain or end with a dot followed by the domain,
	 * so a host that only ends in the same letters does not match. An empty URL or a URL without a
	 * host returns false.
	 */
	private boolean isQQDomain(String url) {
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			SLog.d(TAG, "isQQDomain host: " + host);
			if (host != null
					&& (host.equalsIgnoreCase("qq.com") || host.toLowerCase()
							.endsWith(".qq.com"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateLoginCookie(String loginCookie) {
		if (isQQDomain(mUrl)) {
			if (!TextUtils.isEmpty(loginCookie)) {
				// For example, "a=1;b=2" becomes two cookies, "a=1" and "b=2", each with the fixed
				// domain attribute and path "/" added.
				String cookies[] = loginCookie.split(";");
				for (String cookie : cookies) {
					CookieManager.getInstance().setCookie(mUrl,
							cookie + ";domain=.qq.com;path=/");
				}
			} else {
				CookieManager.getInstance().removeAllCookie();
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * All file chooser overloads lead to the two-argument one, which opens a chooser that combines
	 * a content picker with capture intents.
	 */
	private class AdWebChromeClient extends AdJsWebChromeClient {

		private static final String IMAGE_MIME_TYPE = "image/*";
		private static final String VIDEO_MIME_TYPE = "video/*";
		private static final String AUDIO_MIME_TYPE = "audio/*";

		public AdWebChromeClient(AdJsBridge adJsBridge) {
			super(adJsBridge);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			// While one chooser is pending, a new request is dropped and its callback is never
			// answered.
			if (mUploadMessage != null) {
				return;
			}
			mUploadMessage = uploadMsg;

			try {
				Intent i = createDefaultOpenableIntent(acceptType);
				((Activity) mContext).startActivityForResult(i,
						FILECHOOSER_RESULTCODE);
			} catch (Throwable t) {
				SLog.e(TAG, "openFileChooser: " + t);
				mUploadMessage = null;
				// Answering null on failure keeps the page from waiting on a chooser that never
				// opened.
				uploadMsg.onReceiveValue(null);
			}
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "*/*");
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		private Intent createDefaultOpenableIntent(String acceptType) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			if (TextUtils.isEmpty(acceptType)) {
				acceptType = "*/*";
			}
			i.setType(acceptType);

			Intent chooser = createChooserIntent(createCaptureIntent(acceptType));
			chooser.putExtra(Intent.EXTRA_INTENT, i);
			return chooser;
		}

		private Intent createChooserIntent(Intent[] intents) {
			Intent chooser = new Intent(Intent.ACTION_CHOOSER);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
			return chooser;
		}

		/**
		 * The photo path is DCIM/browser-photos/<current millis>.jpg and is kept in
		 * mCameraFilePath for the result handler. It is null when the public DCIM directory is
		 * unavailable, and then no output file is requested.
		 */
		private Intent createCameraIntent() {
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File externalDataDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (externalDataDir != null) {
				File cameraDataDir = new File(
						externalDataDir.getAbsolutePath()
								+ File.separator
								+ "browser-photos");
				cameraDataDir.mkdirs();
				mCameraFilePath = cameraDataDir.getAbsolutePath()
						+ File.separator
						+ System.currentTimeMillis() + ".jpg";
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mCameraFilePath)));
			} else {
				mCameraFilePath = null;
			}
			return cameraIntent;
		}

		private Intent[] createCaptureIntent(String acceptType) {
			Intent[] intents;
			if (acceptType.equals(IMAGE_MIME_TYPE)) {
				intents = new Intent[] { createCameraIntent() };
			} else if (acceptType.equals(VIDEO_MIME_TYPE)) {
				intents = new Intent[] { createCamcorderIntent() };
			} else if (acceptType.equals(AUDIO_MIME_TYPE)) {
				intents = new Intent[] { createSoundRecorderIntent() };
			} else {
				intents = new Intent[] { createCameraIntent(),
						createCamcorderIntent(), createSoundRecorderIntent() };
			}
			return intents;
		}

		private Intent createCamcorderIntent() {
			return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		}

		private Intent createSoundRecorderIntent() {
			return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}
	}
}
