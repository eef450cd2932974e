package com.tencent.omg.stat;

/**
 * Stand-in for the statistics SDK's per-event reporting info (com.tencent.omg.stat, no artifact to
 * be had): the app key an event is reported under.
 */
public class StatSpecifyReportedInfo
{
    private String appKey = "";

    public void setAppKey(String appKey)
    {
        this.appKey = (null == appKey) ? "" : appKey;
    }

    public String getAppKey()
    {
        return appKey;
    }
}
