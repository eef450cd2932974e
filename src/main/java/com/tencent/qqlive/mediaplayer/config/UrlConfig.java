package com.tencent.qqlive.mediaplayer.config;

/**
 * CGI addresses; TVK_SDKMgr.setHostConfigBeforeInitSDK replaces them with the host's.
 */
public class UrlConfig {
    public static String URL_GET_VKEY_NEW = "http://vv.play.ott.video.qq.com/getvkey";
    public static String URL_GET_VKEY_NEW_ALT = "http://bkvv.play.ott.video.qq.com/getvkey";
}
