/*
 * Checks that UIFactory.createController returns null in two cases. For NONE_STYLE it returns
 * without logging; for any other scheme, loading the controller class fails and one debug message
 * is logged. A log listener set on MediaLog captures those messages, and tearDown clears the
 * static listener and scheme.
 */
package com.tencent.qqlive.mediaplayer.ui.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.config.UIconfig;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIFactoryTest {

    @After
    public void tearDown() {
        MediaLog.setLogListener(null);
        UIconfig.scheme = UIconfig.SCHEME.NONE_STYLE;
    }

    @Test
    public void noneStyleGivesNullAndAMissingControllerClassGivesNull() {
        final List<String> logged = new ArrayList<String>();
        // Only d records its message, so logged counts debug-level lines alone.
        MediaLog.setLogListener(new TVK_SDKMgr.OnLogListener() {
            public int d(String tag, String msg) { logged.add(msg); return 0; }
            public int e(String tag, String msg) { return 0; }
            public int i(String tag, String msg) { return 0; }
            public int v(String tag, String msg) { return 0; }
            public int w(String tag, String msg) { return 0; }
        });
        UIconfig.scheme = UIconfig.SCHEME.NONE_STYLE;
        assertNull(UIFactory.createController(RuntimeEnvironment.getApplication()));
        // No log line shows that NONE_STYLE returns before any class is looked up.
        assertEquals(0, logged.size());

        // any other scheme loads uicontroller.UIController by name; it is not in this project
        UIconfig.scheme = UIconfig.SCHEME.COMMON_STYLE;
        assertNull(UIFactory.createController(RuntimeEnvironment.getApplication()));
        // Exactly one debug line, carrying the error text, comes from the failed load.
        assertEquals(1, logged.size());
        assertEquals(true, logged.get(0).contains("createMediaController error"));
    }
}
