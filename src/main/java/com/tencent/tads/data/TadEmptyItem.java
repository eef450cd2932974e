/*
 * Stands in for an ad slot that has no material, carrying the oid, channel, loc, loid and
 * reporting fields needed to send exposure and click reports for it. Both constructors read the
 * exposure report mode from AdConfig at creation time, and isSame compares two placeholders by oid
 * alone.
 */
package com.tencent.tads.data;

import com.tencent.tads.main.ITadEmptyItem;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

/**
 * 当没有物料时，则使用占位符进行标记，用于上报曝光和点击
 * 
 */
public class TadEmptyItem implements ITadEmptyItem {
    /**
     * 广告oid
     */
    public String oid;

    /**
     * 频道名称
     */
    public String channel;
    public String loc;
    public int loid;
    /**
     * seq and index both start at 1 unless the creator sets them.
     */
    public int seq = 1;
    // 索引
    public int index = 1;
    public String serverData;

    public String loadId;

    public String requestId;
    /**
     * 列表中的位置
     */
    public int position;
    // 是否已上报曝光
    public boolean isPv;
    // 用户是否看到空白item
    public boolean isExposured;
    /**
     * 曝光上报模式
     */
    public int pvType;

    public TadEmptyItem(String oid, String channel, String loc, int loid) {
        super();
        this.oid = oid;
        this.channel = channel;
        this.loc = loc;
        this.loid = loid;
        // pvType is fixed when the item is built; a later change to AdConfig does not affect
        // existing items.
        this.pvType = AdConfig.getInstance().getPvType();
    }

    public TadEmptyItem() {
        super();
        this.pvType = AdConfig.getInstance().getPvType();
    }

    /**
     * 判定两个广告是否相同
     *
     * @param a
     * @param b
     * @return
     */
    public static boolean isSame(TadEmptyItem a, TadEmptyItem b) {
        // Two nulls count as the same, while exactly one null never does.
        if (a == null && b == null) {
            return true;
        }
        if (a != null && b != null) {
            // oid is compared ignoring case, and channel, loc and loid are not checked.
            return TadUtil.isSameIgnoreCase(a.oid, b.oid);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.oid).append(",");
        builder.append(this.channel);
        builder.append(",").append(loc);
        builder.append(",").append(loid);
        builder.append(",").append(serverData);
        builder.append(",").append(seq);
        // index is followed by two commas, so this field position shows an empty slot.
        builder.append(",").append(index).append(",");
        builder.append(",").append("").append(loadId);
        builder.append(",").append("").append(requestId);
        return builder.toString();
    }

    @Override
    public int getSeq() {
        return this.seq;
    }
}
