/*
 * Runs HTTP JSON requests on one shared thread pool that is built on first use. addRequestTask
 * wraps each request in a task that calls the listener's onStart, posts the request's JSON with a
 * timeout chosen by network type, then calls onReceived or onFailed. stop() shuts the pool down.
 * The next addRequestTask or addRunnableTask call builds a fresh pool through prepareExecutor.
 */
package com.tencent.tads.http;

import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadHttpUtils;
import com.tencent.tads.utility.TadUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//描述：
//http网络接口式服务类，所有http相关网络请求都使用此服务

public class TadHttpService {
    /**
     * Created eagerly when the class loads, so getInstance hands back this same object every time.
     */
    private static final TadHttpService mHttpService = new TadHttpService();

    /**
     * Stays null until the first task arrives. prepareExecutor creates it under the object lock,
     * and also replaces it after stop().
     */
    private ThreadPoolExecutor executor    = null;
    private static final String TAG                  = "AdHttpService";

    private TadHttpService() {
    }

    /** 单例模式 */
    public static synchronized TadHttpService getInstance() {

        return mHttpService;
    }

    /** 添加请求任务 */
    public void addRequestTask(final TadHttpRequest request) {

        if (request == null) {
            return;
        }

        // A pool shut down by stop() cannot accept work, so it is checked and rebuilt before each
        // submit.
        prepareExecutor();

        final Runnable task = new Runnable() {
            @Override
            public void run() {

                TadHttpListener listener = request.getListener();
                if (listener != null) {
                    listener.onStart();
                }

                String url = request.getUrl();
                String postJson = request.getPostJsonString();
                int timeout = getTimeout();
                // A null result is reported through onFailed. Any non-null string, even an empty
                // one, goes to onReceived unparsed.
                String jsonStr = TadHttpUtils.getHttpJson(url, postJson, timeout);
                SLog.d(TAG, "url: " + url);
                SLog.d(TAG, "post json: " + postJson);
                SLog.d(TAG, "response json: " + jsonStr);

                if (listener != null) {
                    if (jsonStr != null) {
                        listener.onReceived(jsonStr);
                    } else {
                        listener.onFailed();
                    }
                }
            }
        };
        // execute can still throw if the pool is shut down between prepareExecutor and this call.
        // The error is only logged, and the listener gets no callback.
        try {
            executor.execute(task);
        } catch (Throwable e) {
            SLog.i(TAG, "addRequestTask error:" + e);
        }
    }

    /** 获取网络连接超时时间 */
    private int getTimeout() {
        // Wifi and wwan read their configured seconds, and any other status keeps 30. A value
        // below 3 falls back to 30. For example, a configured 2 gives 30000 ms and a configured 5
        // gives 5000 ms.
        final int defaultTimeout = 30;
        final int minTimeout = 3;
        int timeout = defaultTimeout;

        String netStatus = TadUtil.getNetStatus();
        if ("wifi".equals(netStatus)) {
            timeout = AdConfig.getInstance().getWifiTimeout();
        } else if ("wwan".equals(netStatus)) {
            timeout = AdConfig.getInstance().getWwanTimeout();
        }

        if (timeout < minTimeout) {
            timeout = defaultTimeout;
        }

        // 超时单位转换(s-->ms)
        return timeout * 1000;
    }

    /** 添加runnable任务 */
    public void addRunnableTask(Runnable task) {

        // Unlike addRequestTask, any exception from execute reaches the caller here.
        prepareExecutor();
        executor.execute(task);
    }

    /** 准备线程池 */
    private synchronized void prepareExecutor() {

        // The pool is rebuilt once it has been shut down by stop(), even while its last threads
        // are still exiting.
        if (executor == null || executor.isShutdown()) {
            // 核心线程数
            int corePoolSize = 2;
            // 最大线程数
            int maxPoolSize = 3;
            // 空闲线程过期时间
            long keepAliveTime = 2;
            // 线程池最大缓存数
            int maxBufferSize = 20;
            // Work runs on 2 threads first and then queues up to 20 tasks. Only when the queue is
            // full does a third thread start. With 3 threads busy and the queue full,
            // DiscardOldestPolicy silently drops the oldest queued task, so that request's
            // listener never hears back.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
                    TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(maxBufferSize),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones. The field is kept, so
     * prepareExecutor notices isShutdown and builds a new pool.
     */
    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

}
