/*
 * Describes one ad video handed to the host player, created either from a vid and fmt or from a
 * stream flag, a URL list and a duration. Setters later fill in the cache path, file size, codec
 * format and bitrate, and the IAdVideoItem getters expose the result.
 */
package com.tencent.ads.data;

import com.tencent.tads.main.IAdVideoItem;

import java.util.ArrayList;

/**
 * 交给宿主播放器播放的一个广告视频
 */
public class AdVideoItem implements IAdVideoItem {
    private String vid;
    private String fmt;
    private ArrayList<String> urlList;
    private boolean isStreaming;
    private int duration;
    private String savePath;
    private boolean isCache;
    private long fileSize;
    /**
     * Read and written through getCodeFormat and setCodeFormat.
     */
    private int formatId;
    private int codeRate;

    /**
     * This vid-based constructor leaves urlList null and duration 0 until setUrlList and
     * setDuration are called.
     */
    public AdVideoItem(String vid, String fmt) {
        this.vid = vid;
        this.fmt = fmt;
    }

    /**
     * This URL-based constructor leaves vid and fmt null, so getVid returns null for items built
     * this way.
     */
    public AdVideoItem(boolean isStreaming, ArrayList<String> urlList, int duration) {
        this.isStreaming = isStreaming;
        this.urlList = urlList;
        this.duration = duration;
    }

    @Override
    public String getVid() {
        return vid;
    }

    public String getFmt() {
        return fmt;
    }

    @Override
    public ArrayList<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(ArrayList<String> urlList) {
        this.urlList = urlList;
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setIsStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setIsCache(boolean isCache) {
        this.isCache = isCache;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getCodeFormat() {
        return formatId;
    }

    public void setCodeFormat(int formatId) {
        this.formatId = formatId;
    }

    public int getCodeRate() {
        return codeRate;
    }

    public void setCodeRate(int codeRate) {
        this.codeRate = codeRate;
    }

    @Override
    public String toString() {
        // The string shows vid, URL list, duration and the isCache flag; fmt, savePath, size and
        // codec fields are not included.
        return "AdVideoItem{" + vid + ", " + urlList + ", " + duration + ", cache=" + isCache + "}";
    }
}
