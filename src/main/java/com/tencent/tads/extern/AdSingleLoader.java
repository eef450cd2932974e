/*
 * Wraps the result of one ad request for a channel: either a real order, an empty item, or
 * neither. It routes error codes and the page-shown and exposure pings to whichever of them is
 * present. After each ping pass it calls reportDp3 to send the queued DP3 items.
 */
package com.tencent.tads.extern;

import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.report.Dp3FillItem;
import com.tencent.tads.report.TadPing;

/**
 * Tencent Ads Ad request result Entry.
 */
public class AdSingleLoader extends TadLoader {

    public TadOrder order;
    public TadEmptyItem emptyItem;

    public AdSingleLoader(String channel) {
        this.channel = channel;
    }

    /**
     * Order takes priority, then the empty item. With neither, the code is handed to the base
     * class together with loadId.
     */
    @Override
    public void addErrorCode(int adType, int code) {
        if (order != null) {
            addDp3Item(new Dp3FillItem(order, code));
        } else {
            if (emptyItem != null) {
                addDp3Item(new Dp3FillItem(emptyItem, code));
            } else {
                super.addErrorCode(adType, code, loadId);
            }
        }
    }

    @Override
    public void onPageShown() {
        if (order != null) {
            if (!order.isPv) {
                TadPing.pingExposure(order, false);
            }
        }
        if (emptyItem != null) {
            if (!emptyItem.isPv) {
                TadPing.pingEmpty(emptyItem, false);
            }
        }

        reportDp3();
    }

    public void onExposure() {
        if (order != null) {
            if (!order.isExposured) {
                TadPing.pingExposure(order, true);
            }
        } else {
            if (emptyItem != null) {
                if (!emptyItem.isExposured) {
                    TadPing.pingEmpty(emptyItem, true);
                }
            }
        }

        reportDp3();
    }

    /**
     * Because isSameOrder returns false when either order is null, two loaders that both lack an
     * order never compare as the same.
     */
    public boolean isSame(AdSingleLoader old) {
        if (old != null) {
            return TadOrder.isSameOrder(old.order, order) && TadEmptyItem.isSame(old.emptyItem, emptyItem);
        }
        return false;
    }

    /**
     * 根据位置设置Order和空单的Seq
     */
    public void setPosition(int pos) {
        if (order != null) {
            order.seq = pos;
        }
        if (emptyItem != null) {
            emptyItem.seq = pos;
        }
    }

    /**
     * True only when there is no order but an empty item exists.
     */
    public boolean isEmptyAd() {
        return order == null && emptyItem != null;
    }
}
