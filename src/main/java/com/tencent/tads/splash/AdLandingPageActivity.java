/*
 * Shows an ad landing web page in a full-screen activity. onCreate reads the URL and order id from
 * the launching intent and resolves the order, falling back to a serialized copy carried in the
 * intent. It then posts delayLoad so that the AdPage is built and its web view loaded only after
 * onCreate returns. The AdPage kept in mAdPage is shared by the lifecycle callbacks: onDestroy
 * closes it, and onActivityResult and mHandler hand picked or captured files to its pending upload
 * callback and then release that callback. finish plays the exit transition, so the back key and
 * the page's closed callback both leave with the same animation.
 */
package com.tencent.tads.splash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.AdPageListener;
import com.tencent.tads.data.AdShareInfo;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.report.TadPing;

import java.io.File;

public class AdLandingPageActivity extends Activity {

    private String mUrl;
    private String mRequestId;
    private AdShareInfo mShareInfo;
    private AdPage mAdPage;
    private String oid;

    private long adPlayedTime;
    private boolean isFromPlayer;
    private TadOrder order;
    private int index;

    // safe interface
    private AdServiceHandler adServiceHandler;
    private boolean useSafeInterface;

    // 上传图片
    private ProgressDialog mProgressDialog;
    // 文件大小：256k
    private static final double MAX_FILE_SIZE = 256 * 1024;
    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_FILE_UPLOAD = 2;

    public AdLandingPageActivity() {
        // Fetched once at construction from the shared config singleton. It can be null, which is
        // why onResume and onPause check it before forwarding.
        adServiceHandler = AppAdConfig.getInstance().getAdServiceHandler();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Meizu_M040 机型不开启硬件加速
        String excludedMark = "Meizu_M040";
        // Manufacturer and model joined by an underscore, for example "Acme_X1". It must equal
        // excludedMark exactly, case included, to skip acceleration.
        String mark = Build.MANUFACTURER + "_" + android.os.Build.MODEL;

        // The hardware acceleration flag is added only above API 10 (GINGERBREAD_MR1) and only
        // when the device mark differs from the excluded one.
        if ((Build.VERSION.SDK_INT >
                Build.VERSION_CODES.GINGERBREAD_MR1)
                && !excludedMark.equals(mark)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Any exception while reading extras or looking up the order is swallowed. mUrl, oid or
        // order may then stay null, and delayLoad proceeds with those values.
        try {
            mUrl = getIntent().getStringExtra("AD_LANDING_PAGE_URL");

            String orderId = getIntent().getStringExtra("AD_LANDING_PAGE_OERDER");
            oid = orderId;
            // The order id lookup comes first; the serializable extra is read only when that
            // lookup returns null.
            order = TadManager.getOrderByOid(orderId);
            if (order == null) {
                order = (TadOrder) getIntent().getSerializableExtra(
                        "AD_LANDING_PAGE_ORDER_ORIGIN");
            }
        } catch (Exception e) {
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // 切换界面，设置进入&消失动画
        overrideEnterAnimation();

        // 将界面的加载放到handler里，延迟加载
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The Handler was created on the main thread, so delayLoad runs on a later turn of
                // its loop, after onCreate has set orientation and the enter transition.
                delayLoad();
            }
        });
    }

    /**
     * 延迟加载样式
     */
    private void delayLoad() {

        // listener
        AdPageListener mAdPageListener = new AdPageListener() {
            @Override
            public void onLandingViewWillPresent() {

            }

            @Override
            public void onLandingViewPresented() {

            }

            @Override
            public void onLandingViewWillClose() {

            }

            @Override
            public void onLandingViewClosed() {
                // Goes through the overridden finish, so closing the page also plays the exit
                // transition.
                finish();
            }

            @Override
            public void onCloseButtonClicked() {

            }
        };

        if (isFromPlayer) {
            // This branch passes no listener and keeps AdPage's own share handling.
            mAdPage = new AdPage(this, null, true, useSafeInterface,
                    adServiceHandler);
        } else {
            mAdPage = new AdPage(this, mAdPageListener, true, useSafeInterface,
                    adServiceHandler) {
                @Override
                public void callbackShareStatus(AdServiceListener.ShareAction shareAction,
                        AdServiceListener.ShareItem item) {
                    boolean doDefaultBehaviors = true;
                    // Only shareClicked is intercepted: it pings with the current order and skips
                    // the superclass handling. Every other action reaches
                    // super.callbackShareStatus.
                    switch (shareAction) {
                        case shareClicked:
                            doDefaultBehaviors = false;
                            TadPing.pingMind(order,"10233");
                            break;
                    }

                    if (doDefaultBehaviors) {
                        super.callbackShareStatus(shareAction, item);
                    }
                }
            };
        }

        // Request id, share info and oid are applied before the page is attached and the URL is
        // loaded.
        mAdPage.setRequestId(mRequestId);
        mAdPage.setShareInfo(mShareInfo);
        mAdPage.setOid(oid);

        // 加载webview
        mAdPage.attachToCurrentActivity();
        // mUrl is null when the intent had no URL extra or reading it threw.
        mAdPage.loadWebView(mUrl);
    }

    protected void overrideEnterAnimation() {
        // The landing-page enter animation is paired with the welcome screen's exit animation for
        // the incoming switch.
        overridePendingTransition(SplashAnimation.getSplashLPEnterID(), SplashAnimation.getWelcomeActExitID());
    }

    protected void overrideExitAnimation() {
        overridePendingTransition(SplashAnimation.getHomeActEnterID(), SplashAnimation.getSplashLPExitID());
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition takes effect for this transition only when called right after
        // finish, so the order of these two lines matters.
        overrideExitAnimation();
    }

    @Override
    public void onBackPressed() {
        // Skips the default back handling and always finishes through the override above, so the
        // exit transition is applied.
        finish();
    }

    @Override
    protected void onDestroy() {
        // mAdPage is still null if the activity is destroyed before the posted delayLoad has run.
        if (mAdPage != null) {
            mAdPage.closeLandingView();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != adServiceHandler) {
            adServiceHandler.resumeActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != adServiceHandler) {
            adServiceHandler.pauseActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is handled as the file-chooser result. The upload callback is released
        // after delivery, whether a value or null was passed.
        if (requestCode == 1) {
            onWebviewBack(resultCode, data);
            if (mAdPage != null) {
                mAdPage.releaseUploadMsg();
            }
        }
    }

    /**
     * Sends null on any non-OK result. On OK, the URI from the returned intent is used when there
     * is one.
     */
    private void onWebviewBack(int resultCode, Intent data) {
        if (mAdPage != null
                && mAdPage.getUploadMessage() != null) {
            if (resultCode != RESULT_OK) {
                mAdPage.getUploadMessage()
                        .onReceiveValue(null);
            } else {

                Uri result = null;
                if (data != null) {
                    result = data.getData();
                }
                // Falls back to the camera file only when no intent came back at all. If an intent
                // came back without a URI, null is delivered and the camera file is not checked.
                if (result == null && data == null) {
                    File camera = new File(mAdPage.getCameraFilePath());
                    if (camera.exists()) {
                        result = Uri.fromFile(camera);
                    }
                }
                if (result == null) {
                    mAdPage.getUploadMessage()
                            .onReceiveValue(null);
                } else {
                    mAdPage.getUploadMessage()
                            .onReceiveValue(result);
                }
            }
        }
    }

    // 上传图片
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 将选中的文件回传给webview
                case MSG_FILE_UPLOAD:
                    // String.valueOf turns a null obj into the text "null", not an empty string.
                    // That path then fails the exists check, so nothing is delivered, but the
                    // callback is still released.
                    String fileLocation = String.valueOf(msg.obj);
                    if (mAdPage != null) {
                        if (!TextUtils.isEmpty(fileLocation)) {
                            File file = new File(fileLocation);
                            if (file.exists()) {
                                mAdPage.getUploadMessage().onReceiveValue(Uri.fromFile(file));
                            }
                        }
                        // Released even when no file was delivered, so a later chooser starts
                        // without a pending callback.
                        mAdPage.releaseUploadMsg();
                    }
                    break;
                case MSG_DISMISS_DIALOG:
                    dismissProgressDialog();
                    // Clears any other queued dismiss messages once the dialog is hidden.
                    this.removeMessages(MSG_DISMISS_DIALOG);
                    break;
            }
        }
    };


    /**
     * 创建并显示dialog
     */
    private void createAndShowDialog() {

        // A dialog is built and shown only while mProgressDialog is null; later calls do nothing.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", "正在加载...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);

            Window window = mProgressDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // An alpha of 0.7 makes the dialog window translucent, and a dimAmount of 0.8 darkens
            // the screen behind it.
            layoutParams.alpha = 0.7f;
            layoutParams.dimAmount = 0.8f;
            window.setAttributes(layoutParams);

            // Schedules an automatic dismiss 3000 ms later through MSG_DISMISS_DIALOG.
            mHandler.sendEmptyMessageDelayed(AdLandingPageActivity.MSG_DISMISS_DIALOG, 3000);
        }

    }

    /**
     * 隐藏dialog
     */
    private void dismissProgressDialog() {
        // Does nothing when no dialog exists or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
