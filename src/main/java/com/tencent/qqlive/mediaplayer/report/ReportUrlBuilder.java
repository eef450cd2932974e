/*
 * Appends guid, platform and newplatform query parameters to a request URL when the URL does not
 * already carry them. It also holds a default user agent and paired connect and read timeout
 * tables for HTTP requests.
 */
package com.tencent.qqlive.mediaplayer.report;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.util.DeviceInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReportUrlBuilder
{
    /**
     * The two arrays are paired by index, with three entries each.
     */
    public static final int[] connectTimeouts = {3000, 3000, 6000};
    public static final int[] readTimeouts =    {6000, 6000, 9000};

    /**
     * Built once when the class loads, so it needs the application context at that time and keeps
     * the app version read then.
     */
    private static String userAgent = "qqlive4Android/" + DeviceInfoUtil.getAppVersionName(TencentVideo.getApplicationContext())
            + "  Dalvik (Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ")";

    public static String defaultUserAgent = userAgent;

    public static String appendUrlParams(String url)
    {
        String retUrl = url;
        if (!TextUtils.isEmpty(url))
        {
            StringBuilder urlBuilder = new StringBuilder(url);
            // A '?' is added when missing, so the first parameter appended reads as ?&guid=... . A
            // null or empty url is returned unchanged.
            if (!url.contains("?"))
            {
                urlBuilder.append("?");
            }

            if (!url.contains("guid="))
            {
                try
                {
                    urlBuilder.append("&guid=").append(URLEncoder.encode(TencentVideo.getStaGuid(), "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    MediaLog.warn("HttpHelper", e);
                }
            }

            // The field is looked for as a whole name, so "newplatform" does not count as it.
            if (!url.contains("?platform=") && !url.contains("&platform="))
            {
                urlBuilder.append("&platform=").append("10303");
            }

            // This is a plain substring check, separate from the platform check. So x?platform=1
            // becomes x?platform=1&guid=G&newplatform=10303, where G is the encoded guid.
            if (!url.contains("newplatform"))
            {
                urlBuilder.append("&newplatform=").append("10303");
            }

            retUrl = urlBuilder.toString();
        }

        return retUrl;
    }
}
