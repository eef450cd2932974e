/*
 * Gates and runs ad requests. The two check methods return an ErrorCode that blocks the ad, or
 * null to allow it. doRequest runs an AdLoad on a new thread and routes its result or exception to
 * the load's AdRequestListener. The most recent load is remembered so that cancelRequest can
 * cancel it.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.AdPlayController;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

/**
 * 广告请求的调度: 播放前的频次检查, 在后台线程执行AdLoad
 */
public class AdService {
    private static final String TAG = "AdService";
    private static AdService instance;
    /**
     * The most recently started load; it is written and cleared under this object's lock so that
     * doRequest and cancelRequest do not race.
     */
    private AdLoad currentLoad;

    private AdService() {
    }

    public static synchronized AdService getInstance() {
        if (instance == null) {
            instance = new AdService();
        }
        return instance;
    }

    /**
     * 同一vid在播放间隔内不再出贴片; 循环前贴按开关和间隔控制。可以出广告时返回null
     */
    public ErrorCode checkPlayModeForAd(AdRequest req) {
        AdConfig config = AdConfig.getInstance();
        // Play mode 8 also needs loop pre-roll to be enabled and the loop frequency, in seconds,
        // to have elapsed; with a frequency of 60 and the last play 30000 ms ago, the request gets
        // error 123.
        if (req.getPlayMode() == 8) {
            if (!config.isEnableLoopPre()) {
                return new ErrorCode(122, "loop pre-roll is disabled.");
            }
            long since = System.currentTimeMillis() - config.getLastLoopPreAdPlayTime();
            if (since < config.getLoopPreFrequency() * 1000L) {
                return new ErrorCode(123, "loop pre-roll played too recently.");
            }
        }
        // Live requests use the live interval, and only TYPE_LOADING requests are checked against
        // the last play of their vid.
        int interval = req.getLive() == 1 ? config.getLiveVidPlayInterval() : config.getVidPlayInterval();
        if (req.getAdType() == AdView.TYPE_LOADING && AdPlayController.getInstance().isPlayedWithin(req.getVid(), interval)) {
            return new ErrorCode(124, "pre-roll of this vid played too recently.");
        }
        return null;
    }

    /**
     * 宿主设置的每日次数上限和两次广告最小间隔。可以出广告时返回null
     */
    public ErrorCode preCheckAppConfig() {
        AppAdConfig app = AppAdConfig.getInstance();
        AppConfigController controller = AppConfigController.getInstance();
        // NOT_SET switches each limit off; with a daily maximum of 3 and 3 ads already played
        // today, error 111 is returned.
        if (app.getMaxAdFrequencyPerDay() != IAdConfig.NOT_SET
                && controller.getAdPlayedAmount() >= app.getMaxAdFrequencyPerDay()) {
            return new ErrorCode(111, "ad amount of today reaches the limit.");
        }
        // The interval is in seconds; if nothing has been played the stored time is 0, so the gap
        // is huge and this check passes.
        if (app.getMinAdInterval() != IAdConfig.NOT_SET
                && System.currentTimeMillis() - controller.getAdPlayedLastTime() < app.getMinAdInterval() * 1000L) {
            return new ErrorCode(112, "ad interval is too short.");
        }
        return null;
    }

    public void doRequest(final AdLoad adLoad) {
        synchronized (this) {
            currentLoad = adLoad;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdRequestListener listener = adLoad.getAdRequestListener();
                try {
                    // A null response means no ad and is reported as error 101. An AdException
                    // passes its own code on, and any other throwable is pinged and reported as
                    // 202.
                    AdResponse response = adLoad.doRequest();
                    if (listener != null) {
                        if (response != null) {
                            listener.onResponse(response);
                        } else {
                            listener.onFailed(new ErrorCode(101, "no ad for this vid."));
                        }
                    }
                } catch (AdException e) {
                    SLog.d(TAG, "doRequest failed: " + e.getMessage());
                    if (listener != null) {
                        listener.onFailed(e.getErrorCode());
                    }
                } catch (Throwable t) {
                    AdPing.doExceptionPing(t, "doRequest");
                    if (listener != null) {
                        listener.onFailed(new ErrorCode(202, "request failed."));
                    }
                }
            }
        }).start();
    }

    public synchronized void cancelRequest() {
        if (currentLoad != null) {
            currentLoad.cancel();
            currentLoad = null;
        }
    }
}
