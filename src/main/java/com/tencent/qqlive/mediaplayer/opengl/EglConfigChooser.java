/*
 * Chooses an EGL config in two passes of eglChooseConfig: the first only counts the matches, the
 * second fills an array of that size. eglChooseConfig treats the colour sizes as minimums, so each
 * returned config is checked again for exact red, green, blue and alpha sizes. Among the exact
 * matches, the one with the smallest sum of depth, stencil and sample counts wins. The choice is
 * kept in the chooser and read through getConfig() after chooseConfig returns true.
 */
package com.tencent.qqlive.mediaplayer.opengl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an EGL config for an OpenGL ES 2 context on a window surface whose colour sizes are
 * exactly those of the preference, with the smallest depth and stencil buffers.
 */
public class EglConfigChooser {
    private final ConfigPreference preference;
    private EGLConfig config = null;

    public EglConfigChooser(ConfigPreference preference) {
        this.preference = preference;
    }

    /**
     * @return false when no config matches; getConfig() is then null
     */
    public boolean chooseConfig(EGL10 egl, EGLDisplay display) {
        // Cleared first so that a failed call never leaves the config of an earlier call behind.
        config = null;
        int[] attribs = {
                EGL10.EGL_RED_SIZE, preference.redSize,
                EGL10.EGL_GREEN_SIZE, preference.greenSize,
                EGL10.EGL_BLUE_SIZE, preference.blueSize,
                EGL10.EGL_ALPHA_SIZE, preference.alphaSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // First pass: a null array and size 0 only report the number of matches in count[0], and
        // zero matches ends the choice here.
        if (!egl.eglChooseConfig(display, attribs, null, 0, count) || count[0] <= 0) {
            return false;
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, attribs, configs, configs.length, count)) {
            return false;
        }
        // Only a strictly smaller sum replaces the current choice, so ties keep the earlier
        // config; e.g. depth 16 + stencil 0 + samples 0 = 16 beats 24 + 8 + 0 = 32.
        int bestExtra = Integer.MAX_VALUE;
        for (int i = 0; i < count[0]; i++) {
            EGLConfig c = configs[i];
            if (c == null
                    || attrib(egl, display, c, EGL10.EGL_RED_SIZE) != preference.redSize
                    || attrib(egl, display, c, EGL10.EGL_GREEN_SIZE) != preference.greenSize
                    || attrib(egl, display, c, EGL10.EGL_BLUE_SIZE) != preference.blueSize
                    || attrib(egl, display, c, EGL10.EGL_ALPHA_SIZE) != preference.alphaSize) {
                continue;
            }
            int extra = attrib(egl, display, c, EGL10.EGL_DEPTH_SIZE)
                    + attrib(egl, display, c, EGL10.EGL_STENCIL_SIZE)
                    + attrib(egl, display, c, EGL10.EGL_SAMPLES);
            if (extra < bestExtra) {
                bestExtra = extra;
                config = c;
            }
        }
        return config != null;
    }

    public EGLConfig getConfig() {
        return config;
    }

    /**
     * A failed query counts as 0, which passes the colour check only where the preference asks for
     * 0 (alpha under FASTEST) and adds nothing to the extra sum.
     */
    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig c, int name) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, c, name, value) ? value[0] : 0;
    }
}
