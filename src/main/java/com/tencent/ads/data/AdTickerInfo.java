/*
 * Holds one ad time point with a source type, a subtype, a time in ms and an index, all fixed at
 * construction; instances are ordered by time alone so that a list of points sorts into time
 * order.
 */
package com.tencent.ads.data;

/**
 * 广告时间点: 来源类型(4中插, 5 IVB, 6角标), 子类型, 时间(ms), 序号; 按时间排序
 */
public class AdTickerInfo implements Comparable<AdTickerInfo> {
    private int adType;
    private int type;
    private int time;
    private int index;

    public AdTickerInfo(int adType, int type, int time, int index) {
        this.adType = adType;
        this.type = type;
        this.time = time;
        this.index = index;
    }

    public int getAdType() {
        return adType;
    }

    public int getType() {
        return type;
    }

    public int getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(AdTickerInfo another) {
        // Compares the two times directly rather than subtracting them, so times far apart cannot
        // overflow; points with equal time compare as 0 even when type or index differ, e.g. 5000
        // against 5000 gives 0.
        return time < another.time ? -1 : (time == another.time ? 0 : 1);
    }

    @Override
    public String toString() {
        return adType + ":" + type + "@" + time + "#" + index;
    }
}
