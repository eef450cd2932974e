/*
 * Declares the views a landing-page title bar exposes, its height in dp, and two callbacks: one
 * that receives WEBVIEW_STATUS changes and one that receives a View.
 */
package com.tencent.tads.main;

import android.view.View;
import android.widget.TextView;

/**
 * 落地页标题栏: 宿主可通过AdServiceHandler.customTitleBar提供自己的实现。
 * 按钮以VIEW_TAG为tag, 落地页按tag处理点击
 */
public interface ICommonLPTitleBar {

    enum VIEW_TAG {
        CLOSE, REFRESH, SHARE, BACK, ERROR_REFRESH
    }

    enum WEBVIEW_STATUS {
        START, FINISH, ERROR, SHOW_LOADING_VIEW, DISMISS_LOADING_VIEW, BACK_BUTTON_VISIBLE, BACK_BUTTON_GONE
    }

    interface WebviewProcessCallBack {
        void onProcess(WEBVIEW_STATUS status);
    }

    interface ClickPreProcessCallBack {
        void onPreprocess(View v);
    }

    View getTitleBar();

    /**
     * The height is in dp, not pixels, so convert it with the display density before sizing views.
     */
    int getTitleBarHeightInDp();

    View getCloseView();

    TextView getTitleView();

    View getRefreshView();

    View getShareView();

    View getBackView();

    View getLoadingView();

    void setHasShareInfo(boolean hasShareInfo);

    WebviewProcessCallBack getWebviewProcessCallBack();

    ClickPreProcessCallBack getClickPreProcessCallBack();
}
