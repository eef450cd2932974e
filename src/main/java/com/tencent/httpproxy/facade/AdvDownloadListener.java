package com.tencent.httpproxy.facade;

/**
 * Listener that a caller hands to the proxy facade and the facade passes on to the engines.
 */
public interface AdvDownloadListener {
}
