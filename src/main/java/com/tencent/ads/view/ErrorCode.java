/*
 * An error code and its message, set only in the constructor and passed to AdListener.onFailed;
 * toString gives "code: msg", for example "101: timeout".
 */
package com.tencent.ads.view;

/**
 * 广告错误码和说明
 */
public class ErrorCode {
    private int code;
    private String msg;

    public ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return code + ": " + msg;
    }
}
