package com.tencent.qqlive.mediaplayer.http;

import java.util.Map;

/**
 * Request parameters that start from a given set of pairs.
 */
public class FileParams extends HttpRequestParams {

    public FileParams(Map<String, String> source) {
        if (null != source) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
