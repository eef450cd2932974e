package com.tencent.qqlive.mediaplayer.config;

/**
 * CGI addresses; TVK_SDKMgr.setHostConfigBeforeInitSDK replaces them with the host's.
 */
public class UrlConfig {
    /**
     * These are not final. setHostConfigBeforeInitSDK overwrites them, and VkeyFetchTask reads
     * them each time it sends a request.
     */
    public static String URL_GET_VKEY_NEW = "http://vv.play.ott.video.qq.com/getvkey";
    public static String URL_GET_VKEY_NEW_ALT = "http://bkvv.play.ott.video.qq.com/getvkey";
    public static String URL_GET_VINFO = "http://vv.play.ott.video.qq.com/getvinfo";
    public static String URL_GET_VINFO_ALT = "http://bkvv.play.ott.video.qq.com/getvinfo";
    public static String URL_CHECK_TIME = "http://vv.play.ott.video.qq.com/checktime";
    public static String URL_CHECK_TIME_ALT = "http://bkvv.play.ott.video.qq.com/checktime";
    /**
     * Live info has the same main and backup address by default.
     */
    public static String URL_GET_LIVE_INFO = "http://tv.ott.video.qq.com/openqq/info.zb/";
    public static String URL_GET_LIVE_INFO_ALT = "http://tv.ott.video.qq.com/openqq/info.zb/";
}
