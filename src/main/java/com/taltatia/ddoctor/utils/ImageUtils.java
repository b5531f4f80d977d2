/*
 * Image helpers: scaleImage hands off to PDGlide, loadFileImage shows a local file through Glide
 * at a size given in dp, and deleteSyncPath empties a directory tree on the calling thread.
 */
package com.taltatia.ddoctor.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taltatia.ddoctor.base.image.PDGlide;

import java.io.File;

/**
 * 图片处理：压缩待上传的图片、加载本地图片、清理图片缓存
 */
public class ImageUtils {

    /**
     * 压缩图片到缓存目录，返回新文件路径；失败时为空串
     */
    public static String scaleImage(String filePath) {
        return PDGlide.scaleImage(filePath);
    }

    /**
     * 按给定大小（dp）加载本地图片
     */
    public static void loadFileImage(ImageView imageView, String path, int width, int height, int placeHolderRes) {
        if (TextUtils.isEmpty(path)) {
            // An empty or null path shows the placeholder at once and skips Glide.
            imageView.setImageResource(placeHolderRes);
            return;
        }
        // The size is converted from dp to pixels. The same placeholder is shown while loading and
        // on error. dontAnimate skips the fade-in.
        Glide.with(imageView.getContext())
                .load(new File(path))
                .override(Utils.dp2px(width), Utils.dp2px(height))
                .placeholder(placeHolderRes)
                .error(placeHolderRes)
                .centerCrop()
                .dontAnimate()
                .into(imageView);
    }

    /**
     * 同步删除目录下的所有文件
     */
    public static void deleteSyncPath(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is missing or is not a directory, so nothing is
        // deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The subdirectory is emptied first so its own delete can succeed. The top
                // directory itself is kept.
                deleteSyncPath(file.getAbsolutePath());
            }
            file.delete();
        }
    }
}
