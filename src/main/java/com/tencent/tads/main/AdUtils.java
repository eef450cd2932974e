/*
 * Host-facing singleton that implements IAdUtil by forwarding each call to the SDK's parts.
 * TadManager handles service start and stop, order lookup, the splash loader and stream ads.
 * TadPing sends click and mind pings, TadImpressionUtil does channel and impression tracking, and
 * Utils supplies screen metrics. The class also remembers the current activity so the landing page
 * can be started from it. getVideoItemByVid is the one method that starts its own thread.
 */
package com.tencent.tads.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.data.VidInfo;
import com.tencent.ads.service.AdCookie;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.splash.AdLandingPageActivity;
import com.tencent.tads.splash.SplashAdView;
import com.tencent.tads.splash.SplashAnimation;
import com.tencent.tads.utility.TadImpressionUtil;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

/**
 * 宿主使用广告SDK的入口(IAdUtil的实现)
 */
public class AdUtils implements IAdUtil {
    private static final String TAG = "AdUtils";
    private static AdUtils instance;
    /**
     * Set by updateActivity and cleared by clearActivity. Until it is cleared, startADActivity
     * uses it in place of the context it is given.
     */
    private Activity currentActivity;

    private AdUtils() {
    }

    public static synchronized AdUtils getInstance() {
        if (instance == null) {
            instance = new AdUtils();
        }
        return instance;
    }

    public static String toMd5(String str) {
        return Utils.toMd5(str);
    }

    @Override
    public void setCurChannelId(String channelId) {
        // Updates both the channel loader's static current channel and the impression tracker, so
        // the two stay in step.
        ChannelAdLoader.currentChannel = channelId;
        TadImpressionUtil.setCurChannelId(channelId);
    }

    @Override
    public void addChannelAd(IChannelAdLoader channelAdLoader) {
        // Casts the interface argument, so only ChannelAdLoader instances work. Any other
        // implementation throws ClassCastException.
        TadImpressionUtil.addChannelAd((ChannelAdLoader) channelAdLoader);
    }

    @Override
    public void addImpressionItem(View container, View clickThat, Object adData, int loid) {
        TadImpressionUtil.getInstance().addImpressionItem(container, clickThat, adData, loid);
    }

    @Override
    public void changeAppStatus(Context context) {
        // Starts the service only when it is not running, so repeated status changes do not
        // restart it.
        if (!TadManager.isRunning()) {
            TadManager.start(false);
        }
    }

    @Override
    public void clearActivity() {
        currentActivity = null;
    }

    @Override
    public void cookiePingBanner(Context context, Intent intent) {
        AdCookie.getInstance().initCookie();
    }

    @Override
    public void updateQQ(String qq) {
        AdStore.getInstance().setUin(qq);
    }

    @Override
    public void doClickPing(String oid) {
        // Looks up the order by oid in TadManager before sending the click ping.
        TadPing.pingClick(TadManager.getOrderByOid(oid));
    }

    @Override
    public boolean isWifi() {
        return SystemUtil.isWifiConnected();
    }

    @Override
    public void updateActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * 后台查询vid的播放地址, 查到时在主线程回调
     */
    @Override
    public void getVideoItemByVid(final String vid, final VideoUrlCallback videoUrlCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The definition format from AdConfig is used both for the request and for the
                // resulting item. onSuccess is the only callback invoked, and only when at least
                // one url item comes back.
                String fmt = AdConfig.getInstance().getDefn();
                AdRequest req = new AdRequest(vid, null, 0);
                req.setFmt(fmt);
                VidInfo info = new VidInfo(req, vid);
                if (info.getUrlItemList() == null || info.getUrlItemList().isEmpty()) {
                    SLog.d(TAG, "no url for vid " + vid);
                    return;
                }
                final AdVideoItem item = new AdVideoItem(vid, fmt);
                // Only the first url item's url list is used.
                item.setUrlList(info.getUrlItemList().get(0).getUrlList());
                // Posts the callback to the main thread, so the host can update views from it.
                TadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoUrlCallback.onSuccess(item);
                    }
                }, 0L);
            }
        }).start();
    }

    @Override
    public int dip2px(int dp) {
        return Utils.dip2px(dp);
    }

    @Override
    public float getSdensity() {
        // The screen getters read the static fields of Utils at call time, so they return whatever
        // values those fields hold then.
        return Utils.sDensity;
    }

    @Override
    public int getSheight() {
        return Utils.sHeight;
    }

    @Override
    public int getSwidth() {
        return Utils.sWidth;
    }

    @Override
    public void setSplashLPAnimIDs(int anim01, int anim02, int anim03, int anim04) {
        SplashAnimation.setAnimIDs(anim01, anim02, anim03, anim04);
    }

    @Override
    public void requestSplashAd(OnSplashAdShowListener listener, Context context) {
        SplashAdLoader splashAd = TadManager.getSplashAd();
        // Creates a splash view only for a loader that reports a valid splash. Otherwise the host
        // is told there is no ad.
        if (splashAd != null && splashAd.isValidSplash()) {
            listener.onStart(new SplashAdView(context, splashAd, listener), splashAd);
        } else {
            listener.onNonAd();
        }
    }

    @Override
    public void stopADService() {
        // Passes true to TadManager.stop, while changeAppStatus starts the service with false.
        TadManager.stop(true);
    }

    @Override
    public void startADActivity(Context context, ITadOrder order) {
        TadOrder tadOrder = (TadOrder) order;
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity,
        // hence the check below.
        Context from = currentActivity != null ? currentActivity : context;
        Intent intent = new Intent(from, AdLandingPageActivity.class);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // These extra keys must match the ones AdLandingPageActivity reads. The whole order is
        // also attached, which compiles only because TadOrder fits one of the Serializable or
        // Parcelable overloads of putExtra.
        intent.putExtra("AD_LANDING_PAGE_URL", tadOrder.url);
        intent.putExtra("AD_LANDING_PAGE_OERDER", tadOrder.oid);
        intent.putExtra("AD_LANDING_PAGE_ORDER_ORIGIN", tadOrder);
        from.startActivity(intent);
    }

    /**
     * requestUrl为订单的oid, type为actid
     */
    @Override
    public void doMindPing(String requestUrl, String type) {
        TadPing.pingMind(TadManager.getOrderByOid(requestUrl), type);
    }

    @Override
    public void getStreamAd(IChannelAdLoader channelAdLoader) {
        // Uses the same cast as addChannelAd, so only ChannelAdLoader instances are accepted.
        TadManager.getStreamAd((ChannelAdLoader) channelAdLoader);
    }

    @Override
    public void updateStreamAd(ArrayList<String> oids) {
        TadManager.updateStreamAd(oids);
    }
}
