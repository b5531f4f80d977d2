/*
 * Returns app directory paths, creating each folder on first request. All paths are fixed once at
 * class load from the DogDoctor singleton's files dir and the external storage root, so that
 * singleton must already exist before this class is first touched.
 */
package com.taltatia.ddoctor.utils;

import android.os.Environment;

import com.taltatia.ddoctor.DogDoctor;

import java.io.File;

public class PDSettings {
    // app internal files directory
    private static final String SD_DEFAULT_FOLDER_NAME = DogDoctor.getInstance().getFilesDir().getAbsolutePath();
    private static final String DATA_CACHE = SD_DEFAULT_FOLDER_NAME + "/cache";
    private static final String DATA_CONFIG = SD_DEFAULT_FOLDER_NAME + "/config";
    private static final String CAMERA_TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cache";

    /**
     * get cache path of data
     */
    public static final String getCacheInnerDir() {
        // mkdir creates only the last level, and the path is returned whether or not it succeeded.
        File file = new File(DATA_CACHE);
        if (!file.exists()) {
            file.mkdir();
        }
        return DATA_CACHE;
    }

    /**
     * get config path of data
     */
    public static final String getConfigInnerDir() {
        File file = new File(DATA_CONFIG);
        if (!file.exists()) {
            file.mkdir();
        }
        return DATA_CONFIG;
    }

    /**
     * get temp path of sd card
     */
    public static final String getCameraTempSDDir() {
        // A dot-prefixed folder at the external storage root, hidden by convention from file
        // listings.
        File file = new File(CAMERA_TEMP_PATH);
        if (!file.exists()) {
            file.mkdir();
        }
        return CAMERA_TEMP_PATH;
    }
}
