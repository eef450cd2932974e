package com.tencent.qqlive.api;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the video SDK's native statistic library (its .so is not to be had). Like the
 * native side it keeps one process-wide record: a command and values under short keys (times
 * as milliseconds). report() sends the record as the query of a GET to the stat host it is given
 * (a host, "host:port", or a whole http URL) and keeps it, so it can go to another host too;
 * clear() empties it.
 */
public class JniStatistic
{
    private static final String TAG = "JniStatistic";
    private static final Map<String, String> record = new LinkedHashMap<String, String>();
    private static short command = 0;

    public static boolean isLoadSucceed()
    {
        return true;
    }

    public static synchronized void setCommand(short cmd)
    {
        command = cmd;
    }

    public static synchronized void setIntKV(short key, int value)
    {
        record.put(String.valueOf(key), String.valueOf(value));
    }

    public static synchronized void setLongKV(short key, long value)
    {
        record.put(String.valueOf(key), String.valueOf(value));
    }

    public static synchronized void setStringKV(short key, String value)
    {
        if (null != value)
        {
            record.put(String.valueOf(key), value);
        }
    }

    /**
     * Fills {seconds, microseconds} of the current time, as gettimeofday does.
     */
    public static void getTimeVal(long[] timeVal)
    {
        long now = System.currentTimeMillis();
        if (null != timeVal && timeVal.length >= 2)
        {
            timeVal[0] = now / 1000L;
            timeVal[1] = (now % 1000L) * 1000L;
        }
    }

    public static synchronized void setTimeVal(short cmd, long index, long timeVal)
    {
        record.put(cmd + "_" + index, String.valueOf(timeVal));
    }

    public static synchronized void setTime(short key)
    {
        record.put(String.valueOf(key), String.valueOf(System.currentTimeMillis()));
    }

    public static synchronized void clear()
    {
        record.clear();
        command = 0;
    }

    /**
     * Blocks for at most timeout seconds to connect and staTimeout seconds to read. Returns 0 when
     * the host took the report, its HTTP status when it answered otherwise, -2 when it could not be
     * reached. The third argument (false from the one caller) is not used here.
     */
    public static int report(String host, short timeout, boolean flag, int staTimeout)
    {
        StringBuilder url = new StringBuilder(host.startsWith("http") ? host : "http://" + host + "/");
        url.append(url.indexOf("?") < 0 ? '?' : '&');
        synchronized (JniStatistic.class)
        {
            url.append("cmd=").append(command);
            try
            {
                for (Map.Entry<String, String> entry : record.entrySet())
                {
                    url.append('&').append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is always there
            }
        }

        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(Math.max(1, timeout) * 1000);
            conn.setReadTimeout(Math.max(1, staTimeout) * 1000);
            int status = conn.getResponseCode();
            return (status >= 200 && status < 300) ? 0 : status;
        }
        catch (Exception e)
        {
            Log.w(TAG, "report to " + host + ": " + e);
            return -2;
        }
        finally
        {
            if (null != conn)
            {
                conn.disconnect();
            }
        }
    }
}
