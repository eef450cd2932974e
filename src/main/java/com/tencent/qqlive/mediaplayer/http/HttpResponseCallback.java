package com.tencent.qqlive.mediaplayer.http;

import org.apache.http.Header;

/**
 * Result of a request: a 2xx answer reaches onSuccess; any other status (with an
 * HttpResponseException) or a failed connection (status 0, with its exception) reaches onFailure.
 */
public abstract class HttpResponseCallback {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
