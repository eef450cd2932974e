/*
 * Checks the device data SystemUtil reads from Android services, secure settings and AdStore. It
 * covers network status names derived from the connectivity state set through Robolectric, the
 * Android id with one value filtered out, a stable openudid, and the resolution. It also checks
 * the user and device maps built from these values.
 */
package com.tencent.ads.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.ads.service.AdStore;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {

    @Test
    public void deviceDataFromTheSystemAndTheStore() {
        Context app = RuntimeEnvironment.getApplication();
        AdSetting.initAdSetting("0");
        Utils.initParams(app);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With only a connected Wi-Fi network, getNetStatus gives wifi; with only a mobile network
        // of LTE subtype it gives 4g; with neither it gives unavailable, which the MRAID status
        // reports as offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", SystemUtil.getNetStatus());
        // Each network is cleared before the next is set, so only one is connected at a time.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4g", SystemUtil.getNetStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("unavailable", SystemUtil.getNetStatus());
        assertEquals("offline", SystemUtil.getMraidNetworkStatus(app));

        // This particular id value yields null, while an ordinary value is returned unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNull(SystemUtil.getAndroidId());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", SystemUtil.getAndroidId());
        // The openudid must be non-empty and the same on a second call.
        String openUdid = SystemUtil.getOpenUdid();
        assertFalse(openUdid.isEmpty());
        assertEquals(openUdid, SystemUtil.getOpenUdid());
        assertEquals(Utils.sWidth + "x" + Utils.sHeight, SystemUtil.getResolution());
        // In this setup the resolution string is width x height, with width at most height.
        assertTrue(Utils.sWidth <= Utils.sHeight);

        // The uin set in the store shows up as qq in the user map; netstatus there is unavailable
        // because no network is left set.
        AdStore.getInstance().setUin("10001");
        HashMap<String, String> user = SystemUtil.getUserMap();
        assertEquals("10001", user.get("qq"));
        assertEquals("aphone", user.get("pf"));
        assertEquals("0", user.get("chid"));
        assertEquals("160301", user.get("appversion"));
        assertEquals("unavailable", user.get("netstatus"));
        assertEquals(openUdid, user.get("openudid"));
        assertEquals(AdStore.getInstance().getGuid(), user.get("guid"));
        assertFalse(user.get("guid").isEmpty());
        assertEquals("a1b2c3d4e5f60718", SystemUtil.getDeviceMap().get("androidid"));
    }
}
