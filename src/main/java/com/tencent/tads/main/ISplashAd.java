/*
 * Declares what the host reads from a splash ad, plus one callback, onPageShown.
 */
package com.tencent.tads.main;

/**
 * 交给宿主的开屏广告
 */
public interface ISplashAd {
    int getTimelife();

    int getOpenSchemeType();

    String getOpenSchemeData();

    String getBannerPath();

    int getBannerTimelife();

    void onPageShown();

    String getOid();
}
