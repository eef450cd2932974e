/*
 * Keeps each setting in a volatile static field, so a value set on one thread is seen by
 * StatServiceImpl's calling and sending threads; a null string is stored as empty and a null
 * strategy is ignored.
 */
package com.tencent.omg.stat;

import android.content.Context;

/**
 * Stand-in for the statistics SDK's configuration (com.tencent.omg.stat, no artifact to be had):
 * keeps what the app sets, process-wide, for StatServiceImpl to use.
 */
public class StatConfig
{
    private static volatile String installChannel = "";
    private static volatile int maxStoreEventCount = 500;
    private static volatile int maxSendRetryCount = 1;
    private static volatile int maxBatchReportCount = 10;
    private static volatile String customUserId = "";
    private static volatile boolean debugEnable = false;
    private static volatile boolean autoExceptionCaught = true;
    private static volatile StatReportStrategy statSendStrategy = StatReportStrategy.APP_LAUNCH;
    // no events leave while this is empty
    private static volatile String statReportUrl = "";

    public static void setInstallChannel(String channel)
    {
        installChannel = (null == channel) ? "" : channel;
    }

    public static String getInstallChannel()
    {
        return installChannel;
    }

    public static void setMaxStoreEventCount(int count)
    {
        maxStoreEventCount = count;
    }

    public static int getMaxStoreEventCount()
    {
        return maxStoreEventCount;
    }

    public static void setMaxSendRetryCount(int count)
    {
        maxSendRetryCount = count;
    }

    public static int getMaxSendRetryCount()
    {
        return maxSendRetryCount;
    }

    public static void setMaxBatchReportCount(int count)
    {
        maxBatchReportCount = count;
    }

    public static int getMaxBatchReportCount()
    {
        return maxBatchReportCount;
    }

    public static void setCustomUserId(Context context, String userId)
    {
        customUserId = (null == userId) ? "" : userId;
    }

    public static String getCustomUserId()
    {
        return customUserId;
    }

    public static void setDebugEnable(boolean enable)
    {
        debugEnable = enable;
    }

    public static boolean isDebugEnable()
    {
        return debugEnable;
    }

    public static void setAutoExceptionCaught(boolean caught)
    {
        autoExceptionCaught = caught;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy)
    {
        if (null != strategy)
        {
            statSendStrategy = strategy;
        }
    }

    public static StatReportStrategy getStatSendStrategy()
    {
        return statSendStrategy;
    }

    public static void setStatReportUrl(String url)
    {
        statReportUrl = (null == url) ? "" : url;
    }

    public static String getStatReportUrl()
    {
        return statReportUrl;
    }
}
