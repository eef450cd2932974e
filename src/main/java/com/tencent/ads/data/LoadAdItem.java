/*
 * Holds the result of one preload: the request, plus the response or an error code. The
 * constructor accepts any combination, including nulls, without checking it.
 */
package com.tencent.ads.data;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

/**
 * 一次预加载的结果: 请求、广告数据或错误码
 */
public class LoadAdItem {
    private AdRequest adRequest;
    private AdResponse adResponse;
    private ErrorCode errorCode;

    public LoadAdItem(AdRequest adRequest, AdResponse adResponse, ErrorCode errorCode) {
        this.adRequest = adRequest;
        this.adResponse = adResponse;
        this.errorCode = errorCode;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
