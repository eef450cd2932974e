/*
 * Mutable value object describing one report for PingService: the target url, the query
 * parameters, an optional JSON body, and whether the data needs encryption when the URL is built.
 */
package com.tencent.ads.service;

import java.util.Map;

/**
 * 一条上报: 地址, 查询参数或JSON正文
 */
public class ReportEvent {
    private String url;
    private Map<String, String> data;
    private String json;
    private boolean livep;
    private boolean needEncryptData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setLivep(boolean livep) {
        this.livep = livep;
    }

    public boolean isNeedEncryptData() {
        return needEncryptData;
    }

    public void setNeedEncryptData(boolean needEncryptData) {
        this.needEncryptData = needEncryptData;
    }

    @Override
    public String toString() {
        // Used in PingService log lines; null data and null json are left out, so an event with
        // only a url prints just the url.
        return url + (data == null ? "" : " " + data) + (json == null ? "" : " " + json);
    }
}
