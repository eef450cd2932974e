/*
 * Maps the Android API level to a player level: below 16 gives 11, 16 to 20 gives 21, and 21 or
 * above gives 26.
 */
package com.tencent.tads.utility;

import android.os.Build;

/**
 * 设备播放能力档次: 按系统版本(系统自带的解码能力)估计, 数值越大越强
 */
public class VcSystemInfo {

    public static int getPlayerLevel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 11;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 26 : 21;
    }
}
