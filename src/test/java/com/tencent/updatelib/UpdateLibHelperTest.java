/*
 * Exercises UpdateLibHelper's static state in order. A persisted config is set and init reads it.
 * Modules then load through a callback, and with no callback the helper falls back to the app's
 * lib folder. The test relies on statics, so reflection clears them before and after.
 */
package com.tencent.updatelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateLibHelperTest {
    /**
     * Records each callback call in order, so the test can show which loader and path methods were
     * used.
     */
    private final List<String> calls = new ArrayList<String>();

    /** Forgets the context and flags another test may have left in the static helper. */
    private static void reset() throws Exception {
        // The helper keeps these in static fields that outlive a test in the same JVM, so they are
        // reset by reflection.
        for (String name : new String[] {"initialized", "context", "callback"}) {
            Field f = UpdateLibHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "initialized".equals(name) ? (Object) false : null);
        }
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void initReadsPrefsAndModulesLoadThroughCallbackOrSystem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        reset();
        // persisted: don't load updated modules
        UpdateLibHelper.setUpdateConfig("{\"moduleupdate_config\":\"{\\\"autoUpdateLib\\\":1,\\\"autoLoadUpdateLib\\\":0}\"}", ctx);
        // Without a context this config is not persisted, so init later reads the stored
        // autoLoadUpdateLib 0.
        UpdateLibHelper.setUpdateConfig("{\"moduleupdate_config\":\"{\\\"autoUpdateLib\\\":1,\\\"autoLoadUpdateLib\\\":1}\"}", null);
        assertEquals("", UpdateLibHelper.getModulePath("p2p", "libp2plive.so"));
        UpdateLibHelper.init(ctx);

        UpdateLibHelper.setUpdateLibCallback(new UpdateLibCallback() {
            public boolean loadWithoutUpdate(String m, String lib) { calls.add("load " + m + " " + lib); return true; }
            public boolean loadWithUpdate(String m, String lib) { calls.add("loadUpdated " + m); return false; }
            public String getPathWithoutUpdate(String m, String lib) { calls.add("path " + m); return "/x/" + lib; }
            public String getPathWithUpdate(String m, String lib) { calls.add("pathUpdated " + m); return ""; }
        });
        assertTrue(UpdateLibHelper.loadModule("p2p", "libp2pproxy.so"));
        assertEquals("/x/libp2plive.so", UpdateLibHelper.getModulePath("p2p", "libp2plive.so"));
        // Only the without-update methods appear, matching the persisted setting of 0.
        assertEquals("[load p2p libp2pproxy.so, path p2p]", calls.toString());

        UpdateLibHelper.setUpdateLibCallback(null);
        assertFalse(UpdateLibHelper.loadModule("nonp2p", "libnonp2pproxy.so"));
        assertFalse(UpdateLibHelper.loadModule("p2p", "p2pproxy"));
        assertEquals("", UpdateLibHelper.getModulePath("p2p", "libp2plive.so"));
        // The lib folder beside the files dir; once the file exists, its path is returned.
        File lib = new File(ctx.getFilesDir().getParentFile(), "lib/libp2plive.so");
        lib.getParentFile().mkdirs();
        assertTrue(lib.createNewFile());
        assertEquals(lib.getPath(), UpdateLibHelper.getModulePath("p2p", "libp2plive.so"));
    }
}
