/*
 * Holds one ad order: identity (oid, vid, type), duration, click and report items, size, flags for
 * blur background, rich media, trueview and download, plus the video item and pause image. Apart
 * from isClickable, which derives from noClick, and a summarizing toString, it has only getters
 * and setters. Fields stay null, 0 or false until set.
 */
package com.tencent.ads.data;

import android.graphics.Bitmap;

import com.tencent.tads.data.AdShareInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * lview返回的一个广告订单(/root/adList/item)
 */
public class AdItem {
    /**
     * A long id, 0 until set, printed first by toString.
     */
    private long oid;
    private String vid;
    private String type;
    private String cs;
    private int duration;
    private String clickUrl;
    private ReportItem reportItem;
    /**
     * May stay null; toString prints null for it instead of calling Arrays.toString.
     */
    private ReportItem[] reportUrlOther;
    private ReportItem[] reportSdkItem;
    private ReportClickItem[] reportClickItems;
    private int width;
    private int height;
    private String md5;
    /**
     * Raw value, read only through isClickable.
     */
    private String noClick;
    private String controlParams;
    /**
     * The getter returns this same list and the setter stores the caller's list, so a change on
     * either side shows on both.
     */
    private ArrayList<String> urlList;
    private int lcount;
    private boolean blurBgAd;
    private boolean richMediaAd;
    private String openUrlType;
    private String clickTextDesc;
    private boolean fullScreenClickable;
    private AdShareInfo shareInfo;
    private boolean trueview;
    private boolean isDownload;
    private DownloadItem downloadItem;
    private String richMediaUrl;
    private boolean useSafeInterface;
    private AdVideoItem adVideoItem;
    /**
     * The decoded pause image is held by the item itself.
     */
    private Bitmap pauseAdImage;

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public ReportItem getReportItem() {
        return reportItem;
    }

    public void setReportItem(ReportItem reportItem) {
        this.reportItem = reportItem;
    }

    public ReportItem[] getReportUrlOther() {
        return reportUrlOther;
    }

    public void setReportUrlOther(ReportItem[] reportUrlOther) {
        this.reportUrlOther = reportUrlOther;
    }

    public ReportItem[] getReportSdkItem() {
        return reportSdkItem;
    }

    public void setReportSdkItem(ReportItem[] reportSdkItem) {
        this.reportSdkItem = reportSdkItem;
    }

    public ReportClickItem[] getReportClickItems() {
        return reportClickItems;
    }

    public void setReportClickItems(ReportClickItem[] reportClickItems) {
        this.reportClickItems = reportClickItems;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setNoClick(String noClick) {
        this.noClick = noClick;
    }

    public String getControlParams() {
        return controlParams;
    }

    public void setControlParams(String controlParams) {
        this.controlParams = controlParams;
    }

    public ArrayList<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(ArrayList<String> urlList) {
        this.urlList = urlList;
    }

    public int getLcount() {
        return lcount;
    }

    public void setLcount(int lcount) {
        this.lcount = lcount;
    }

    public boolean isBlurBgAd() {
        return blurBgAd;
    }

    public void setBlurBgAd(boolean blurBgAd) {
        this.blurBgAd = blurBgAd;
    }

    public boolean isRichMediaAd() {
        return richMediaAd;
    }

    public void setRichMediaAd(boolean richMediaAd) {
        this.richMediaAd = richMediaAd;
    }

    public String getOpenUrlType() {
        return openUrlType;
    }

    public void setOpenUrlType(String openUrlType) {
        this.openUrlType = openUrlType;
    }

    public String getClickTextDesc() {
        return clickTextDesc;
    }

    public void setClickTextDesc(String clickTextDesc) {
        this.clickTextDesc = clickTextDesc;
    }

    public boolean isFullScreenClickable() {
        return fullScreenClickable;
    }

    public void setFullScreenClickable(boolean fullScreenClickable) {
        this.fullScreenClickable = fullScreenClickable;
    }

    public AdShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(AdShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public boolean isTrueView() {
        return trueview;
    }

    public void setTrueview(boolean trueview) {
        this.trueview = trueview;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public DownloadItem getDownloadItem() {
        return downloadItem;
    }

    public void setDownloadItem(DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
    }

    public String getRichMediaUrl() {
        return richMediaUrl;
    }

    public void setRichMediaUrl(String richMediaUrl) {
        this.richMediaUrl = richMediaUrl;
    }

    public boolean useSafeInterface() {
        return useSafeInterface;
    }

    public void setUseSafeInterface(boolean useSafeInterface) {
        this.useSafeInterface = useSafeInterface;
    }

    public AdVideoItem getAdVideoItem() {
        return adVideoItem;
    }

    public void setAdVideoItem(AdVideoItem adVideoItem) {
        this.adVideoItem = adVideoItem;
    }

    public Bitmap getPauseAdImage() {
        return pauseAdImage;
    }

    public void setPauseAdImage(Bitmap pauseAdImage) {
        this.pauseAdImage = pauseAdImage;
    }


    /**
     * no_click为"Y"/"1"/"true"时不可点击
     */
    public boolean isClickable() {
        // The check ignores case for "Y" and "true" but needs "1" exactly. For example, null, "N"
        // or " 1" leave the ad clickable, while "y", "TRUE" or "1" make it unclickable.
        return !("Y".equalsIgnoreCase(noClick) || "1".equals(noClick) || "true".equalsIgnoreCase(noClick));
    }

    @Override
    public String toString() {
        // Summarizes a subset of fields. The main report item shows only its URL, and the other
        // report items are printed through Arrays.toString, which uses each element's toString.
        return "AdItem{oid=" + oid + ", vid=" + vid + ", type=" + type + ", duration=" + duration
                + ", lcount=" + lcount + ", urlList=" + urlList + ", reportUrl="
                + (reportItem == null ? null : reportItem.getUrl()) + ", others="
                + (reportUrlOther == null ? null : Arrays.toString(reportUrlOther)) + "}";
    }
}
