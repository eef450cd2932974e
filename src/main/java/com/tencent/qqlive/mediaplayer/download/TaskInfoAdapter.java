/*
 * Adapts a fetched VideoInfo to MediaInfo, reading each value from the wrapped info at call time,
 * so later changes to the info show through.
 */
package com.tencent.qqlive.mediaplayer.download;

import com.tencent.httpproxy.facade.MediaInfo;

/**
 * Exposes a VideoInfo through MediaInfo. Every getter reads the wrapped info, so a null info
 * makes any call throw NullPointerException.
 */
public class TaskInfoAdapter implements MediaInfo {
    VideoInfo info;

    public TaskInfoAdapter(VideoInfo info) {
        this.info = info;
    }

    @Override
    public int getDownloadType() {
        return info.getDownloadType();
    }

    @Override
    public String getPlayUrl() {
        return info.getFileUrl();
    }

    @Override
    public String getTitle() {
        // The title is the first segment's vt as text, so an info with no segments gives "0".
        return String.valueOf(info.getFirstSegmentVt());
    }

    @Override
    public int getFormatId() {
        return info.getFormatId();
    }

    @Override
    public int getDuration() {
        // The cast drops the fraction: 95.7 seconds becomes 95.
        return (int) info.getDurationSeconds();
    }

    @Override
    public int getChannel() {
        return info.getChannel();
    }

    @Override
    public long getFileSize() {
        return info.getTotalBytes();
    }

    @Override
    public Object getTag() {
        return info;
    }

    @Override
    public int getVideoType() {
        return info.getVideoType();
    }

    @Override
    public String getXml() {
        return info.getXml();
    }

    @Override
    public String getExtra() {
        // Same value as getPlayUrl and getExtraInfo: the file url, or empty when unset.
        return info.getFileUrl();
    }

    @Override
    public String getExtraInfo() {
        return info.getFileUrl();
    }
}
