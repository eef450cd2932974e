/*
 * Pairs an exposure report URL with its trigger time in ms. url and time are fixed at
 * construction, while isPinged starts false and changes only through setPinged.
 */
package com.tencent.ads.data;

/**
 * 一个曝光上报地址及其上报时间点(ms)
 */
public class ReportItem {
    private String url;
    private int reportTime;
    private boolean isPinged;

    public ReportItem(String url, int reportTime) {
        this.url = url;
        this.reportTime = reportTime;
    }

    public String getUrl() {
        return url;
    }

    public int getReportTime() {
        return reportTime;
    }

    public boolean isPinged() {
        return isPinged;
    }

    public void setPinged(boolean isPinged) {
        this.isPinged = isPinged;
    }

    @Override
    public String toString() {
        return url + "@" + reportTime;
    }
}
