/*
 * Runs every report on one HandlerThread named TadPing: callers post numbered messages to the
 * singleton from get(), and handleMessage handles them one at a time. The running flag gates the
 * periodic dp3 flush, which reschedules itself through message 5 until stop. Each send goes out
 * through post over HttpURLConnection; a failed event is appended to a JSON array in
 * SharedPreferences and replayed by the next start, which needs TadUtil.CONTEXT set.
 */
package com.tencent.tads.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * 在自己的线程上发送TAD上报: 1开始(重发保存的失败上报, 定时汇总dp3), -1停止, 2上报,
 * 5立即汇总dp3, 6填充统计, 7网络统计, 8异常。失败的上报保存起来, 下次开始时重发
 */
public class PingHandler extends Handler {
    private static final String TAG = "PingHandler";
    private static final String SP_NAME = "tads.report.PingHandler";
    private static final String KEY_FAILED = "failed";
    /**
     * An event whose failure count reaches this value is dropped instead of being saved again.
     */
    private static final int MAX_FAILED_COUNT = 5;
    /**
     * Used in ms for both connecting and reading.
     */
    private static final int TIMEOUT = 10 * 1000;
    private static PingHandler instance;

    private final TadMonitor monitor = new TadMonitor();
    /**
     * Read and written only on the handler thread, so it needs no lock.
     */
    private boolean running;

    private PingHandler(HandlerThread thread) {
        super(thread.getLooper());
    }

    public static synchronized PingHandler get() {
        if (instance == null) {
            HandlerThread thread = new HandlerThread("TadPing");
            thread.start();
            instance = new PingHandler(thread);
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            running = true;
            resendFailed();
            scheduleDp3();
            break;
        case -1:
            running = false;
            // Removes the pending periodic flush so none fires after stop; one last flush still
            // runs below.
            removeMessages(5);
            flushDp3();
            break;
        case 2:
            if (msg.obj instanceof PingEvent) {
                send((PingEvent) msg.obj);
            }
            break;
        case 5:
            flushDp3();
            scheduleDp3();
            break;
        case 6:
            monitor.reqFillItem((Dp3FillItem) msg.obj);
            break;
        case 7:
            monitor.reqNetItem((Dp3NetItem) msg.obj);
            break;
        case 8:
            // The URL is read from config for each event; a null URL makes send drop it.
            PingEvent event = new PingEvent(AdConfig.getInstance().getExceptionUrl());
            event.body = (String) msg.obj;
            send(event);
            break;
        default:
            break;
        }
    }

    private void scheduleDp3() {
        // Clearing first keeps at most one flush pending, even if start arrives twice.
        removeMessages(5);
        if (running) {
            // The interval is in seconds and the product is a long; e.g. 300 gives 300000 ms.
            sendEmptyMessageDelayed(5, AdConfig.getInstance().getMonitorInterval() * 1000L);
        }
    }

    private void flushDp3() {
        // obtainMessage(2) targets this handler; the runnable, if there is one, runs right here on
        // the handler thread.
        Runnable r = monitor.pullRunnable(obtainMessage(2));
        if (r != null) {
            r.run();
        }
    }

    private void send(PingEvent event) {
        if (event.url == null) {
            return;
        }
        if (!post(event)) {
            event.failedCount++;
            if (event.failedCount < MAX_FAILED_COUNT) {
                saveFailed(event);
            }
        }
    }

    /**
     * 有正文时POST(可gzip压缩), 否则GET
     */
    private boolean post(PingEvent event) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(event.url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // With no body no method is set, so HttpURLConnection uses its default GET.
            if (event.body != null) {
                byte[] data = event.body.getBytes("UTF-8");
                if (event.useGzip) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gz = new GZIPOutputStream(bos);
                    gz.write(data);
                    // Closing finishes the gzip stream and writes its trailer, so the bytes are
                    // taken only after it.
                    gz.close();
                    data = bos.toByteArray();
                    conn.setRequestProperty("Content-Encoding", "gzip");
                }
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = conn.getResponseCode();
            SLog.d(TAG, "ping " + code + ": " + event.url);
            // Any status below 400, redirects included, counts as delivered.
            return code < 400;
        } catch (Throwable t) {
            SLog.e(TAG, "ping failed: " + event.url + " " + t);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private SharedPreferences sp() {
        return TadUtil.CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private void saveFailed(PingEvent event) {
        if (TadUtil.CONTEXT == null) {
            return;
        }
        try {
            // Reading, appending and writing back all happen on the handler thread only, so no
            // other send interleaves; commit writes synchronously.
            JSONArray arr = new JSONArray(sp().getString(KEY_FAILED, "[]"));
            arr.put(event.toPersistence());
            sp().edit().putString(KEY_FAILED, arr.toString()).commit();
        } catch (Exception e) {
            SLog.e(TAG, "saveFailed: " + e);
        }
    }

    private void resendFailed() {
        if (TadUtil.CONTEXT == null) {
            return;
        }
        String saved = sp().getString(KEY_FAILED, "[]");
        // Cleared before resending, so events that fail again are re-added once by saveFailed
        // rather than kept twice.
        sp().edit().remove(KEY_FAILED).commit();
        try {
            JSONArray arr = new JSONArray(saved);
            for (int i = 0; i < arr.length(); i++) {
                PingEvent event = PingEvent.fromString(arr.getString(i));
                if (event != null) {
                    send(event);
                }
            }
        } catch (Exception e) {
            SLog.e(TAG, "resendFailed: " + e);
        }
    }
}
