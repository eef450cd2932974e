package com.tencent.qqlive.mediaplayer.report;

import android.text.TextUtils;

import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.UrlUtils;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * The SDK's own boss reports of CGI timings and failures. Each is a GET to the boss CGI of the
 * host config ("btrace_boss_cgi" of "httpproxy_config") carrying the common report fields and
 * its own; nothing is sent while the host config names no boss CGI.
 */
public class Statistic
{
    private static Statistic instance = null;

    /**
     * Made on first use; synchronized so two first calls can't each make one.
     */
    public static synchronized Statistic getInstance()
    {
        if (null == instance)
        {
            instance = new Statistic();
        }
        return instance;
    }

    /**
     * Sends one boss_cgi_duration event built on the common fields; like every report, it is
     * dropped when the host config names no boss CGI.
     */
    public void reportCgiDuration(int moduleId, int connectDuration, int requestDuration, int videoType, String url)
    {
        ReportParams params = CommonReportParams.buildCommonParams();
        params.put("event", "boss_cgi_duration");
        params.put("module_id", moduleId);
        params.put("conn_time", connectDuration);
        params.put("req_duration", requestDuration);
        params.put("video_type", videoType);
        params.put("req_url", url);
        send(params);
    }

    /**
     * flag is 1 for an ad-info request, else 0.
     */
    public void reportCgiException(int moduleId, int errorCode, String reqUrl, String exceptionDesc, int flag)
    {
        ReportParams params = CommonReportParams.buildCommonParams();
        params.put("event", "boss_cgi_exception");
        params.put("module_id", moduleId);
        params.put("err_code", errorCode);
        params.put("req_url", reqUrl);
        params.put("exception_desc", exceptionDesc);
        params.put("flag", flag);
        send(params);
    }

    /**
     * Reads the host config on every call, so a config set after a report was dropped is used by
     * the next one.
     */
    private void send(ReportParams params)
    {
        String bossCgi = "";
        try
        {
            // A config that is not a JSON object throws here and leaves bossCgi empty.
            JSONObject proxyConfig = new JSONObject(ServerConfig.getConfig()).optJSONObject("httpproxy_config");
            bossCgi = (null == proxyConfig) ? "" : proxyConfig.optString("btrace_boss_cgi");
        }
        catch (Exception e)
        {
            // no host config yet
        }
        if (TextUtils.isEmpty(bossCgi))
        {
            MediaLog.print("Statistic.java", 0, 40, "Statistic", "no boss cgi in the host config, report dropped");
            return;
        }

        // the common params bring the guid, so appendUrlParams adds only the platform fields
        String url = ReportUrlBuilder.appendUrlParams(bossCgi + (bossCgi.contains("?") ? "&" : "?") + params);
        // There is no callback, so a failed send goes unnoticed here.
        UrlUtils.sendRequest(TencentVideo.getApplicationContext(), url,
                new Header[] {new BasicHeader("User-Agent", ReportUrlBuilder.defaultUserAgent)}, null, "Statistic", null);
    }
}
