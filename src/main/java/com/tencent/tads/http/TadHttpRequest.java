/*
 * Plain mutable holder for one ad request. It keeps the url, the JSON body to post and the
 * listener for results, each set and read through accessors with no checks.
 */
package com.tencent.tads.http;

/**
 * 一次广告接口请求: 地址, POST的JSON和结果监听
 */
public class TadHttpRequest {
    private String url;
    private String postJson;
    private TadHttpListener listener;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPostJsonString() {
        return postJson;
    }

    public void setPostJson(String postJson) {
        this.postJson = postJson;
    }

    public TadHttpListener getListener() {
        return listener;
    }

    public void setListener(TadHttpListener listener) {
        this.listener = listener;
    }
}
