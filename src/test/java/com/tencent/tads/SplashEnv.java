package com.tencent.tads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.ads.AdServer;
import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.fodder.TadH5Manager;
import com.tencent.tads.fodder.TadImageManager;
import com.tencent.tads.fodder.TadVideoManager;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.report.TadPing;
import com.tencent.tads.report.TadPingTest;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helpers for the splash tests: the SDK's context on a Wi-Fi network, bounded waits, views by text. */
public class SplashEnv {
    /**
     * Config the fake server hands out: ads and the splash switched on, with the expiry and splash
     * wait the SDK reads from it.
     */
    static final String CONFIG = "<root><config><expiredtime>3600</expiredtime></config>"
            + "<controller><ad>true</ad><splash>true</splash><splashWait>500</splashWait></controller></root>";

    /**
     * Starts the SDK (its config last fetched long ago) from splash round 0 and waits until the materials of the
     * image, video and H5 orders are cached.
     */
    public static void startAndPreload(Application app, AdServer server, String img, String vid, String h5) throws Exception {
        server.setConfigXml(CONFIG);
        // Zeroing lastUpdateTime makes the config look long expired, so start fetches it again.
        // TadManagerTest expects that sdkconfig request.
        Field updated = AdConfig.class.getDeclaredField("lastUpdateTime");
        updated.setAccessible(true);
        updated.setLong(AdConfig.getInstance(), 0);
        // Round 0 fixes where the splash rotation begins, so the tests can tell which oid comes
        // first.
        app.getSharedPreferences("AD_MANAGER", 0).edit().putInt("splash_round", 0).commit();
        TadManager.start(true);
        // The null check on the image order comes first, so its resourceUrl0 is not read before
        // the order has arrived.
        until(() -> TadManager.getOrderByOid(img) != null
                && TadImageManager.get().validateFile(TadManager.getOrderByOid(img).resourceUrl0)
                && TadVideoManager.get().validateFile(vid)
                && TadH5Manager.get().validateFile(TadUtil.toMd5(TadManager.getOrderByOid(h5).resourceUrl1)));
    }

    /**
     * Every test calls this first. It sets the SDK's static context before the settings and params
     * that read it, then puts the device on Wi-Fi.
     */
    public static Application init() {
        Application app = RuntimeEnvironment.getApplication();
        TadUtil.CONTEXT = app;
        AdSetting.initAdSetting("0");
        TadUtil.initParams(app);
        wifi(app);
        return app;
    }

    /** The device is on Wi-Fi (splash videos download only on a LAN). */
    public static void wifi(Context app) {
        // Wi-Fi is set both by type and as the active network, so either lookup the SDK makes sees
        // it.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper, 200 ms of its clock a step, until done (at most about 10 s). */
    public static void until(Callable<Boolean> done) throws Exception {
        // idleFor only moves the fake looper clock. The real sleep gives the network threads time
        // to run: 400 steps of 25 ms is about 10 s of wall time and 80 s of looper time.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(25);
        }
        // The check runs once more after the loop, so a timeout fails the test instead of passing
        // quietly.
        assertTrue(done.call());
    }

    /** Sends what the ping thread holds (the dp3 reports too) and waits for it, before the servers go. */
    public static void flushPings() throws Exception {
        // dp3Once queues the dp3 report on the ping thread first, so the drain that follows waits
        // for it too.
        TadPing.dp3Once();
        TadPingTest.drainPings();
    }

    /** The first view under v (v included) that is wanted, or null. */
    public static View find(View v, Predicate<View> wanted) {
        // v is tested before its children and the loop never enters a wanted v. A match is found
        // depth first, in child order.
        for (int i = 0; !wanted.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return wanted.test(v) ? v : null;
    }

    /** The shown text view with this text under v, or null. */
    public static TextView text(View v, CharSequence text) {
        // Texts are compared as strings because getText may return a styled CharSequence whose
        // equals differs.
        return (TextView) find(v, x -> x instanceof TextView && x.isShown() && text.toString().equals(((TextView) x).getText().toString()));
    }
}
