/*
 * Describes one ad interface request: a URL fixed at construction, a parameter map, and two flags
 * for data encryption and a retry parameter, all set separately. The class only stores these
 * values.
 */
package com.tencent.ads.data;

import java.util.Map;

/**
 * 一次广告接口请求: 地址和请求参数
 */
public class AdHttpRequest {
    private String url;
    /**
     * Null until setDataMap is called; the caller's map is stored as given.
     */
    private Map<String, String> dataMap;
    private boolean needEncryptData;
    private boolean needRetryParam;

    public AdHttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isNeedEncryptData() {
        return needEncryptData;
    }

    public void setNeedEncryptData(boolean needEncryptData) {
        this.needEncryptData = needEncryptData;
    }

    public boolean isNeedRetryParam() {
        return needRetryParam;
    }

    public void setNeedRetryParam(boolean needRetryParam) {
        this.needRetryParam = needRetryParam;
    }
}
