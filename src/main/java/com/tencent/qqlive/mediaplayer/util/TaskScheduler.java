/*
 * Shared threading helpers with all-static state, so every caller uses the same threads. They
 * provide a lazily started HandlerThread whose Looper serves report work, a cached pool for
 * background tasks, and a lazily created scheduled pool of four core threads. A handler bound to
 * the main looper posts runnables to the UI thread.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TaskScheduler {
    private static volatile HandlerThread reportThread = null;
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    private static ScheduledExecutorService scheduledExecutor = null;
    private static MainThreadHandler mainHandler = null;

    /**
     * The thread is started before it is published to the volatile field, so other callers never
     * see an unstarted thread. HandlerThread.getLooper waits until the looper is ready.
     */
    public static Looper getReportLooper() {
        if (null == reportThread) {
            synchronized (TaskScheduler.class) {
                if (null == reportThread) {
                    HandlerThread thread = new HandlerThread("SDKReportThread");
                    thread.start();
                    reportThread = thread;
                }
            }
        }

        return reportThread.getLooper();
    }

    public static ScheduledExecutorService getScheduledExecutor() {
        if (null == scheduledExecutor) {
            // The lock is on Thread.class, not the monitor used by getReportLooper. It ensures
            // only one scheduled pool is created.
            synchronized (Thread.class) {
                if (null == scheduledExecutor) {
                    scheduledExecutor = Executors.newScheduledThreadPool(4);
                }
            }
        }

        return scheduledExecutor;
    }
     
    /**
     * The main-thread handler is created on first use and reused by both post methods. The
     * runnable later runs on the main thread.
     */
    public static void postToMainThread(Runnable run){
        if(null==mainHandler){
            Looper looper=Looper.getMainLooper();
            if(null==looper){
                mainHandler=null;
                throw new IllegalStateException("cannot get thread looper");
            }
            mainHandler = new MainThreadHandler(looper);
        }
        
        if(null!=mainHandler){
            mainHandler.post(run);
        }
    }
    /**
     * delayMill is a delay in milliseconds before the runnable runs on the main thread.
     */
    public static void postToMainThreadDelayed(Runnable run ,long delayMill){
        if(null==mainHandler){
            Looper looper=Looper.getMainLooper();
            if(null==looper){
                mainHandler=null;
                throw new IllegalStateException("cannot get thread looper");
            }
            mainHandler = new MainThreadHandler(looper);
        }
        
        if(null!=mainHandler){
            mainHandler.postDelayed(run, delayMill);
        }
    }
    private static class MainThreadHandler extends Handler{

        public MainThreadHandler(Looper looper){
            super(looper);
        }

        /**
         * Posted runnables run through Handler's callback path and never reach handleMessage, so
         * plain messages sent here are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            return;
        }

    }

}
