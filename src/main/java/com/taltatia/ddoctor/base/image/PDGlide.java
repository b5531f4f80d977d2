/*
 * Holds static image helpers for an Android app: it shrinks a photo file and saves it as JPEG,
 * loads network URLs or local files into ImageViews through Glide, and blends two ARGB colors.
 * scaleImage reads only the image bounds, picks a sample size from MAX_WIDTH and MAX_HEIGHT,
 * decodes the file, rotates it by the angle from getImageDegree and hands it to writeToPath. The
 * two loader families work the same way: an empty source loads the placeholder drawable itself,
 * shaped by the view's type, while a non-empty source loads with centerCrop. loadNetImage also
 * keeps the last requested URL in the view's R.id.image tag and skips a repeat request for that
 * URL.
 */
package com.taltatia.ddoctor.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.PathManager;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.taltatia.ddoctor.base.widget.BaseToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDGlide {

    /**
     * Target bounds, used only to choose the sample size, so output can exceed them: for
     * 3000x4000, 3000/540 and 4000/720 both give 5, the decoder rounds that down to a power of two
     * (4), and the result is 750x1000.
     */
    private static final int MAX_WIDTH = 540;
    private static final int MAX_HEIGHT = 720;

    /**
     * Passes replace=false, so the source file is left alone and a copy goes to the cache
     * directory.
     */
    public static String scaleImage(String filePath) {
        return scaleImage(filePath, false);
    }

    /**
     * Returns the written path, or "" if an exception is thrown, or null if writeToPath fails;
     * with replace=true the scaled JPEG overwrites the source file.
     */
    public static String scaleImage(String filePath, boolean replace) {
        String path = "";
        try {
            File file = new File(filePath);
            String fileName;
            if (replace) {
                fileName = filePath;
            } else {
                // The copy keeps only the source's file name, so two sources with the same name in
                // different folders write to the same cache file.
                fileName = PathManager.getCacheInnerDir() + "/" + file.getName();
            }
                /* There isn't enough memory to open up more than a few camera photos,
                 * so pre scale the target bitmap into which the file is decoded */

                /* Read only the bounds of the image file */
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

                /* Pick the sample size so that both bounds fit */
            int scaleFactor = Math.max(photoW / MAX_WIDTH, photoH / MAX_HEIGHT);

                /* Set bitmap options to scale the image decode target */
            bmOptions.inJustDecodeBounds = false;
            // Images already within the bounds give 0 or 1, and both mean a full-size decode;
            // 1080x1920 gives max(2, 2) = 2 and decodes to 540x960.
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

                /* Decode the JPEG file into a Bitmap */
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
            // The decoded bitmap ignores the EXIF orientation tag and the JPEG written by
            // Bitmap.compress carries none, so the pixels are rotated here to keep the saved image
            // upright.
            int degree = getImageDegree(filePath);
            if (degree != 0) {
                Matrix m = new Matrix();
                m.postRotate(degree);
                // A 90 or 270 degree turn swaps width and height, so a 540x960 decode is saved as
                // 960x540.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                path = writeToPath(newBitmap, fileName);
                //如果有旋转，释放掉
                if (newBitmap != null && !newBitmap.isRecycled()) {
                    // Only the rotated copy is freed here; the decoded bitmap is recycled below on
                    // both paths.
                    newBitmap.recycle();
                }
            } else {
                path = writeToPath(bitmap, fileName);
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            // Any exception shows an out-of-memory toast, asks for garbage collection and returns
            // "", so callers must treat an empty string as a failure.
            BaseToast.makeToast().setToastText("手机内存不足，请重试").showToast();
            System.gc();
            path = "";
        }
        return path;
    }

    /**
     * A placeholder of 0 means the default grey drawable from getDefaultRes.
     */
    public static void loadNetImage(ImageView imageView, String url) {
        loadNetImage(null, imageView, url, 0);
    }

    public static void loadNetImage(ImageView imageView, String url, int placeHolderRes) {
        loadNetImage(null, imageView, url, placeHolderRes);
    }

    public static void loadNetImage(ImageView imageView, String url, int placeHolderRes, Transformation<Bitmap>... transformation) {
        loadNetImage(null, imageView, url, placeHolderRes, transformation);
    }

    /**
     * When a fragment is given, Glide.with(baseFragment) ties the request to that fragment's
     * lifecycle; otherwise the view's context is used.
     */
    public static void loadNetImage(BaseFragment baseFragment, ImageView imageView, String url, int placeHolderRes, Transformation<Bitmap>... transformation) {
        if (TextUtils.isEmpty(url)) {
            // Clearing the tag here means the next non-empty URL always loads, even if it matches
            // the URL set before.
            imageView.setTag(R.id.image, null);
            DrawableTypeRequest<Integer> requestCreator;
            if (baseFragment != null) {
                // With no URL, the placeholder resource id becomes the image to load, and it also
                // serves as the error and placeholder drawable.
                requestCreator = Glide.with(baseFragment).load(placeHolderRes == 0 ? getDefaultRes(imageView) : placeHolderRes);
            } else {
                requestCreator = Glide.with(imageView.getContext()).load(placeHolderRes == 0 ? getDefaultRes(imageView) : placeHolderRes);
            }

            if (placeHolderRes == 0) {
                requestCreator.error(getDefaultRes(imageView))
                        .placeholder(getDefaultRes(imageView));
            } else {
                requestCreator.error(placeHolderRes)
                        .placeholder(placeHolderRes);
            }

            if (transformation != null && transformation.length > 0) {
                requestCreator.bitmapTransform(transformation);
            }
            // Circle and radius views get their shape transform in place of the centerCrop used
            // for other views.
            if (imageView instanceof CircleImageView) {
                requestCreator
                        .transform(new BitmapTransformation[]{new GlideCircleTransform(imageView.getContext())})
                        .into(imageView);
            } else if (imageView instanceof RadiusImageView) {
                requestCreator
                        .transform(new BitmapTransformation[]{new GlideRadiusTransform(imageView.getContext())})
                        .into(imageView);
            } else {
                requestCreator
                        .dontAnimate()
                        .centerCrop()
                        .into(imageView);
            }
        } else if (!url.equals(imageView.getTag(R.id.image))) {
            // The URL is stored before loading starts, so a later call with the same URL does
            // nothing, even if this load fails.
            imageView.setTag(R.id.image, url);
            DrawableTypeRequest<String> requestCreator;
            if (baseFragment != null) {
                requestCreator = Glide.with(baseFragment).load(url);
            } else {
                requestCreator = Glide.with(imageView.getContext()).load(url);
            }

            if (placeHolderRes == 0) {
                requestCreator.error(getDefaultRes(imageView))
                        .placeholder(getDefaultRes(imageView));
            } else {
                requestCreator.error(placeHolderRes)
                        .placeholder(placeHolderRes);
            }

            if (transformation != null && transformation.length > 0) {
                requestCreator.bitmapTransform(transformation);
            }
            // The URL path always uses centerCrop and gets no circle or radius transform, whatever
            // the view's type.
            requestCreator
                    .dontAnimate()
                    .centerCrop()
                    .into(imageView);
        }
    }

    /**
     * Ignores its argument and always returns the same grey drawable.
     */
    private static int getDefaultRes(ImageView imageView) {
        return R.drawable.master_bg_grey;
    }

    public static void loadFileImage(ImageView imageView, String path) {
        loadFileImage(null, imageView, path, 0);
    }

    public static void loadFileImage(ImageView imageView, String path, int placeHolderRes) {
        loadFileImage(null, imageView, path, placeHolderRes);
    }

    /**
     * Unlike loadNetImage this sets no tag, so each call starts a new load even for an unchanged
     * path.
     */
    public static void loadFileImage(BaseFragment baseFragment, ImageView imageView, String path, int placeHolderRes) {
        if (TextUtils.isEmpty(path)) {
            DrawableTypeRequest<Integer> requestCreator;
            if (baseFragment != null) {
                requestCreator = Glide.with(baseFragment).load(placeHolderRes == 0 ? getDefaultRes(imageView) : placeHolderRes);
            } else {
                requestCreator = Glide.with(imageView.getContext()).load(placeHolderRes == 0 ? getDefaultRes(imageView) : placeHolderRes);
            }

            if (placeHolderRes == 0) {
                requestCreator.error(getDefaultRes(imageView))
                        .placeholder(getDefaultRes(imageView));
            } else {
                requestCreator.error(placeHolderRes)
                        .placeholder(placeHolderRes);
            }

            if (imageView instanceof CircleImageView) {
                requestCreator
                        .transform(new BitmapTransformation[]{new GlideCircleTransform(imageView.getContext())})
                        .into(imageView);
            } else if (imageView instanceof RadiusImageView) {
                requestCreator
                        .transform(new BitmapTransformation[]{new GlideRadiusTransform(imageView.getContext())})
                        .into(imageView);
            } else {
                requestCreator
                        .dontAnimate()
                        .centerCrop()
                        .into(imageView);
            }
        } else {
            DrawableTypeRequest<File> requestCreator;
            if (baseFragment != null) {
                // The path is wrapped in a File so Glide loads it as a local file.
                requestCreator = Glide.with(baseFragment).load(new File(path));
            } else {
                requestCreator = Glide.with(imageView.getContext()).load(new File(path));
            }

            if (placeHolderRes == 0) {
                requestCreator.error(getDefaultRes(imageView))
                        .placeholder(getDefaultRes(imageView));
            } else {
                requestCreator.error(placeHolderRes)
                        .placeholder(placeHolderRes);
            }

            requestCreator.dontAnimate()
                    .centerCrop()
                    .into(imageView);
        }
    }

    /**
     * Returns clockwise degrees (0, 90, 180 or 270). If ExifInterface cannot read the file, its
     * IOException is swallowed and 0 is returned; a missing tag, a normal orientation and flipped
     * or transposed values also give 0.
     */
    public static int getImageDegree(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
        }
        int degree = 0;
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }
        return degree;
    }

    /**
     * Writes a JPEG at quality 80, overwriting any file at name. Returns name on success and null
     * if opening, compressing or closing throws.
     */
    private static String writeToPath(Bitmap bitmap, String name) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Throwable e) {
            name = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                    name = null;
                }
            }
        }
        return name;
    }

    /**
     * Interpolates each channel linearly, so 0 gives fromColor and 1 gives toColor. The int cast
     * truncates toward zero: red from 200 to 101 at 0.5 gives 200 + (int)(-49.5) = 151, and alpha
     * from 0 to 255 gives 0 + (int)127.5 = 127.
     */
    public static int getTransColor(int fromColor, int toColor, float interpolatedTime) {
        int fromAlpha = Color.alpha(fromColor);
        int toAlpha = Color.alpha(toColor);
        int alpha = fromAlpha + (int) ((toAlpha - fromAlpha) * interpolatedTime);

        int fromR = Color.red(fromColor);
        int toR = Color.red(toColor);
        int r = fromR + (int) ((toR - fromR) * interpolatedTime);

        int fromG = Color.green(fromColor);
        int toG = Color.green(toColor);
        int g = fromG + (int) ((toG - fromG) * interpolatedTime);

        int fromB = Color.blue(fromColor);
        int toB = Color.blue(toColor);
        int b = fromB + (int) ((toB - fromB) * interpolatedTime);

        return Color.argb(alpha, r, g, b);
    }
}
