package com.alvilin.base.setting;

/**
 * Stand-in for the host app's settings holder (com.alvilin.base.setting.ApplicationInfo): the screen
 * width the host measured at start-up. The host (here its example) sets it; the plug-in reads it.
 */
public class ApplicationInfo {
    /** Screen width in pixels; 0 until the host sets it. */
    public static int sWidthPixels;
}
