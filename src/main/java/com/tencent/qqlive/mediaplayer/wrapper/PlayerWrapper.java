package com.tencent.qqlive.mediaplayer.wrapper;

import com.tencent.qqlive.mediaplayer.config.TencentVideo;

/**
 * The SDK player's state as seen by the download proxy.
 */
public class PlayerWrapper {

    /**
     * Ready once the SDK has been given its application context.
     */
    public static boolean isReady() {
        // A set application context is enough; no player needs to exist.
        return null != TencentVideo.getApplicationContext();
    }
}
