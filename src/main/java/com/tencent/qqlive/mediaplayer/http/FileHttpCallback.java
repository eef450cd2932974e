package com.tencent.qqlive.mediaplayer.http;

/**
 * A callback taking the whole response body at once, the base of the decoded-text callback.
 */
public abstract class FileHttpCallback extends HttpResponseCallback {
}
