/*
 * Tracks one ad load. Each new loader gets a fresh UUID as its load id and collects fill
 * statistics items. When reportDp3 or onPageShown runs, every item is sent to TadPing and the list
 * is emptied, so nothing is sent twice.
 */
package com.tencent.tads.data;

import com.tencent.tads.report.Dp3FillItem;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

/**
 * 一次广告加载: 频道, 加载id和待上报的填充统计
 */
public class TadLoader {
    public String channel;
    public String loadId;
    private final ArrayList<Dp3FillItem> dp3Items = new ArrayList<Dp3FillItem>();

    public TadLoader() {
        loadId = TadUtil.getUUID();
    }

    /**
     * Drops null items. Synchronized together with reportDp3, so an item added while a report is
     * running waits rather than changing the list mid-iteration.
     */
    public synchronized void addDp3Item(Dp3FillItem item) {
        if (item != null) {
            dp3Items.add(item);
        }
    }

    /**
     * 上报并清空已记录的填充统计
     */
    public synchronized void reportDp3() {
        for (Dp3FillItem item : dp3Items) {
            TadPing.recordDp3FillItem(item);
        }
        dp3Items.clear();
    }

    public void addErrorCode(int adType, int code) {
        addErrorCode(adType, code, loadId);
    }

    public void addErrorCode(int adType, int code, String loadId) {
        // Builds an error item from the current channel field, with empty strings for the other
        // text fields. The channel is read at call time, so set it before recording errors.
        addDp3Item(new Dp3FillItem(adType, channel, "", "", loadId, "", code));
    }

    public void onPageShown() {
        reportDp3();
    }
}
