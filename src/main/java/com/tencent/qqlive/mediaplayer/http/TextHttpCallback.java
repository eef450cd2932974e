package com.tencent.qqlive.mediaplayer.http;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * Decodes the response body with the given charset and hands it on as a String (null when there
 * is no body).
 */
public abstract class TextHttpCallback extends FileHttpCallback {
    private final String charset;

    public TextHttpCallback(String charset) {
        this.charset = charset;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, decode(responseBody));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, decode(responseBody), error);
    }

    private String decode(byte[] body) {
        if (null == body) {
            return null;
        }
        try {
            return new String(body, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }
}
