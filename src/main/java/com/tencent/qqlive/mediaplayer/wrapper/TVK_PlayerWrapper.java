package com.tencent.qqlive.mediaplayer.wrapper;

/**
 * The SDK's player; for now it holds the logcat switch that TVK_SDKMgr.setDebugEnable sets and
 * MediaLog reads.
 */
public class TVK_PlayerWrapper {
    private static volatile boolean logEnabled = false;

    public static void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
