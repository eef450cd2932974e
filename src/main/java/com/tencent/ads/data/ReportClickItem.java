/*
 * Mutable bean for one click report URL; clickType and reportType are plain ints, and nothing here
 * checks that they hold one of the values listed on the class.
 */
package com.tencent.ads.data;

/**
 * 点击上报: clickType 1为打开落地页时上报, 2为其他点击; reportType 1为直接请求, 其他经MMA SDK
 */
public class ReportClickItem {
    private int clickType;
    private int reportType;
    private String url;

    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
