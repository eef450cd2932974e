/*
 * Callbacks for an ad request's start, its JSON body and its failure.
 */
package com.tencent.tads.http;

/**
 * 广告接口请求的回调, 在请求线程上调用
 */
public interface TadHttpListener {
    void onStart();

    void onReceived(String json);

    void onFailed();
}
