package com.tencent.tads.utility;

import android.os.Build;

/**
 * 设备播放能力档次: 按系统版本和CPU核数估计, 数值越大越强
 */
public class VcSystemInfo {

    public static int getPlayerLevel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 1;
        }
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 4) {
            return 26;
        }
        return cores >= 2 ? 21 : 11;
    }
}
