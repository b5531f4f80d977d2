/*
 * Resolves the app's directories and creates them on demand; each getter returns an absolute path
 * string.
 */
package com.taltatia.ddoctor.base;

import android.content.Context;

import com.taltatia.ddoctor.DogDoctor;

import java.io.File;

/**
 * 应用使用的目录
 */
public class PathManager {

    /**
     * mkdirs also creates any missing parent directories, and the absolute path is returned in
     * every case.
     */
    private static String ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 应用内部的缓存目录（请求缓存、压缩后的图片）
     */
    public static String getCacheInnerDir() {
        return ensureDir(new File(DogDoctor.instance().getFilesDir(), "cache"));
    }

    /**
     * 外部存储上的临时目录（拍照输出），不可用时用内部缓存目录
     */
    public static String getTempSDDir() {
        Context context = DogDoctor.instance();
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so temp then
        // lives under the internal cache directory.
        if (base == null) {
            base = context.getCacheDir();
        }
        return ensureDir(new File(base, "temp"));
    }
}
