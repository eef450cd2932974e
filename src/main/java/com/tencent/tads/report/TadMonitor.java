/*
 * Collects ad-fill statistics and network-cost records in memory and serialises them into one JSON
 * report body. Callers add records with reqFillItem and reqNetItem, then drain them through
 * pullMessage or pullRunnable. Both paths go through generateDp3Message, which folds all fill
 * items into one and empties the lists it was given. pullRunnable empties the instance lists as
 * soon as it is called, even if the returned Runnable is never run. The two lists are plain
 * ArrayLists with no synchronisation.
 */
package com.tencent.tads.report;

import android.os.Message;
import android.text.TextUtils;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadParam;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TadMonitor {

    private final static String TAG = "AdMonitor";

    /**
     * Network-cost records; each one added here has a non-empty ns, because reqNetItem drops any
     * other.
     */
    private ArrayList<Dp3NetItem> mNetItems;
    private ArrayList<Dp3FillItem> mFillItems;

    public TadMonitor() {
        mNetItems = new ArrayList<Dp3NetItem>();
        mFillItems = new ArrayList<Dp3FillItem>();
    }

    /**
     * Shallow copy: the new monitor gets its own lists, but they hold the same item objects as
     * src, so merging into a copied item also changes it in src.
     */
    public TadMonitor(TadMonitor src) {
        this();
        if (src != null) {
            if (src.mNetItems != null) {
                mNetItems.addAll(src.mNetItems);
            }
            if (src.mFillItems != null) {
                mFillItems.addAll(src.mFillItems);
            }
        }
    }

    /**
     * Records with no ns are ignored. Otherwise the record is offered to each stored item in turn,
     * and the first whose merge accepts it absorbs it, so at most one existing item changes.
     */
    public void reqNetItem(Dp3NetItem item) {
        if (null != item && !TextUtils.isEmpty(item.getNs())) {
            // 查找可以合并的NetItem，没有则新增。
            boolean merged = false;
            for (Dp3NetItem i : mNetItems) {
                if (null != i && i.merge(item)) {
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                SLog.d(TAG, "add:" + item);
                mNetItems.add(item);
            } else {
                SLog.d(TAG, "merge:" + item);
            }
        }
    }

    public void reqFillItem(Dp3FillItem item) {
        if (null != item) {
            mFillItems.add(item);
        }
    }

    /**
     * Because generateDp3Message clears the lists it is passed, this empties the monitor; a second
     * call returns an empty string.
     */
    public String pullMessage() {
        return generateDp3Message(mFillItems, mNetItems);
    }

    public void clear() {
        mFillItems.clear();
        mNetItems.clear();
    }

    public boolean isEmpty() {
        return (TadUtil.isEmpty(mFillItems)
                && TadUtil.isEmpty(mNetItems));
    }

    /**
     * Returns null when msg is null, has no target, or there is nothing queued. Otherwise the
     * current items are moved into private lists at once, so new records added before the Runnable
     * runs go into the next batch.
     */
    public Runnable pullRunnable(final Message msg) {
        Runnable runnable = null;

        if (null != msg && null != msg.getTarget()) {
            // 先要把内容copy进去
            final ArrayList<Dp3FillItem> fillList = new ArrayList<Dp3FillItem>();
            if (! TadUtil.isEmpty(mFillItems)) {
                fillList.addAll(mFillItems);
                mFillItems.clear();
            }

            final ArrayList<Dp3NetItem> netList = new ArrayList<Dp3NetItem>();
            if (! TadUtil.isEmpty(mNetItems)) {
                netList.addAll(mNetItems);
                mNetItems.clear();
            }

            if (!TadUtil.isEmpty(fillList) || !TadUtil.isEmpty(netList)) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        String body = generateDp3Message(fillList, netList);
                        if (!TextUtils.isEmpty(body)) {
                            // The message is filled in and sent only when a body was produced, so
                            // a build failure leaves msg unsent.
                            PingEvent event = new PingEvent(AdConfig.getInstance().getMonitorUrl());
                            event.useGzip = true;
                            event.body = body;
                            msg.obj = event;
                            msg.sendToTarget();
                        }
                    }
                };
            }
        }
        return runnable;
    }

    /**
     * Builds the payload from the common header fields plus adfill and adcost arrays. It returns
     * an empty string for empty input or on any exception. The finally block clears both passed
     * lists in every case.
     */
    private String generateDp3Message(ArrayList<Dp3FillItem> fillItems, ArrayList<Dp3NetItem> netItems) {
        if (TadUtil.isEmpty(fillItems)
                && TadUtil.isEmpty(netItems)) {
            // 如果不包含任何内容，就不用生成了。
            return "";
        }

        String result = "";
        try {
            String configversion = AdConfig.getInstance().getVersion();
            String data = TadUtil.getEncryptDataStr();

            JSONObject obj = new JSONObject();
            obj.put("configversion", configversion);
            obj.put("data", data);
            obj.put("pf", SystemUtil.getPf());
            obj.put("appversion", TadParam.VERSION_DATE);
            obj.put("chid", AdSetting.getChidValue());

            // 对fill请求进行一个合并操作
            merge(fillItems);


            // After merge this list holds at most one item, so adfill has at most one entry. Items
            // whose toJson is null are left out of the arrays.
            if (!TadUtil.isEmpty(fillItems)) {
                JSONArray arr = new JSONArray();
                for (Dp3FillItem item : fillItems) {
                    JSONObject o = item.toJson();
                    if (o != null) {
                        arr.put(o);
                    }
                }
                obj.put("adfill", arr);
            }

            if (!TadUtil.isEmpty(netItems)) {
                JSONArray arr = new JSONArray();
                for (Dp3NetItem item : netItems) {
                    JSONObject o = item.toJson();
                    if (o != null) {
                        arr.put(o);
                    }
                }
                obj.put("adcost", arr);
            }

            result = obj.toString();

        } catch (Throwable t) {
            SLog.e("generateDp3Message:" + t.getLocalizedMessage());
        } finally {
            if (!TadUtil.isEmpty(fillItems)) {
                fillItems.clear();
            }
            if (!TadUtil.isEmpty(netItems)) {
                netItems.clear();
            }
        }
        return result;
    }


    /**
     * Returns true for type splash whatever the channel. Otherwise it returns true only if the
     * configured channel-to-types map lists this type under dChannel.
     */
    private boolean shouldRecordLog(String dChannel, String type) {
        // 开屏是必须上报的
        if ("splash".equals(type)) {
            return true;
        }
        boolean ret = false;
        HashMap<String, ArrayList<String>> reportChnlTypes = AdConfig.getInstance().getReportChannelType();
        if (reportChnlTypes.containsKey(dChannel)) {
            ArrayList<String> supportTypes = reportChnlTypes.get(dChannel);
            if (supportTypes != null && supportTypes.contains(type)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sorts the items by their natural ordering, merges every later item into the first, and
     * removes the rest, leaving a single item.
     */
    private void merge(ArrayList<Dp3FillItem> items) {
        if (TadUtil.isEmpty(items)) {
            return;
        }

        // 先排序
        Collections.sort(items);

        Iterator<Dp3FillItem> it = items.iterator();

        // The lid and rid strings are run-length marked: each later item adds its own value, or 1
        // when it repeats the previous item's value. Example: lids A, A, B and rids X, Y, Y give
        // lid "A,1,B" and rid "X,Y,1".
        Dp3FillItem first = it.next();
        String lid = first.lid;
        String rid = first.rid;

        StringBuilder lidBuilder = new StringBuilder(lid);
        StringBuilder ridBuilder = new StringBuilder(rid);

        while (it.hasNext()) {
            Dp3FillItem item = it.next();
            first.merge(item);

            lidBuilder.append(",");
            ridBuilder.append(",");

            if (TadUtil.isSame(item.lid, lid)) {
                lidBuilder.append("1");
            } else {
                lid = item.lid;
                lidBuilder.append(item.lid);
            }

            if (TadUtil.isSame(item.rid, rid)) {
                ridBuilder.append("1");
            } else {
                rid = item.rid;
                ridBuilder.append(item.rid);
            }

            // 已合并到第一项，移除
            it.remove();
        }
        // The joined strings replace the first item's own lid and rid only after every other item
        // has been consumed.
        first.lid = lidBuilder.toString();
        first.rid = ridBuilder.toString();
    }
}
