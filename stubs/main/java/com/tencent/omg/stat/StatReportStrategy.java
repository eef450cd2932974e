package com.tencent.omg.stat;

/**
 * Stand-in for the statistics SDK's send strategies (com.tencent.omg.stat, no artifact to be had):
 * INSTANT sends each event at once, APP_LAUNCH keeps events and sends them at the next app launch.
 */
public enum StatReportStrategy
{
    INSTANT,
    APP_LAUNCH
}
