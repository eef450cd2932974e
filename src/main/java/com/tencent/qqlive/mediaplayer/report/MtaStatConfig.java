/*
 * Configures the stat SDK once per process and hands out a lazily created, shared
 * StatSpecifyReportedInfo that HttpReporter passes with its custom events. Calls to initStat after
 * the first return at once. For the channel, storage, batch, retry and strategy settings to cover
 * events, initStat has to run before those events are tracked.
 */
package com.tencent.qqlive.mediaplayer.report;

import android.content.Context;

import com.tencent.omg.stat.StatConfig;
import com.tencent.omg.stat.StatReportStrategy;
import com.tencent.omg.stat.StatSpecifyReportedInfo;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.util.DeviceInfoUtil;

public class MtaStatConfig
{
    public static boolean initialized = false;
    private static StatSpecifyReportedInfo statInfo = null;

    public static synchronized StatSpecifyReportedInfo getStatInfo()
    {
        // The instance is created on first use under the class lock, so concurrent callers share
        // one object.
        if (null == statInfo)
        {
            statInfo = new StatSpecifyReportedInfo();
            statInfo.setAppKey("YOUR_MTA_APP_KEY");
        }
        
        return statInfo;
    }
    
    public static void initStat(Context context, boolean debug)
    {
        // The flag is set before any configuring, so a second call returns even if the first one
        // threw partway.
        if (false == initialized)
        {
            initialized = true;
        }
        else
        {
            return;
        }
        
        StatConfig.setInstallChannel(String.valueOf(DeviceInfoUtil.getChannelId(context)));
        // Up to 1024 events are stored locally, sent in batches of 30, with up to 3 send retries.
        StatConfig.setMaxStoreEventCount(1024);
        StatConfig.setMaxSendRetryCount(3);
        StatConfig.setMaxBatchReportCount(30); // 设置批量发送大小
        StatConfig.setCustomUserId(context, DeviceInfoUtil.getDeviceId(context));
        
        if (debug)
        {
            StatConfig.setDebugEnable(true);
            StatConfig.setAutoExceptionCaught(false);
            StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
        }
        else
        {
            StatConfig.setDebugEnable(false);
            StatConfig.setAutoExceptionCaught(false);
            // Outside debug, strategy 1 sends instantly and strategy 2 sends at app launch. Any
            // other value leaves the SDK's own strategy unchanged.
            if (1 == MediaPlayerConfig.PlayerConfig.mta_report_strategy)
            {
                StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);//快
            }
            else if (2 == MediaPlayerConfig.PlayerConfig.mta_report_strategy)
            {
                StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);//相对慢
            }
        }
    }
}
