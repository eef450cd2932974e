package com.tencent.qqlive.mediaplayer.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qqlive.mediaplayer.util.TaskScheduler;

import org.apache.http.Header;

/**
 * Runs the request on TaskScheduler.executor and delivers the result on the looper of the thread
 * that made the request (the main looper when that thread has none).
 */
public class AsyncRequestClient {
    private final SyncRequestClient client = new SyncRequestClient();

    public void request(final Context context, final String url, final Header[] headers,
                        final HttpRequestParams params, final String clsName, final HttpResponseCallback cb) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(null != looper ? looper : Looper.getMainLooper());
        TaskScheduler.executor.execute(new Runnable() {
            @Override
            public void run() {
                client.request(context, url, headers, params, clsName, new HttpResponseCallback() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] responseHeaders, final byte[] body) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != cb) {
                                    cb.onSuccess(statusCode, responseHeaders, body);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] responseHeaders, final byte[] body,
                                          final Throwable error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != cb) {
                                    cb.onFailure(statusCode, responseHeaders, body, error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
