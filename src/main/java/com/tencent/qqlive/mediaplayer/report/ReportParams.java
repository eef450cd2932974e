package com.tencent.qqlive.mediaplayer.report;

import com.tencent.qqlive.mediaplayer.http.HttpRequestParams;

import java.util.Properties;

/**
 * The fields of one report: a request's query (as HttpRequestParams) and the properties of a
 * custom statistics event. Null values are left out.
 */
public class ReportParams extends HttpRequestParams
{
    public void put(String key, long value)
    {
        put(key, String.valueOf(value));
    }

    public Properties getProperties()
    {
        Properties properties = new Properties();
        properties.putAll(params);
        return properties;
    }
}
