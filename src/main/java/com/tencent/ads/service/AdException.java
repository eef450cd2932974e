/*
 * Unchecked exception that carries an ErrorCode out of the ad request flow. AdService.doRequest
 * catches it and passes the code to the listener's onFailed.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.ErrorCode;

/**
 * 广告请求流程中断时抛出, 带有错误码
 */
public class AdException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public AdException(ErrorCode errorCode) {
        // A null errorCode gives a null message and a null getErrorCode; otherwise the message
        // reads "code: msg".
        super(errorCode == null ? null : errorCode.getCode() + ": " + errorCode.getMsg());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
