/*
 * Carries the parameters of one download request, fixed once the object is made. Callers set
 * values on a Builder through chained calls and pass it to the constructor, which copies each
 * builder field once; the getters then read those copies back.
 */
package com.tencent.qqlive.mediaplayer.download;

import java.util.Map;

/**
 * Immutable request built from a Builder. Priority, extra params, target type, vt, max speed
 * and buffer size have no builder setter, so they keep Java defaults: 0, false or null.
 */
public class DownloadRequest {

    private final String vid;
    private final String uin;
    private final int priority;
    private final boolean needPay;
    private final boolean secure;
    private final Map<String, String> extraParams;
    private final String referer;
    private final String cookie;
    private final String loginCookie;
    private final int targetType;
    private final String mimeType;
    private final int formatId;
    private final String vt;
    private final int maxSpeed;
    private final int bufferSize;

    /**
     * Only the vid is required; every other field is optional and stays at its default when not
     * set.
     */
    public static class Builder {
        /**
         * Fixed by the Builder constructor; it is the only builder value that cannot be changed
         * after the builder is made.
         */
        private final String vid;
        private String uin;
        private int priority;
        private boolean needPay;
        private boolean secure;
        private Map<String, String> extraParams;
        private String referer;
        private String cookie;
        private String loginCookie;
        private int targetType;
        private String mimeType;
        private int formatId;
        private String vt;
        private int maxSpeed;
        private int bufferSize;

        /**
         * The vid is stored as given, with no null or empty check.
         */
        public Builder(String vid) {
            this.vid = vid;
        }

        /**
         * Each setter returns this builder for chaining; calling one twice keeps the last value.
         */
        public Builder setUin(String uin) {
            this.uin = uin;
            return this;
        }

        public Builder setNeedPay(boolean needPay) {
            this.needPay = needPay;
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

        public Builder setLoginCookie(String loginCookie) {
            this.loginCookie = loginCookie;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Defaults to 0 when never called, which getFormatId then returns.
         */
        public Builder setFormatId(int formatId) {
            this.formatId = formatId;
            return this;
        }
    }

    /**
     * Copies each value at construction, so setter calls on the same builder afterwards do not
     * change a request already made, and one builder can yield several requests. The map reference
     * would be shared, not copied.
     */
    public DownloadRequest(Builder builder) {
        this.vid = builder.vid;
        this.uin = builder.uin;
        this.priority = builder.priority;
        this.needPay = builder.needPay;
        this.secure = builder.secure;
        this.extraParams = builder.extraParams;
        this.referer = builder.referer;
        this.cookie = builder.cookie;
        this.loginCookie = builder.loginCookie;
        this.targetType = builder.targetType;
        this.mimeType = builder.mimeType;
        this.formatId = builder.formatId;
        this.vt = builder.vt;
        this.maxSpeed = builder.maxSpeed;
        this.bufferSize = builder.bufferSize;
    }

    public String getVid() {
        return vid;
    }

    /**
     * Null unless setUin was called.
     */
    public String getUin() {
        return uin;
    }

    /**
     * False unless setNeedPay(true) was called.
     */
    public boolean isNeedPay() {
        return needPay;
    }

    /**
     * May be null, as the builder never sets extra params.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Null unless setLoginCookie was called.
     */
    public String getLoginCookie() {
        return loginCookie;
    }

    public int getTargetType() {
        return targetType;
    }

    public String getVt() {
        return vt;
    }

    public int getFormatId() {
        return formatId;
    }

}
