/*
 * Decides how a native library module is loaded or located, based on two static flags, autoUpdate
 * and autoLoad. init reads these flags from SharedPreferences, and setUpdateConfig overwrites and
 * persists them from a JSON configuration. loadModule and getModulePath branch on autoLoad. When a
 * callback is set, they delegate to its with-update or without-update method; otherwise they fall
 * back to System.loadLibrary or the app's lib directory. init should run first so that the flags
 * reflect stored settings and getModulePath has a context.
 */
package com.tencent.updatelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLibHelper {

    // 是否自动升级
    private static boolean autoUpdate = true;

    // 是否自动加载
    private static boolean autoLoad = true;

    // 上下文
    private static Context context = null;

    /**
     * init uses this as a second fallback when neither its argument nor the stored context is set.
     */
    private static Context appContext = null;

    // init标记
    private static boolean initialized = false;

    // 回调
    private static UpdateLibCallback callback = null;

    /**
     * Calls init(null), so initialization succeeds here only if a context is already stored.
     * Otherwise init logs the problem and leaves the initialized flag false, so a later init(c)
     * can still complete it.
     */
    private UpdateLibHelper() {

        init(null);
    }

    private static UpdateLibHelper instance;

    /**
     * The instance is created lazily under the class lock. All state is static, so the instance
     * itself carries none.
     */
    public static synchronized UpdateLibHelper getInstance() {

        if (instance == null)
            instance = new UpdateLibHelper();

        return instance;
    }

    // 设置回调 (null: load and locate from the app's lib directory)
    public static void setUpdateLibCallback(UpdateLibCallback cb) {
        // The callback is read afresh on every loadModule and getModulePath call, so replacing it
        // affects the next call only.
        callback = cb;
    }

    // 模块升级配置设置
    public static void setUpdateConfig(String info, Context context) {

        try {

            MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "json:" + info);

            // info must be a JSON object. Its "moduleupdate_config" entry is parsed again, so it
            // can be a JSON string or a nested object (optString returns an object's JSON text).
            // Example: {"moduleupdate_config":"{\"autoUpdateLib\":1,\"autoLoadUpdateLib\":0}"}
            // sets autoUpdate true and autoLoad false. A parse failure is caught before either
            // flag is assigned.
            JSONObject jsonInfo = new JSONObject(info);

            if (jsonInfo.has("moduleupdate_config")) {

                String config = jsonInfo.optString("moduleupdate_config");

                JSONObject json = new JSONObject(config);

                MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "json:" + config);

                // optInt returns 0 for a missing or non-numeric key, so only an exact 1 turns a
                // flag on, and an absent key turns it off.
                if (1 == json.optInt("autoUpdateLib")) {
                    autoUpdate = true;
                } else {
                    autoUpdate = false;
                }

                if (1 == json.optInt("autoLoadUpdateLib")) {
                    autoLoad = true;
                } else {
                    autoLoad = false;
                }

                // The parameter shadows the static context. Without it, the new flags change in
                // memory only. With it, both flags are committed synchronously, and init reads
                // those stored values in a later process.
                if (context != null) {

                    getPrefs(context,
                            "TencentVideo_Android_UpdateLibConfig",
                            Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(
                                    "TencentVideo_Android_UpdateLibConfig_checkUpdate",
                                    autoUpdate).commit();
                    getPrefs(context,
                            "TencentVideo_Android_UpdateLibConfig",
                            Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(
                                    "TencentVideo_Android_UpdateLibConfig_soLoad",
                                    autoLoad).commit();
                }
            }
        } catch (JSONException e) {
            MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "设置下发配置错误：" + e.toString());
            e.printStackTrace();

        } catch (Throwable e){
            // Any other failure is also logged and swallowed, so callers never see an exception.
            MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "设置下发配置错误：" + e.toString());
            e.printStackTrace();
        }
    }

    // 存储信息
    private static final int prefsMode = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
            ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;

    /**
     * On API levels above GINGERBREAD_MR1, prefsMode is MODE_MULTI_PROCESS, which makes
     * getSharedPreferences reload the file when another process has changed it.
     */
    private static SharedPreferences getPrefs(Context context, String prefName, int mode) {

        // The mode passed by callers is ORed with prefsMode, so passing MODE_PRIVATE (0) yields
        // exactly prefsMode.
        return context.getSharedPreferences(prefName, mode | prefsMode);
    }

    /**
     * The context is chosen in this order: the stored one, then c, then appContext. Once stored,
     * it is never replaced. Both flags default to true when their keys have never been written.
     */
    public static synchronized void init(Context c) {

        if (!initialized) {

            if (context == null)
                context = c;

            if (context == null)
                context = appContext;

            if (context == null) {
                MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "[initUpdateLib] context is null");
            } else {

                if (context != null) {
                    autoUpdate = getPrefs(
                            context,
                            "TencentVideo_Android_UpdateLibConfig",
                            Context.MODE_PRIVATE)
                            .getBoolean(
                                    "TencentVideo_Android_UpdateLibConfig_checkUpdate",
                                    true);

                    autoLoad = getPrefs(
                            context,
                            "TencentVideo_Android_UpdateLibConfig",
                            Context.MODE_PRIVATE)
                            .getBoolean(
                                    "TencentVideo_Android_UpdateLibConfig_soLoad",
                                    true);

                }

                // This is set only once a context is found, so calls made without a context can be
                // retried.
                initialized = true;
            }
        }
    }
    

    private static boolean loadNativeLib(String libName) {

        boolean loaded = false;

        // The name is stripped from the first "lib" to the last ".so". Example: "libfoo.so" gives
        // "foo", which System.loadLibrary maps back to libfoo.so in the app's native directories.
        // "lib.so" gives an empty name and returns false without trying to load.
        int libStart = libName.indexOf("lib");
        int libEnd = libName.lastIndexOf(".so");

        if (libStart == -1 || libEnd == -1) {

            MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "所需load文件名异常："
                    + ", fileName =" + libName);

        } else {
            // 去掉文件名的 "lib" 前缀和 ".so" 后缀
            String soName = libName.substring(libStart + 3, libEnd);

            if (!soName.isEmpty()) {

                try {
                    System.loadLibrary(soName);

                    MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "[LoadLibrary] "
                            + "lib目录下的原始文件加载成功"
                            + ". fileName =" + libName);

                    loaded = true;

                } catch (Throwable e) {

                    MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "[LoadLibrary] "
                            + "加载lib目录下的原始文件失败"
                            + ". fileName =" + libName + e.toString());
                }
            }
        }

        return loaded;
    }

    // 加载模块的接口
    public static boolean loadModule(String moduleName, String libName) {

        boolean loaded = false;

        // An empty or null name returns false without logging.
        if (!TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(libName)) {

            MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate", "[LoadLibrary]"
                    + " module = " + moduleName + " fileName = " + libName);

            // Only the callback distinguishes the two modes; without a callback, both branches
            // perform the same local load.
            if (!autoLoad) {
                // 不load升级的模块
                MediaLog.print("UpdateLibHelper.java", 0, 40, "ModuleUpdate",
                        "[LoadLibrary]不load升级的模块" + " moduleName =" + moduleName
                                + ", fileName =" + libName + ", soload:" + autoLoad);
                if (callback != null) {
                    loaded = callback.loadWithoutUpdate(moduleName, libName);
                } else {
                    loaded = loadNativeLib(libName);
                }
            } else {
                if (callback != null) {
                    loaded = callback.loadWithUpdate(moduleName, libName);
                } else {
                    loaded = loadNativeLib(libName);
                }
            }
        }

        return loaded;
    }

    // 返回模块存放的路径
    public static String getModulePath(String moduleName, String libName) {

        String path = "";

        // A null context, meaning init never succeeded, yields "" just like empty names do.
        if (context != null && !TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(libName)) {

            if (!autoLoad) {
                // 不使用升级的模块
                if (callback != null) {
                    path = callback.getPathWithoutUpdate(moduleName, libName);
                } else {
                    path = getLocalLibPath(libName);
                }
            } else {
                if (callback != null) {
                    path = callback.getPathWithUpdate(moduleName, libName);
                } else {
                    path = getLocalLibPath(libName);
                }
            }
        }

        return path;
    }

    private static String getLocalLibPath(String libName) {

        String path = "";

        File file = context.getFilesDir();

        if (file == null) {
            return path;
        }

        // The parent of the files directory is taken as the app data directory. Example:
        // "/data/data/pkg/files" gives "/data/data/pkg/lib/libfoo.so". The result is "" unless
        // that file exists.
        String appDataPath = file.getPath()
                .substring(0, file.getPath().lastIndexOf("/"));
        String defaultPath = appDataPath + "/lib";
        defaultPath = defaultPath + "/" + libName;

        // 校验路径
        File fileModule = new File(defaultPath);

        if (fileModule.exists()) {
            path = defaultPath;
        }

        return path;
    }

}
