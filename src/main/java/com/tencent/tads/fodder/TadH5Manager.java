/*
 * Singleton cache for H5 zip packages under tad_cache/splash_h5. loadResource takes each order
 * with subType 2 and a resource url, keys it by the MD5 of that url, and queues a TadFodderFetcher
 * on TadHttpService for every package that does not yet validate. A package counts as ready only
 * when its download record is finished and the zip file exists.
 */
package com.tencent.tads.fodder;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.http.TadHttpService;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * TAD H5资源(zip)管理类, key为资源url的md5
 */
public class TadH5Manager extends TadFodderManager {
    private static TadH5Manager MGR;

    private TadH5Manager() {
        suffix = ".zip";
        maxSize = 20 * 1024 * 1024L;
        // The config value is in days, and multiplying by 24L makes the product a long. For
        // example, 3 days gives 259,200,000 ms.
        expiredTime = AdConfig.getInstance().getCacheExpiredTime() * 24L * 60 * 60 * 1000;
        Context context = TadUtil.CONTEXT;
        // Without a context, path stays null, and then getFileName returns null and loadResource
        // does nothing.
        if (context != null && context.getFilesDir() != null) {
            path = context.getFilesDir().getAbsolutePath() + PATH_DIV + "tad_cache" + PATH_DIV + "splash_h5"
                    + PATH_DIV;
            new File(path).mkdirs();
        }
    }

    public static synchronized TadH5Manager get() {
        if (MGR == null) {
            MGR = new TadH5Manager();
        }
        return MGR;
    }

    public boolean canPlayH5() {
        return Utils.isH5Supported() && AdConfig.getInstance().isSupportRichMedia();
    }

    @Override
    public boolean validateFile(String key) {
        TadFodderItem record = TadFodderItem.getRecord(key);
        String fileName = getFileName(key);
        return record != null && record.isFinished(true) && fileName != null && new File(fileName).exists();
    }

    @Override
    public void loadResource(ArrayList<TadOrder> orders) {
        // Skips all work when H5 cannot be played, so no packages are fetched in that case.
        if (path == null || orders == null || !canPlayH5()) {
            return;
        }
        for (TadOrder order : orders) {
            if (order.subType != 2 || TextUtils.isEmpty(order.resourceUrl1)) {
                continue;
            }
            String key = TadUtil.toMd5(order.resourceUrl1);
            // Packages that are already complete on disk are not fetched again.
            if (validateFile(key)) {
                continue;
            }
            TadFodderItem item = TadFodderItem.getRecord(key);
            // An existing record for the same url is kept, so its stored progress goes to the
            // fetcher. Otherwise a new record with size 0 and no md5 is saved before the fetch is
            // queued.
            if (item == null || !TadUtil.isSame(item.url, order.resourceUrl1)) {
                item = new TadFodderItem(key, order.resourceUrl1, null, 0);
                item.insert();
            }
            TadHttpService.getInstance().addRunnableTask(new TadFodderFetcher(item, getFileName(key), 2));
        }
    }
}
