/*
 * Checks where MediaLog sends a line. With a listener, every level goes to it and none goes to
 * logcat; without one, lines reach logcat only once debug is enabled. The listener and the debug
 * flag are static, so tearDown resets both.
 */
package com.tencent.qqlive.mediaplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaLogTest {

    @After
    public void tearDown() {
        MediaLog.setLogListener(null);
        TVK_SDKMgr.setDebugEnable(false);
    }

    @Test
    public void listenerGetsEveryLevelElseLogcatOnlyWhenDebugEnabled() {
        final List<String> got = new ArrayList<String>();
        MediaLog.setLogListener(new TVK_SDKMgr.OnLogListener() {
            public int d(String tag, String msg) { got.add("d " + tag + " " + msg); return 0; }
            public int e(String tag, String msg) { got.add("e " + tag + " " + msg); return 0; }
            public int i(String tag, String msg) { got.add("i " + tag + " " + msg); return 0; }
            public int v(String tag, String msg) { got.add("v " + tag + " " + msg); return 0; }
            public int w(String tag, String msg) { got.add("w " + tag + " " + msg); return 0; }
        });
        // The third argument picks the level: 10 error, 20 warn, 30 info, 50 debug and 60 verbose,
        // as the expected list shows. The format arguments are applied and the message gets the
        // file name in brackets.
        MediaLog.print("F.java", 1, 10, "T", "n=%d", 5);
        MediaLog.print("F.java", 1, 20, "T", "w");
        MediaLog.print("F.java", 1, 30, "T", "i");
        MediaLog.print("F.java", 1, 50, "T", "d");
        MediaLog.print("F.java", 1, 60, "T", "v");
        // info has no file name, so its prefix reads [null].
        MediaLog.info("T", "info");
        assertEquals("[e T [F.java]n=5, w T [F.java]w, i T [F.java]i, d T [F.java]d, v T [F.java]v, i T [null]info]",
                got.toString());
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());

        MediaLog.setLogListener(null);
        MediaLog.print("F.java", 1, 10, "T", "hidden");
        // Without a listener and with debug off, nothing reaches logcat.
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());

        TVK_SDKMgr.setDebugEnable(true);
        MediaLog.print("F.java", 1, 20, "T", "shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(1, logs.size());
        // Level 20 reaches logcat as WARN, with the same file prefix.
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("[F.java]shown", logs.get(0).msg);
    }
}
