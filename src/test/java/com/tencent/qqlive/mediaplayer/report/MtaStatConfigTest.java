/*
 * Checks what MtaStatConfig.initStat writes into the global StatConfig: the install channel, the
 * store, retry and batch limits, the custom user id taken from ANDROID_ID, and a send strategy
 * picked from mta_report_strategy. It also shows that the initialized flag makes later calls do
 * nothing until a test clears it. tearDown restores the strategy value 2.
 */
package com.tencent.qqlive.mediaplayer.report;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.tencent.omg.stat.StatConfig;
import com.tencent.omg.stat.StatReportStrategy;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.util.DeviceInfoUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MtaStatConfigTest {
    @After
    public void tearDown() {
        MediaPlayerConfig.PlayerConfig.mta_report_strategy = 2;
    }

    @Test
    public void initStatSetsChannelLimitsUserIdAndStrategyOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's secure settings let the test choose the ANDROID_ID that becomes the custom
        // user id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        MtaStatConfig.initialized = false;
        MediaPlayerConfig.PlayerConfig.mta_report_strategy = 2;
        // Value 2 maps to APP_LAUNCH here, and 1 maps to INSTANT below.
        MtaStatConfig.initStat(app, false);
        assertEquals(String.valueOf(DeviceInfoUtil.getChannelId(app)), StatConfig.getInstallChannel());
        assertEquals(1024, StatConfig.getMaxStoreEventCount());
        assertEquals(3, StatConfig.getMaxSendRetryCount());
        assertEquals(30, StatConfig.getMaxBatchReportCount());
        assertEquals("dev-1", StatConfig.getCustomUserId());
        assertEquals(StatReportStrategy.APP_LAUNCH, StatConfig.getStatSendStrategy());

        // once per process
        MtaStatConfig.initStat(app, true);
        assertEquals(StatReportStrategy.APP_LAUNCH, StatConfig.getStatSendStrategy());

        MtaStatConfig.initialized = false;
        MediaPlayerConfig.PlayerConfig.mta_report_strategy = 1;
        MtaStatConfig.initStat(app, false);
        assertEquals(StatReportStrategy.INSTANT, StatConfig.getStatSendStrategy());

        // another value keeps the strategy there is
        MtaStatConfig.initialized = false;
        MediaPlayerConfig.PlayerConfig.mta_report_strategy = 0;
        // The strategy is set by hand first, so the assertion can only pass if initStat left it
        // alone.
        StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        MtaStatConfig.initStat(app, false);
        assertEquals(StatReportStrategy.APP_LAUNCH, StatConfig.getStatSendStrategy());
    }
}
