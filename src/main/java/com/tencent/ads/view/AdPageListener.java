/*
 * Events of the landing page's lifecycle, from before it shows until after it closes, plus its
 * close button.
 */
package com.tencent.ads.view;

/**
 * 落地页的状态回调
 */
public interface AdPageListener {
    void onLandingViewWillPresent();

    void onLandingViewPresented();

    void onLandingViewWillClose();

    void onLandingViewClosed();

    void onCloseButtonClicked();
}
