package com.tencent.qqlive.mediaplayer.wrapper;

/**
 * The host configuration JSON handed to TVK_SDKMgr.setHostConfigBeforeInitSDK; "" until then.
 */
public class ServerConfig {
    /**
     * volatile so a config set on one thread is seen by reports on another.
     */
    private static volatile String config = "";

    public static void setConfig(String json) {
        config = (null == json) ? "" : json;
    }

    public static String getConfig() {
        return config;
    }
}
