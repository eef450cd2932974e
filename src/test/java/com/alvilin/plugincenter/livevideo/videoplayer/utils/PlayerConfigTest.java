package com.alvilin.plugincenter.livevideo.videoplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * PlayerConfig keeps its state in statics, so each assertion holds only for the file read just
 * before it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {
    private Context context;
    private File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // PlayerConfig reads its local configs from this file in the cache directory. The content
        // written here is a JSON array of name and value entries, whatever the extension says.
        file = new File(context.getCacheDir(), "paramters.xml");
        // The seek list entry "X10" and the webox name "BoxOne" both have to match this model.
        // Change either one and seekNeedRestart(1) and isWeboxDevice() go false.
        ShadowBuild.setModel("BoxOne X10");
    }

    private void write(String content) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
    }

    private static JSONObject entry(String name, String value) throws Exception {
        return new JSONObject().put("name", name).put("value", value);
    }

    @Test
    public void localFileDrivesDefinitionsSeekDevicesAndDomain() throws Exception {
        // The entry with an empty name is dropped. The two player_timeout entries show that the
        // later one wins. "bogus" is not a valid definition, so 3 falls back to the fixed table.
        JSONArray array = new JSONArray()
                .put(entry("qq_definitions_map", "{\"2\":\"shd\",\"3\":\"bogus\"}"))
                .put(entry("seek_disable_devices", "Other,X10"))
                .put(entry("webox_device_name", "BoxOne"))
                .put(entry("mta_report_domain", "http://stat.local/mta"))
                .put(entry("ad_play_config", "{\"keep\":1}"))
                .put(entry("alvilin_player_config", "{\"use_alvilin_player\":0,\"force_use_alvilin_player_devices\":[\"X1\"]}"))
                .put(entry("", "dropped"))
                .put(entry("player_timeout", "10"))
                .put(entry("player_timeout", "20"));
        write(array.toString());
        PlayerConfig.readConfigsFromLocalFile(context);

        JSONObject plain = new JSONObject();
        JSONObject cloud = new JSONObject("{\"origin_content\":{\"yunbo_sources\":[{\"definition\":2}]}}");
        assertEquals("shd", PlayerConfig.definition2String(plain, 2));
        // A source with yunbo_sources ignores the local mapping, so 2 maps to "hd" there.
        assertEquals("hd", PlayerConfig.definition2String(cloud, 2));
        assertEquals("shd", PlayerConfig.definition2String(plain, 3));   // invalid mapping: fixed table
        // A definition with no mapping in either table gives "auto".
        assertEquals("auto", PlayerConfig.definition2String(plain, 9));
        // Only definition 1 needs a restart on this model, which is on the seek list.
        assertTrue(PlayerConfig.seekNeedRestart(1));
        assertFalse(PlayerConfig.seekNeedRestart(2));
        assertTrue(PlayerConfig.isWeboxDevice());
        // The force list turns the player on for this model even though use_alvilin_player is 0.
        assertTrue(PlayerConfig.useAlvilinPlayer());
        assertEquals("http://stat.local/mta", PlayerConfig.getMtaDomain());
        assertEquals(1, PlayerConfig.getAdConfig().optInt("keep"));
        assertEquals("20", PlayerConfig.getStringConfig("player_timeout"));
        // A missing key gives "", never null.
        assertEquals("", PlayerConfig.getStringConfig("missing"));

        // An empty file clears the entries and re-derives from them: the seek list goes, the domain stays.
        write("");
        PlayerConfig.readConfigsFromLocalFile(context);
        assertEquals("", PlayerConfig.getStringConfig("player_timeout"));
        // Once the local mapping is gone, a plain source also gets "hd" for 2.
        assertEquals("hd", PlayerConfig.definition2String(plain, 2));
        assertNull(PlayerConfig.getAdConfig());
        assertFalse(PlayerConfig.seekNeedRestart(1));
        assertFalse(PlayerConfig.useAlvilinPlayer());
        assertFalse(PlayerConfig.isWeboxDevice());
        assertEquals("http://stat.local/mta", PlayerConfig.getMtaDomain());

        // A missing file re-derives from nothing: the seek list goes, the domain stays.
        assertTrue(file.delete());
        PlayerConfig.readConfigsFromLocalFile(context);
        assertFalse(PlayerConfig.seekNeedRestart(1));
        assertFalse(PlayerConfig.useAlvilinPlayer());
        assertEquals("http://stat.local/mta", PlayerConfig.getMtaDomain());
    }
}
