package com.tencent.qqlive.mediaplayer.opengl;

/**
 * The colour depth asked of EglConfigChooser: "BEST" is RGBA8888, anything else ("FASTEST") is
 * RGB565. Neither takes a depth or stencil buffer.
 */
public class ConfigPreference {
    final int redSize;
    final int greenSize;
    final int blueSize;
    final int alphaSize;

    public ConfigPreference(String preference) {
        if ("BEST".equals(preference)) {
            redSize = 8;
            greenSize = 8;
            blueSize = 8;
            alphaSize = 8;
        } else {
            redSize = 5;
            greenSize = 6;
            blueSize = 5;
            alphaSize = 0;
        }
    }
}
