/*
 * Checks that SLog hands its log calls to an installed OnLogListener only after ad logging is
 * switched on through AdSetting. It also checks the shape of what arrives: each tag gains a fixed
 * prefix, an error's throwable message is appended, and a message-only warning still gets a tag.
 */
package com.tencent.tads.main;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SLogTest {

    @Test
    public void debugLogsGoToTheListenerOnlyWhenEnabled() {
        // Each listener method records its level letter, tag and message as one string, so one
        // assertion on the list checks the order and the format of every forwarded call.
        final List<String> lines = new ArrayList<String>();
        SLog.setOnLogListener(new SLog.OnLogListener() {
            public void d(String tag, String msg) { lines.add("d " + tag + " " + msg); }
            public void e(String tag, String msg) { lines.add("e " + tag + " " + msg); }
            public void e(String tag, String msg, Throwable tr) { lines.add("e " + tag + " " + msg + " " + tr.getMessage()); }
            public void i(String tag, String msg) { lines.add("i " + tag + " " + msg); }
            public void v(String tag, String msg) { lines.add("v " + tag + " " + msg); }
            public void w(String tag, String msg) { lines.add("w " + tag + " " + msg); }
        });
        try {
            // With debug off, this first call must be dropped; the expected list below has no
            // entry for it.
            SLog.setDebug(false);
            SLog.d("Tag", "hidden");
            // Enabling the ad log is enough to let the later calls through, even though setDebug
            // stays false.
            com.tencent.ads.utility.AdSetting.enableAdLog(true);
            SLog.d("Tag", "shown");
            SLog.e("Tag", "failed", new RuntimeException("cause"));
            // The expected entry shows the bare prefix as the tag and the null message as the text
            // null, as the listener's string concatenation renders it.
            SLog.w(null);
            assertEquals("[d TENCENT_AD_Tag shown, e TENCENT_AD_Tag failed cause, w TENCENT_AD_ null]",
                    lines.toString());
        } finally {
            // The listener and debug flag are static, so they are reset even on failure to keep
            // this state from reaching other tests.
            SLog.setOnLogListener(null);
            SLog.setDebug(false);
        }
    }
}
