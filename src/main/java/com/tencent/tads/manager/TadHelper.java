/*
 * Only nests the callback interface, which receives an AdSingleLoader.
 */
package com.tencent.tads.manager;

import com.tencent.tads.extern.AdSingleLoader;

/**
 * 广告请求的回调接口
 */
public class TadHelper {

    public interface AdRefreshListener {
        void onAdResponse(AdSingleLoader loader);
    }
}
