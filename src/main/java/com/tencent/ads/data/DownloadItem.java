/*
 * Mutable bean for the app that a download ad promotes: package name, minimum version code,
 * channel id, and auto-download and auto-install flags. AdDownloader reads it to check
 * installation and to fill the download Bundle.
 */
package com.tencent.ads.data;

/**
 * 下载类广告的应用信息
 */
public class DownloadItem {
    private String pname;
    /**
     * AdDownloader compares this against the installed package's versionCode; an installed app
     * with a lower code does not count as ready.
     */
    private int versionCode;
    private String channelId;
    private boolean autoDownload;
    private boolean autoInstall;

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

}
