package com.tencent.qqlive.mediaplayer.config;

/**
 * The player UI skin: NONE_STYLE builds no media controller.
 */
public class UIconfig {
    public enum SCHEME {
        NONE_STYLE, COMMON_STYLE
    }

    /**
     * This is a single static value shared by every player.
     */
    public static SCHEME scheme = SCHEME.NONE_STYLE;
}
