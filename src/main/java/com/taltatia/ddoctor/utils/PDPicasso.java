/*
 * Wraps a single Picasso instance that init builds once, pointing its OkHttp downloader at the
 * app's inner cache directory with a 50 * 1024 * 1024 byte cap. During construction, a background
 * thread passes that directory to ImageUtils.deleteSyncPath when its measured size exceeds the
 * same figure. init must run before instance(), load or the tag methods. Each of those methods
 * calls DogDoctor's exit when init has not run.
 */
package com.taltatia.ddoctor.utils;

import android.content.Context;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.utils.SDCardUtils;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class PDPicasso {
    public final static boolean PAUSE_ONDRAG = false;
    public final static String TAG = "PDPicasso";
    private static PDPicasso instance;
    private Picasso picasso;

    private PDPicasso(Context context) {
        File picassocache = new File(PDSettings.getCacheInnerDir());
        OkHttpDownloader picassoDownloader = null;
        // This runs off the calling thread, so the size check can overlap the cache setup below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                double fsize = SDCardUtils.getFileOrFilesSize(picassocache.getPath(), 1);
                if (fsize > 50 * 1024 * 1024) {
                    ImageUtils.deleteSyncPath(PDSettings.getCacheInnerDir());
                }
            }
        }).start();
        // A missing directory is created first. If mkdir fails, Picasso's default singleton is
        // used without this cache.
        if (!picassocache.exists() && !picassocache.isDirectory()) {
            if (picassocache.mkdir()) {
                picassoDownloader = new OkHttpDownloader(picassocache, 50 * 1024 * 1024);
                picasso = new Picasso.Builder(context).downloader(picassoDownloader).build();
            } else {
                picasso = Picasso.with(context);
            }
        } else {
            picassoDownloader = new OkHttpDownloader(picassocache, 50 * 1024 * 1024);
            picasso = new Picasso.Builder(context).downloader(picassoDownloader).build();
        }
    }

    public static void init(Context context) {
        // Later calls are ignored, so the Context from the first call is the one kept.
        if (instance == null) {
            instance = new PDPicasso(context);
        }
    }

    public static boolean isInit() {
        return instance != null;
    }

    public static PDPicasso instance() {
        return instance;
    }

    public void resumeTag(String tag) {
        if (isInit() == false) {
            DogDoctor.getInstance().exit();
        }
    }

    public void pauseTag(String tag) {
        if (isInit() == false) {
            DogDoctor.getInstance().exit();
        }
    }

    /**
     * Both load overloads delegate to the Picasso built in the constructor and return its request
     * builder for the caller to configure.
     */
    public RequestCreator load(String url) {
        if (isInit() == false) {
            DogDoctor.getInstance().exit();
        }
        return instance.picasso.load(url);
    }

    public RequestCreator load(File file) {
        if (isInit() == false) {
            DogDoctor.getInstance().exit();
        }
        return instance.picasso.load(file);
    }
}
