package com.tencent.qqlive.mediaplayer.download;

import java.util.Map;

/**
 * Immutable request built from a Builder. Priority, headers, retry count, user agent, max speed
 * and buffer size have no builder setter, so they keep Java defaults: 0, false or null.
 */
public class DownloadRequest {

    private final String url;
    private final String fileName;
    private final int priority;
    private final boolean local;
    private final boolean secure;
    private final Map<String, String> headers;
    private final String referer;
    private final String cookie;
    private final String token;
    private final int retryCount;
    private final String mimeType;
    private final int timeout;
    private final String userAgent;
    private final int maxSpeed;
    private final int bufferSize;

    /**
     * Only the url is required; every other field is optional and stays at its default when not
     * set.
     */
    public static class Builder {
        private final String url;
        private String fileName;
        private int priority;
        private boolean local;
        private boolean secure;
        private Map<String, String> headers;
        private String referer;
        private String cookie;
        private String token;
        private int retryCount;
        private String mimeType;
        private int timeout;
        private String userAgent;
        private int maxSpeed;
        private int bufferSize;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setLocal(boolean local) {
            this.local = local;
            return this;
        }

        public Builder setSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder setReferer(String referer) {
            this.referer = referer;
            return this;
        }

        public Builder setCookie(String cookie) {
            this.cookie = cookie;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
    }

    /**
     * Copies every builder field, so later builder changes do not affect a request already built.
     */
    public DownloadRequest(Builder builder) {
        this.url = builder.url;
        this.fileName = builder.fileName;
        this.priority = builder.priority;
        this.local = builder.local;
        this.secure = builder.secure;
        this.headers = builder.headers;
        this.referer = builder.referer;
        this.cookie = builder.cookie;
        this.token = builder.token;
        this.retryCount = builder.retryCount;
        this.mimeType = builder.mimeType;
        this.timeout = builder.timeout;
        this.userAgent = builder.userAgent;
        this.maxSpeed = builder.maxSpeed;
        this.bufferSize = builder.bufferSize;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * May be null, as the builder never sets headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getToken() {
        return token;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getTimeout() {
        return timeout;
    }

}
