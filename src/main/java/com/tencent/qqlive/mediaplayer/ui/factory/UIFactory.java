/*
 * Builds the player's media controller by reflection, or returns null when the UI scheme is
 * NONE_STYLE. createController loads a UIController class by name and calls its constructor that
 * takes a Context. Any failure is logged at level 50 and gives null, so callers must handle a null
 * controller. controllerTag is only stored here and createController never reads it.
 */
package com.tencent.qqlive.mediaplayer.ui.factory;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.config.UIconfig;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.lang.reflect.Constructor;

public class UIFactory {
    public static String controllerTag = null;

    public static void setControllerTag(String configClassPath) {
        controllerTag = configClassPath;
    }

    public static MediaController createController(Context context) {
        MediaController controller = null;
        try {
            if (UIconfig.scheme == UIconfig.SCHEME.NONE_STYLE) {
                return controller;
            } else {
                // Loading by name means the controller class is looked up only at run time, and
                // its absence surfaces as a caught Throwable.
                Class<?> controllerCls = Class.forName("com.tencent.qqlive.mediaplayer.uicontroller.UIController");
                Constructor<?> controllerBuilder = controllerCls.getConstructor(Class.forName("android.content.Context"));
                controller = (MediaController) controllerBuilder.newInstance(context);
            }
        } catch (Throwable e) {
            MediaLog.print("UIFactory",
                    0, 50, "MediaPlayermgr", "createMediaController error");
            controller = null;
        }

        return controller;
    }

}
