/*
 * Callback for the outcome of a request; AdService.doRequest invokes it on its background worker
 * thread.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.ErrorCode;

/**
 * 广告请求结果回调
 */
public interface AdRequestListener {
    void onResponse(AdResponse adResponse);

    void onFailed(ErrorCode errorCode);
}
