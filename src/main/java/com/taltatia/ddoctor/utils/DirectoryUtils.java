/*
 * Returns cache directory paths ending in the file separator, creating each directory on first
 * use. The data directory lives under internal files storage. The temp directory prefers external
 * cache and falls back to internal cache.
 */
package com.taltatia.ddoctor.utils;

import android.content.Context;

import com.taltatia.ddoctor.DogDoctor;

import java.io.File;

/**
 * 缓存目录，返回的路径以 / 结尾
 */
public class DirectoryUtils {

    /**
     * mkdirs creates any missing parent directories as well. The trailing separator lets callers
     * append a file name directly.
     */
    private static String ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 应用内部的数据缓存目录
     */
    public static String getDataCacheDir(Context context) {
        // Under getFilesDir, which Utils.deleteCache does not touch, so this data outlives a cache
        // clear.
        return ensureDir(new File(context.getFilesDir(), "data_cache"));
    }

    /**
     * 临时文件目录（拍照、分享图片），放在外部存储以便其他应用读写
     */
    public static String getTempCacheDir() {
        // Uses the application instance, so no Context argument is needed.
        Context context = DogDoctor.getInstance();
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable.
        if (base == null) {
            base = context.getCacheDir();
        }
        return ensureDir(new File(base, "temp"));
    }
}
