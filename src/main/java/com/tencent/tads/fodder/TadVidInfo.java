/*
 * Turns the result of a video info lookup into download records. Only the first url of each url
 * item is kept, and items with no urls are skipped. A non-numeric file size becomes 0, and with
 * size 0 isFinished never reports the record as finished.
 */
package com.tencent.tads.fodder;

import com.tencent.ads.data.VidInfo;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;

import java.util.ArrayList;

/**
 * 开屏视频的播放地址查询, 结果转成素材下载记录
 */
public class TadVidInfo extends VidInfo {

    public TadVidInfo(AdRequest req, String vids) {
        super(req, vids);
    }

    public ArrayList<TadFodderItem> getVideos() {
        ArrayList<TadFodderItem> items = new ArrayList<TadFodderItem>();
        if (getUrlItemList() != null) {
            for (UrlItem u : getUrlItemList()) {
                if (u.getUrlList() != null && !u.getUrlList().isEmpty()) {
                    int size = Utils.isNumeric(u.getFileSize()) ? Integer.parseInt(u.getFileSize()) : 0;
                    items.add(new TadFodderItem(u.getVid(), u.getUrlList().get(0), u.getMd5(), size));
                }
            }
        }
        return items;
    }
}
