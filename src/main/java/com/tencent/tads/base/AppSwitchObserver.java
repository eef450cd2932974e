/*
 * Reports app foreground and background switches to listeners by tracking, in a shared static set,
 * which activities are currently started. The first register call that finds a usable Application
 * hooks the lifecycle callbacks, and the last unregister unhooks them and empties the set.
 */
package com.tencent.tads.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 按应用中已启动的Activity数判断前后台切换: 从0变1为切到前台, 从1变0为切到后台; 只计注册后见到启动的Activity
 */
public class AppSwitchObserver {

    public interface IFrontBackgroundSwitchListener {
        void onSwitchFront(Context context);

        void onSwitchBackground(Context context);
    }

    /**
     * Listeners in registration order, with no duplicates and no null.
     */
    private static final ArrayList<IFrontBackgroundSwitchListener> LISTENERS = new ArrayList<IFrontBackgroundSwitchListener>();
    private static Application application;
    /**
     * Activities started and not yet stopped; events fire only when this set changes to or from
     * empty.
     */
    private static final HashSet<Activity> STARTED = new HashSet<Activity>();

    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // add returns false for an activity already in the set, so a repeated start does not
            // fire again. Example: A starts (size 1, front), B starts (size 2, nothing), A stops
            // (size 1), B stops (empty, background).
            if (STARTED.add(activity) && STARTED.size() == 1) {
                // Loops over a copy so a listener can register or unregister inside the callback
                // without a ConcurrentModificationException.
                for (IFrontBackgroundSwitchListener l : new ArrayList<IFrontBackgroundSwitchListener>(LISTENERS)) {
                    l.onSwitchFront(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // An activity that started before the callbacks were hooked is not in the set, so its
            // stop is ignored.
            if (STARTED.remove(activity) && STARTED.isEmpty()) {
                for (IFrontBackgroundSwitchListener l : new ArrayList<IFrontBackgroundSwitchListener>(LISTENERS)) {
                    l.onSwitchBackground(activity);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static synchronized void register(IFrontBackgroundSwitchListener listener) {
        // If the context is not ready yet, the listener is still stored, but no events arrive
        // until a later call hooks the callbacks.
        if (application == null && TadUtil.CONTEXT != null
                && TadUtil.CONTEXT.getApplicationContext() instanceof Application) {
            application = (Application) TadUtil.CONTEXT.getApplicationContext();
            application.registerActivityLifecycleCallbacks(CALLBACKS);
        }
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static synchronized void unregister(IFrontBackgroundSwitchListener listener) {
        LISTENERS.remove(listener);
        if (LISTENERS.isEmpty() && application != null) {
            application.unregisterActivityLifecycleCallbacks(CALLBACKS);
            application = null;
            // Clearing the set makes a later registration count activities from zero again.
            STARTED.clear();
        }
    }
}
