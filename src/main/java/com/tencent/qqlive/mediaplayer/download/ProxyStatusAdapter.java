package com.tencent.qqlive.mediaplayer.download;

import com.tencent.httpproxy.facade.ProxyStatus;

/**
 * Wraps a VideoInfo as ProxyStatus, but every method returns 0 and the wrapped info is never
 * read.
 */
public class ProxyStatusAdapter implements ProxyStatus {

    private VideoInfo info;


    public ProxyStatusAdapter(VideoInfo info) {
        this.info = info;
    }

    @Override
    public int syncTime() {
        return 0;
    }

    @Override
    public int getvinfo() {
        return 0;
    }

    @Override
    public int getM3U8() {
        return 0;
    }

    @Override
    public int getkey() {
        return 0;
    }

    @Override
    public int getTS(int i) {
        return 0;
    }

}
