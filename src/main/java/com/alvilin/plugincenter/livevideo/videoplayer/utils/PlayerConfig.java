/*
 * Holds process-wide player settings read from a cached JSON file, plus CPU feature checks that
 * are probed once and cached. readConfigsFromLocalFile clears the static state and fills CONFIGS
 * from name/value pairs. It then calls initPlayerConfigs, which derives the seek-disable model
 * list, definition map, ad config, player switch and report domain from CONFIGS. The public
 * getters only read these statics, so they return the field defaults until a read has run.
 * definition2String turns a numeric definition into a format string, preferring the configured map
 * unless the item lists that definition as a cloud source.
 */
package com.alvilin.plugincenter.livevideo.videoplayer.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerConfig {
    private final static String TAG = "PlayerConfig";
    /**
     * Raw name to value pairs from the cache file. Only pairs whose name and value are both
     * non-empty are stored, so a stored value is never empty. The map is cleared at the start of
     * each read.
     */
    private static final HashMap<String, String> CONFIGS = new HashMap<String, String>();
    private static boolean sUseAlvilinPlayer = false;
    /**
     * Null means not probed yet; hasNEON fills it on the first call and returns the cached answer
     * after that.
     */
    private static Boolean hasNeon = null;
    private static JSONObject sDefinitionMapObj;
    /**
     * Comma-separated model substrings. It becomes null when the key is missing, because
     * CONFIGS.get returns null; seekNeedRestart tests it with TextUtils.isEmpty, which accepts
     * null.
     */
    private static String sSeekDisableDevices = "";
    private static JSONObject sProgramsKeepAd;
    /**
     * clearOldConfigs does not reset this field, and it is only replaced by a non-empty
     * mta_report_domain, so a domain from an earlier read stays in place when a later file lacks
     * it.
     */
    private static String sMtaReportDomain = "http://mta.example/report";

    public static boolean useAlvilinPlayer() {
        return sUseAlvilinPlayer;
    }

    public static boolean hasNEON() {
        if (hasNeon != null) {
            return hasNeon.booleanValue();
        }

        if (isX86Platform()) { // x86 platforms are treated as having no NEON
            hasNeon = false;
        } else {
            // 64-bit ARM lists NEON as "asimd".
            hasNeon = isPlatformContainFeature("neon") || isPlatformContainFeature("asimd");
        }
        return hasNeon.booleanValue();
    }

    /**
     * Reads all of /proc/cpuinfo into one string and does a plain substring search. Any read
     * failure is logged and reported as false.
     */
    private static boolean isPlatformContainFeature(String feature) {
        boolean contains = false;
        try {
            File cpuinfo = new File("/proc/cpuinfo");
            // A null filter makes getStringFromFile append every line; the lines are joined with
            // no separator.
            String value = getStringFromFile(cpuinfo, null);
            if (value.contains(feature)) {
                contains = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contains;
    }

    private static Boolean x86Platform = null;
    private static boolean isX86Platform() {
        if (x86Platform != null) {
            return x86Platform.booleanValue();
        }

        // If the command prints nothing, readLine returns null and abi.contains throws. The catch
        // below then records the device as not x86.
        try {
            Process proc = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            InputStreamReader ir = new InputStreamReader(proc.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String abi = input.readLine();
            input.close();
            proc.destroy();
            // A substring test, so both "x86" and "x86_64" ABIs count as x86.
            x86Platform = abi.contains("x86");
        } catch (Exception e) {
            e.printStackTrace();
            x86Platform = false;
        }
        return x86Platform.booleanValue();
    }

    public static JSONObject getAdConfig() {
        return sProgramsKeepAd;
    }

    public static String getMtaDomain() {
        return sMtaReportDomain;
    }

    public static void readConfigsFromLocalFile(Context context) {
        try {
            clearOldConfigs();
            // Despite the file extension, the content is parsed as a JSON array of objects with
            // "name" and "value" fields.
            File cacheXmlFile = new File(context.getCacheDir() + "/paramters.xml");
            if (cacheXmlFile.exists()) {
                InputStream inputStream = new FileInputStream(cacheXmlFile);
                String content = getStringFromInputStream(inputStream);
                // An empty cache file leaves CONFIGS empty; the derived fields still follow it.
                if (TextUtils.isEmpty(content)) { initPlayerConfigs(); return; }
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    // A non-object element yields null and the next line throws. The catch ends
                    // the loop, but the pairs already stored are kept.
                    JSONObject item = array.optJSONObject(i);
                    String name = item.optString("name");
                    String value = item.optString("value");
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        CONFIGS.put(name, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after a missing file, a parse failure or a full read alike, so the derived fields
        // always track whatever CONFIGS now holds.
        initPlayerConfigs();
    }

    private static void clearOldConfigs() {
        CONFIGS.clear();
        sDefinitionMapObj = null;
        sProgramsKeepAd = null;
    }

    private static void initPlayerConfigs() {
        try {
            // Stored without checking for absence, so a missing key leaves null here.
            sSeekDisableDevices = CONFIGS.get("seek_disable_devices");
            Log.i(TAG, "seek disable devices : " + sSeekDisableDevices);

            String defMap = CONFIGS.get("qq_definitions_map");
            if (!TextUtils.isEmpty(defMap)) {
                // Malformed JSON throws here and skips the ad config parse in the same try. The
                // player switch and domain below still run, because they sit outside this try.
                sDefinitionMapObj = new JSONObject(defMap);
            }

            String keepAdPrograms = CONFIGS.get("ad_play_config");
            if (!TextUtils.isEmpty(keepAdPrograms)) {
                sProgramsKeepAd = new JSONObject(keepAdPrograms);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns "" when the key is absent, which sends control to the else branch.
        String config = PlayerConfig.getStringConfig("alvilin_player_config");
        if (!TextUtils.isEmpty(config)) {
            try {
                // If this parse throws, sUseAlvilinPlayer keeps its value from the previous read.
                JSONObject obj = new JSONObject(config);
                // use_alvilin_player set to 1 turns it on for every device; otherwise only a model
                // listed in force_use_alvilin_player_devices turns it on.
                sUseAlvilinPlayer = (obj.optInt("use_alvilin_player") == 1);
                if (!sUseAlvilinPlayer) {
                    sUseAlvilinPlayer = findDevice(obj.optJSONArray("force_use_alvilin_player_devices"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sUseAlvilinPlayer = false;
        }
        String domain = CONFIGS.get("mta_report_domain");
        if (!TextUtils.isEmpty(domain)) {
            sMtaReportDomain = domain;
            Log.d(TAG, "mta domain is : " + sMtaReportDomain);
        }
        Log.d(TAG, "force use alvilin player : " + sUseAlvilinPlayer);
    }

    /**
     * Matches when Build.MODEL contains any non-empty entry; for example, entry "ABC" matches
     * model "ABC-2". A null array returns false.
     */
    private static boolean findDevice(JSONArray array) {
        Log.v(TAG, "device arr : " + array);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String name = array.optString(i);
                if (!TextUtils.isEmpty(name)) {
                    if (Build.MODEL.contains(name)) {
                        Log.v(TAG, "this is use alvilin player device");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * For example, with the map {"3":"fhd"} and definition 3 not among the item's yunbo_sources,
     * the result is "fhd". If 3 is listed there, the result is "shd". With no map entry for 7, the
     * result is "auto".
     */
    public static String definition2String(JSONObject item, int definition) {
        String defString = getDefinitionStringFromMapJson(definition);
        if (TextUtils.isEmpty(defString) || isCloudDefinition(item, definition)) {
            defString = alvilinDefinition2QQDefinition(definition);
        } else {
            Log.i(TAG, "return def d >>>>>>>>>> " + defString);
        }
        return defString;
    }

    public static boolean seekNeedRestart(int decoderType) {
        // Only decoder type 1 is ever checked against the list. Models are split on commas without
        // trimming, so each entry must appear exactly as written inside Build.MODEL.
        if (!TextUtils.isEmpty(sSeekDisableDevices) && decoderType == 1) {
            if (TextUtils.isEmpty(Build.MODEL)) return false;

            String []models = sSeekDisableDevices.split(",");
            for (String model : models) {
                if (Build.MODEL.contains(model)) return true;
            }
        }

        return false;
    }

    /**
     * Looks for an entry in origin_content.yunbo_sources whose definition equals the given one.
     * Entries without a definition read as -1. A null item throws inside the try and yields false.
     */
    private static boolean isCloudDefinition(JSONObject item, int definition) {
        try {
            JSONObject originContent = item.optJSONObject("origin_content");
            if (originContent != null) {
                JSONArray array = originContent.optJSONArray("yunbo_sources");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            int def = obj.optInt("definition", -1);
                            if (def == definition) return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Numeric definition codes used as switch labels below and as keys in the configured
     * definition map.
     */
    private static final int DEFINITION_QQLIVE_SD = 1;          // 标清
    private static final int DEFINITION_QQLIVE_HD = 2;          // 高清
    private static final int DEFINITION_QQLIVE_SUPER = 3;       // 超清
    private static final int DEFINITION_QQLIVE_BLUERAY = 4;     // 蓝光
    private static final String FORMAT_SD = "sd";
    private static final String FORMAT_HD = "hd";
    private static final String FORMAT_SHD = "shd";
    private static final String FORMAT_FHD = "fhd";

    /**
     * Codes 1 to 4 map to sd, hd, shd and fhd in order; any other value, including 0 and
     * negatives, gives "auto".
     */
    private static String alvilinDefinition2QQDefinition(int definition) {
        String defString;
        switch (definition) {
            case DEFINITION_QQLIVE_SD: {
                defString = FORMAT_SD;
            } break;

            case DEFINITION_QQLIVE_HD: {
                defString = FORMAT_HD;
            } break;

            case DEFINITION_QQLIVE_SUPER: {
                defString = FORMAT_SHD;
            } break;

            case DEFINITION_QQLIVE_BLUERAY: {
                defString = FORMAT_FHD;
            } break;
            default: {
                defString = "auto";
            }
        }

        return defString;
    }

    /**
     * Guards the configured map so it can only yield one of the five strings that
     * alvilinDefinition2QQDefinition can also produce.
     */
    private static boolean isValidDefinitionString(String defString) {
        return FORMAT_SD.equals(defString) || FORMAT_HD.equals(defString) || FORMAT_SHD.equals(defString)
                || FORMAT_FHD.equals(defString) || "auto".equals(defString);
    }

    private static String getDefinitionStringFromMapJson(int definition) {
        if (sDefinitionMapObj != null) {
            // optString returns "" for a missing key, which fails the validity test, so the method
            // falls through to null.
            String defString = sDefinitionMapObj.optString(String.valueOf(definition));
            if (isValidDefinitionString(defString)) return defString;
        }

        return null;
    }

    /**
     * Never returns null: an absent key gives "", and stored values are never empty.
     */
    public static String getStringConfig(String key) {
        if (CONFIGS.containsKey(key)) {
            return CONFIGS.get(key);
        }
        return "";
    }

    public static boolean isWeboxDevice() {
        // An absent webox_device_name gives "", so the check returns false without splitting.
        return findDeviceModel(getStringConfig("webox_device_name")).booleanValue();
    }

    private static Boolean findDeviceModel(String devices) {
        if (devices != null) {
            if (devices.length() > 0) {
                String[] models = devices.split(",");
                for (String model : models) {
                    if (Build.MODEL.contains(model)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With an empty or null existStr, it joins every line. Otherwise it returns only the first
     * line that contains existStr, or "" if no line does.
     */
    private static String getStringFromFile(File file, String existStr) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            if (TextUtils.isEmpty(existStr)) {
                builder.append(line);
            } else if (line.contains(existStr)) {
                builder.append(line);
                break;
            }
        }
        br.close();
        return builder.toString();
    }

    /**
     * Joins all lines without line breaks, so JSON spread over several lines still parses. It
     * closes both the stream and the reader, and returns "" on failure.
     */
    private static String getStringFromInputStream(InputStream is) {
        BufferedReader reader = null;
        try {
            // available() serves only as an initial capacity hint; the builder grows beyond it as
            // needed.
            StringBuilder sb = new StringBuilder(is.available());
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeIO(is);
            closeIO(reader);
        }

        return "";
    }

    /**
     * Closes quietly: a null argument is ignored and a failure to close is only logged.
     */
    private static void closeIO(Closeable is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
