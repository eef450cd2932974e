package com.tencent.qqlive.mediaplayer.api;

/**
 * Player type and surface pixel format chosen by the host before a player is created; read by the
 * video views. -1 means not set.
 */
public class TVK_PlayerConfig {
    private static int playerType = -1;
    private static int pixelFormatType = -1;

    /**
     * Static and process-wide. It affects only video views that read it after the call, so set it
     * before creating a player.
     */
    public static void setPlayerType(int type) {
        playerType = type;
    }

    public static int getPlayerType() {
        return playerType;
    }

    public static void setPixelFormatType(int format) {
        pixelFormatType = format;
    }

    public static int getPixelFormatType() {
        return pixelFormatType;
    }
}
