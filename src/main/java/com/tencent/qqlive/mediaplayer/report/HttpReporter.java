/*
 * Reports network request timings and failures to two sinks in turn: the Statistic singleton, then
 * a custom key-value event built from CommonReportParams and sent through StatServiceImpl with
 * MtaStatConfig's shared stat info. Both methods shorten the text they send, replace empty text
 * with a placeholder, and catch any Throwable around the sending steps, writing it to MediaLog.
 */
package com.tencent.qqlive.mediaplayer.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.omg.stat.StatServiceImpl;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.MediaUtils;
import com.tencent.qqlive.mediaplayer.util.NetworkErrorCodes;

import org.apache.http.client.ClientProtocolException;

public class HttpReporter
{
    /**
     * * report cgi duration
     */
    public static void reportCgiDuration(Context context, int moduleId, String url, int connectDuration,
            int requestDuration, int videoType, int flag)
    {
        // This is the sampling gate: when the configured sample rejects this call, neither sink
        // gets a report.
        if (MediaUtils.isAllowBySample(MediaPlayerConfig.PlayerConfig.cgi_duration_report_sample))
        {
            try
            {
                // An empty or null url gets a fixed placeholder. A url longer than 1002 characters
                // is cut to its first 1000, so 1500 characters become 1000 while 1002 characters
                // stay whole.
                if (TextUtils.isEmpty(url))
                {
                    url = "android exception  msg is null";
                }
                else if (url.length() > 1002)
                {
                    url = url.substring(0, 1000);
                }

                // The Statistic report goes first. If it or the params building throws, the
                // key-value event is skipped and only the log line remains.
                Statistic.getInstance().reportCgiDuration(moduleId, connectDuration, requestDuration, videoType, url);

                ReportParams params = CommonReportParams.buildCommonParams();
                params.put("module_id", moduleId);
                params.put("conn_time", connectDuration);
                params.put("req_duration", requestDuration);
                params.put("req_url", url);
                params.put("video_type", videoType);

                StatServiceImpl.trackCustomKVEvent(TencentVideo.getApplicationContext(), "boss_cgi_duration",
                        params.getProperties(), MtaStatConfig.getStatInfo());
            }
            catch (Throwable throwable)
            {
                MediaLog.print("HttpReporter.java", 0, 20
                        , "HttpReporter", "reportDuration(), " + throwable.toString());
            }
        }
    }

    /**
     * * 上报异常
     * 
     * @param moduleId
     * @param reqUrl
     * @param throwable
     * @param isRequestAdInfo
     */
    public static void reportCgiException(int moduleId, String reqUrl, Throwable throwable, boolean isRequestAdInfo)
    {
        // The error code and description are worked out before the try, so only the steps below
        // are covered by the catch.
        int errorCode = NetworkErrorCodes.toErrorCode(throwable);
        String exception = throwable == null ? "" : throwable.toString();

        try
        {
            Context context = null;
            if (null == context)
            {
                context = TencentVideo.getApplicationContext();
            }

            // For a ClientProtocolException, the cause's text is placed directly ahead of the
            // exception's own text, with no separator between them.
            if (null != throwable && (throwable instanceof ClientProtocolException)
                    && null != throwable.getCause() && null != throwable.getCause().toString())
            {
                exception = throwable.getCause().toString() + exception;
            }

            // The flag is 1 for ad-info requests and 0 otherwise. It goes only to the Statistic
            // report, not to the key-value event.
            int flag = isRequestAdInfo ? 1 : 0;

            if (TextUtils.isEmpty(exception))
            {
                exception = "android exception  msg is null";
            }
            else if (exception.length() > 1002)
            {
                exception = exception.substring(0, 1000);
            }

            Statistic.getInstance().reportCgiException(moduleId, errorCode, reqUrl, exception, flag);

            ReportParams params = CommonReportParams.buildCommonParams();
            params.put("module_id", moduleId);
            params.put("err_code", errorCode);
            // reqUrl is sent as given, unlike reportCgiDuration, which trims its url.
            params.put("req_url", reqUrl);
            params.put("exception_desc", exception);

            StatServiceImpl.trackCustomKVEvent(TencentVideo.getApplicationContext(), "boss_cgi_exception",
                    params.getProperties(), MtaStatConfig.getStatInfo());

        }
        catch (Throwable throwable2)
        {
            MediaLog.print("HttpReporter.java", 0, 20,
                    "HttpReporter", "reportException(), " + throwable2.toString());
        }
    }
}
