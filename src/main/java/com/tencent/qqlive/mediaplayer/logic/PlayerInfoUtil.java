package com.tencent.qqlive.mediaplayer.logic;

/**
 * The player's identity as sent to the CGIs and reports.
 */
public class PlayerInfoUtil {
    private static final String PLAYER_VERSION = "4.1.0.0001";
    private static final String PLATFORM = "10303";
    private static final String SDTFROM = "v1000";

    // hardware-accelerated window, checked by the views
    public static boolean hwAccelEnabled = false;

    public static String getPlayerVersion() {
        return PLAYER_VERSION;
    }

    public static String getAppVersion() {
        return PLAYER_VERSION;
    }

    public static String getPlatform() {
        return PLATFORM;
    }

    public static String getSdtfrom() {
        return SDTFROM;
    }

    /**
     * No private key is issued to this build; the proxy gets "".
     */
    public static String getAppPrivateKey() {
        return "";
    }

    public static int getBizType() {
        return 0;
    }
}
