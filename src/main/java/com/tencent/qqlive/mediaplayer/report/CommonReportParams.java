/*
 * Builds the shared key-value set that HttpReporter attaches to its custom stat events. It holds
 * device identifiers, operator codes, app and player versions, account ids, OS version, a
 * timestamp and the package name, all read fresh on each call. Callers add their event-specific
 * fields to the returned ReportParams before sending it.
 */
package com.tencent.qqlive.mediaplayer.report;

import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.DeviceInfoUtil;

public class CommonReportParams
{
    /**
     * build common params
     */
    public static ReportParams buildCommonParams()
    {
        // A new ReportParams is made on every call, so a caller can add keys without affecting
        // other reports.
        ReportParams params = new ReportParams();
        params.put("imei", DeviceInfoUtil.getImei(TencentVideo.getApplicationContext()));
        params.put("imsi", DeviceInfoUtil.getImsi(TencentVideo.getApplicationContext()));
        params.put("mac", DeviceInfoUtil.getMacAddress(TencentVideo.getApplicationContext()));
        // mcc and mnc are converted to strings here, while devtype, os_ver_int and current_time
        // below are put without conversion.
        params.put("mcc", String.valueOf(DeviceInfoUtil.getMcc(TencentVideo.getApplicationContext())));
        params.put("mnc", String.valueOf(DeviceInfoUtil.getMnc(TencentVideo.getApplicationContext())));
        params.put("app_ver", DeviceInfoUtil.getAppVersionName(TencentVideo.getApplicationContext()));
        params.put("play_ver", PlayerInfoUtil.getPlayerVersion());
        params.put("devid", DeviceInfoUtil.getDeviceId(TencentVideo.getApplicationContext()));
        params.put("biz_type", PlayerInfoUtil.getBizType());

        params.put("qq", TencentVideo.getQQ());
        params.put("openid", TencentVideo.getWxOpenID());
        params.put("devtype", 2);

        params.put("os_ver", DeviceInfoUtil.getOsVersion());
        params.put("os_ver_int", DeviceInfoUtil.getOsVersionInt());
        // This is the wall-clock time in milliseconds at the moment the params were built, not the
        // moment the event is sent.
        params.put("current_time", System.currentTimeMillis());
        params.put("guid", TencentVideo.getStaGuid());
        params.put("extraInfo", TencentVideo.getExtraInfo());
        params.put("app_package", TencentVideo.getPackageName());

        return params;
    }
}
