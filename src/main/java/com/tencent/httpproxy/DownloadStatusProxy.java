/*
 * Answers download-state queries and forwards start and stop events (11 and 12) to the engine from
 * ProxyManager, running ProxyInitializer first if it has not run yet.
 */
package com.tencent.httpproxy;

import android.text.TextUtils;

import com.tencent.httpproxy.api.DownloadRecord;
import com.tencent.httpproxy.api.ProxyCallback;
import com.tencent.httpproxy.facade.FactoryManager;
import com.tencent.httpproxy.facade.ProxyInitializer;

/**
 * 
 * 负责查询下载数据.
 * 
 */
public class DownloadStatusProxy implements ProxyCallback {

    private ProxyEngine facade = null;

    public DownloadStatusProxy() {
        if (ProxyInitializer.isInitialized() == false) {
            ProxyInitializer.init();
        }

        facade = ProxyManager.getInstance();
    }

    @Override
    public DownloadRecord getDownloadRecord(String fileName) {
        return facade.getDownloadRecord(fileName);
    }

    @Override
    public synchronized void pushEventStart() {
        facade.pushEvent(11);
    }

    @Override
    public synchronized void pushEventStop() {
        facade.pushEvent(12);
    }

    @Override
    public boolean isCompleted(String vid, String format) {
        String fileName = ProxyManager.buildFileName(vid, format);
        // A vid and format that build a null or empty name count as not completed, and no lookup
        // is made.
        if (TextUtils.isEmpty(fileName) == true) {
            return false;
        }

        // The completion check asks the callback from FactoryManager, not this object's own
        // engine.
        ProxyCallback callback = FactoryManager.getCallback();
        DownloadRecord r = callback.getDownloadRecord(fileName);
        // 3: download finished
        if (r != null && r.getCurrState() == 3) {
            return true;
        } else {
            return false;
        }
    }

}
