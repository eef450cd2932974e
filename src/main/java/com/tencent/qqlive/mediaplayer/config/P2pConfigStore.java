package com.tencent.qqlive.mediaplayer.config;

import android.content.Context;

/**
 * The user's p2p switches {force_none_p2p, use_new_p2p}: the same local config that
 * ConfigStorage.getConfig/setConfig keep.
 */
public class P2pConfigStore {

    /**
     * This shares ConfigStorage's local_config key, so a write through either class is read back
     * by the other.
     */
    public static String read(Context context) {
        return ConfigStorage.getConfig(context);
    }

    public static void save(Context context, String config) {
        ConfigStorage.setConfig(context, config);
    }
}
