/*
 * Checks whether the app a download ad promotes is installed at the required version, and supplies
 * the ad's click URL and item data for the download flow. DownloadViaSDK throws
 * UnsupportedOperationException, and isNeedNewDownloaderVersion returns false.
 */
package com.tencent.ads.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.ads.data.DownloadItem;

/**
 * 下载类广告: 判断应用是否已安装, 给出下载地址。本构建不带应用下载器SDK
 */
public class AdDownloader {

    public enum AppAndDownloaderStatus {
        AppReady, AppNotReady, AppNotReadyDownloaderReady, AppNotReadyDownloaderNotReady
    }

    public enum DownloadWith {
        APK, H5
    }

    /**
     * Static and shared by every instance; it only decides which not-ready status is reported.
     */
    private static boolean useDownloaderSDK = false;

    private final DownloadItem item;
    private Context context;
    private int adType;
    private String clickUrl;

    public AdDownloader(DownloadItem item) {
        this.item = item;
    }

    public static void setUseDownloaderSDK(boolean use) {
        useDownloaderSDK = use;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setVia(int adType, String clickUrl) {
        this.adType = adType;
        this.clickUrl = clickUrl;
    }

    /**
     * 已安装且版本不低于广告要求时为AppReady
     */
    public AppAndDownloaderStatus checkAppAndDownloaderStatus(Context context) {
        try {
            // Any exception from the lookup, such as NameNotFoundException for a package that is
            // not installed, is swallowed and treated as not ready.
            PackageInfo info = context.getPackageManager().getPackageInfo(getPname(), 0);
            // E.g. an installed version 120 against a required 100 gives AppReady, while an
            // installed 90 gives a not-ready status.
            if (info != null && info.versionCode >= item.getVersionCode()) {
                return AppAndDownloaderStatus.AppReady;
            }
        } catch (Throwable t) {
        }
        // With the SDK flag set the result is AppNotReady, otherwise
        // AppNotReadyDownloaderNotReady; AppNotReadyDownloaderReady is never returned here.
        return useDownloaderSDK ? AppAndDownloaderStatus.AppNotReady
                : AppAndDownloaderStatus.AppNotReadyDownloaderNotReady;
    }

    public String getPname() {
        return item == null ? null : item.getPname();
    }

    public boolean isNeedNewDownloaderVersion() {
        return false;
    }

    /**
     * 安装包和H5下载都经广告的点击地址跳转
     */
    public String getJumpUrl(DownloadWith with) {
        // Returns clickUrl for both APK and H5; it stays null until setVia has been called.
        return clickUrl;
    }

    public Bundle getBundle() {
        // pname, url and adType are always put, even when they are null or 0; the item fields are
        // added only when an item exists.
        Bundle bundle = new Bundle();
        bundle.putString("pname", getPname());
        bundle.putString("url", clickUrl);
        bundle.putInt("adType", adType);
        if (item != null) {
            bundle.putInt("versionCode", item.getVersionCode());
            bundle.putString("channelId", item.getChannelId());
            bundle.putBoolean("autoDownload", item.isAutoDownload());
            bundle.putBoolean("autoInstall", item.isAutoInstall());
        }
        return bundle;
    }

    public static void DownloadViaSDK(Bundle bundle, Context context) {
        throw new UnsupportedOperationException("downloader SDK is not available");
    }

    @Override
    public String toString() {
        return "AdDownloader{" + getPname() + ", via " + adType + ", " + clickUrl + ", sdk=" + useDownloaderSDK + "}";
    }
}
