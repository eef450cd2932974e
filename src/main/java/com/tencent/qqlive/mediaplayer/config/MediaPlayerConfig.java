package com.tencent.qqlive.mediaplayer.config;

/**
 * The SDK's tunables and the last server time sync.
 */
public class MediaPlayerConfig {

    public static class PlayerConfig {
        // cKey version: 65 asks getvkey for encryptVer 4.1, up to 81 the short cKey form
        public static int encrypt_ver = 65;
        // 0 or below: measure the device level
        public static int vod_device_level = 0;
        public static boolean is_allow_load_proxy = true;
        // clips asked per getvkey request
        public static int java_cgi_fenpian_size = 10;
        public static String telcom_free_code = "";
        public static boolean reset_del_view = true;
        // percentage of CGI durations reported
        public static int cgi_duration_report_sample = 10;
        // 1 INSTANT, 2 APP_LAUNCH
        public static int mta_report_strategy = 2;
    }

    /**
     * Together these give a later server time. With svrTime 1000 and 5000 ms of elapsedRealtime
     * since the sync, the server clock reads about 1005 s.
     */
    public static class ServerTimeInfo {
        /**
         * Taken from the checktime reply's "rand"; it is "" when the reply has none.
         */
        public static String rand = "";
        // seconds, from the server; 0 until synced from the checktime CGI
        public static long svrTime = 0;
        // SystemClock.elapsedRealtime() when svrTime was taken
        public static long syncElapsedRealtime = 0;
    }
}
