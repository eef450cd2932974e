package com.alvilin.mediacenter.server;

/**
 * Stand-in for the host app's media caching server (com.alvilin.mediacenter.server): only its
 * listener type is named by the plug-in, which ignores the listener.
 */
public class MediaCachingServer {
    public interface OnCachingListener {
    }
}
