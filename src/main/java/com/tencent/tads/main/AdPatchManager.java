/*
 * Singleton that keeps the current patch's md5 and id in shared preferences. It also gives the
 * path for a downloaded patch file, inside an ad_patch folder in the app's files directory. The
 * context passed to the first getInstance call is the one kept, and later arguments are ignored.
 */
package com.tencent.tads.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 广告SDK补丁的记录: 当前补丁的md5和id, 以及下载的补丁文件位置
 */
public class AdPatchManager {
    private static final String SP_NAME = "tads.main.AdPatchManager";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_PATCH_ID = "patchId";
    private static AdPatchManager instance;

    private final Context context;
    private final SharedPreferences sp;

    private AdPatchManager(Context context) {
        // Keeps the application context when one exists, so the singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.sp = this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AdPatchManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdPatchManager(context);
        }
        return instance;
    }

    /**
     * 本构建不加载补丁
     */
    public static boolean isInjected() {
        return false;
    }

    public String getNewPatchFilePath() {
        File dir = new File(context.getFilesDir(), "ad_patch");
        dir.mkdirs();
        // Creates the folder first and returns the same fixed file path every time.
        return new File(dir, "patch.jar").getAbsolutePath();
    }

    public String getMd5() {
        return sp.getString(KEY_MD5, null);
    }

    public void setMd5(String md5) {
        // commit returns only after the value is stored. Passing null removes the key.
        sp.edit().putString(KEY_MD5, md5).commit();
    }

    public String getPatchId() {
        return sp.getString(KEY_PATCH_ID, null);
    }

    public void setPatchId(String patchId) {
        sp.edit().putString(KEY_PATCH_ID, patchId).commit();
    }
}
