/*
 * Sends report events over HTTP on one background thread and remembers the ones that fail. doPing
 * queues an event, and send builds the URL from the event's url and data and passes its JSON to
 * the connection. Any failure lands in failedEvents, and start drains that list and queues each
 * event again.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.network.InternetService;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadHttpUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程发送上报: 有JSON时POST正文, 否则GET带参数的地址。失败的上报在start时重发
 */
public class PingService {
    private static final String TAG = "PingService";
    private static final int TIMEOUT = 10 * 1000;
    private static PingService instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared between the worker thread and callers of start, so it is only touched under its own
     * lock.
     */
    private final ArrayList<ReportEvent> failedEvents = new ArrayList<ReportEvent>();

    private PingService() {
    }

    public static synchronized PingService getInstance() {
        if (instance == null) {
            instance = new PingService();
        }
        return instance;
    }

    /**
     * 重发之前失败的上报
     */
    public void start() {
        ArrayList<ReportEvent> events;
        synchronized (failedEvents) {
            // Copying and clearing under the lock lets events that fail again be re-added without
            // disturbing this loop.
            events = new ArrayList<ReportEvent>(failedEvents);
            failedEvents.clear();
        }
        for (ReportEvent event : events) {
            doPing(event);
        }
    }

    public void doPing(final ReportEvent event) {
        // Events without a url are dropped here and never reach the retry list.
        if (event == null || TextUtils.isEmpty(event.getUrl())) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!send(event)) {
                    synchronized (failedEvents) {
                        failedEvents.add(event);
                    }
                }
            }
        });
    }

    private boolean send(ReportEvent event) {
        HttpURLConnection conn = null;
        try {
            String url = InternetService.createUrl(event.getUrl(), event.getData(), event.isNeedEncryptData(), null);
            conn = TadHttpUtils.connect(url, event.getJson(), TIMEOUT);
            int code = conn.getResponseCode();
            SLog.d(TAG, "ping " + code + ": " + url);
            // Any status below 400 counts as sent, so redirects pass, while a 404 or a 500 goes to
            // the retry list.
            return code < 400;
        } catch (Throwable t) {
            SLog.e(TAG, "ping failed: " + event + " " + t);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
