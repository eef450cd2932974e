/*
 * Builds the default title bar in code: a white horizontal LinearLayout holding back, close,
 * title, refresh and share from left to right, with the title taking the spare width. Buttons
 * carry their VIEW_TAG but get no click listener here. The status callback drives the visibility
 * of the spinner and the back button, and setHasShareInfo drives that of share.
 */
package com.tencent.tads.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.tads.main.ICommonLPTitleBar;

/**
 * 落地页的默认标题栏: 返回、关闭、标题、刷新、分享和加载中视图。宿主可继承它定制
 */
public class CommonLPTitleBar implements ICommonLPTitleBar {
    /**
     * Only reported through getTitleBarHeightInDp; nothing here sets a height on the bar.
     */
    private static final int TITLE_BAR_HEIGHT_DP = 48;

    protected final LinearLayout titleBar;
    protected final TextView backView;
    protected final TextView closeView;
    protected final TextView titleView;
    protected final TextView refreshView;
    protected final TextView shareView;
    protected final ProgressBar loadingView;

    /**
     * One shared instance; each status only toggles a view's visibility, so it must be delivered
     * on the UI thread.
     */
    private final WebviewProcessCallBack webviewProcessCallBack = new WebviewProcessCallBack() {
        @Override
        public void onProcess(WEBVIEW_STATUS status) {
            switch (status) {
            // Start and an explicit show reveal the spinner; finish, error and an explicit dismiss
            // hide it.
            case START:
            case SHOW_LOADING_VIEW:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case FINISH:
            case ERROR:
            case DISMISS_LOADING_VIEW:
                loadingView.setVisibility(View.GONE);
                break;
            case BACK_BUTTON_VISIBLE:
                backView.setVisibility(View.VISIBLE);
                break;
            case BACK_BUTTON_GONE:
                backView.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    };

    public CommonLPTitleBar(Context context) {
        titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);
        backView = addButton(context, "<", VIEW_TAG.BACK);
        // Hidden until BACK_BUTTON_VISIBLE arrives through the status callback.
        backView.setVisibility(View.GONE);
        closeView = addButton(context, "×", VIEW_TAG.CLOSE);
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title fill whatever width the buttons leave.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        refreshView = addButton(context, "⟳", VIEW_TAG.REFRESH);
        shareView = addButton(context, "⇪", VIEW_TAG.SHARE);
        // Hidden until setHasShareInfo(true) is called.
        shareView.setVisibility(View.GONE);
        loadingView = new ProgressBar(context);
        // Not added to titleBar; it is only handed out through getLoadingView.
        loadingView.setVisibility(View.GONE);
    }

    private TextView addButton(Context context, String text, VIEW_TAG tag) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // The tag is the VIEW_TAG itself, so a click handler can compare getTag() to it.
        button.setTag(tag);
        titleBar.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }

    @Override
    public View getTitleBar() {
        return titleBar;
    }

    @Override
    public int getTitleBarHeightInDp() {
        return TITLE_BAR_HEIGHT_DP;
    }

    @Override
    public View getCloseView() {
        return closeView;
    }

    @Override
    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public View getRefreshView() {
        return refreshView;
    }

    @Override
    public View getShareView() {
        return shareView;
    }

    @Override
    public View getBackView() {
        return backView;
    }

    @Override
    public View getLoadingView() {
        return loadingView;
    }

    @Override
    public void setHasShareInfo(boolean hasShareInfo) {
        shareView.setVisibility(hasShareInfo ? View.VISIBLE : View.GONE);
    }

    @Override
    public WebviewProcessCallBack getWebviewProcessCallBack() {
        return webviewProcessCallBack;
    }

    @Override
    public ClickPreProcessCallBack getClickPreProcessCallBack() {
        // Returns null because this bar supplies no pre-click hook.
        return null;
    }
}
