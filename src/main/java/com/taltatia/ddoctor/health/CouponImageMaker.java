/*
 * Renders a shareable coupon PNG. setCouponInfo stores the title lines and the QR payload, then
 * draws three things onto a 600-pixel-wide canvas: the background bitmap, a QR code generated from
 * the payload, and the titles. It writes the result to share.png in the temp cache dir.
 * getCouponImagePath returns that file's path, so it is null until setCouponInfo has run.
 */
package com.taltatia.ddoctor.health;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.taltatia.ddoctor.utils.DirectoryUtils;
import com.taltatia.ddoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CouponImageMaker {
    private static final int MAX_IMAGE_WIDTH = 600;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] mTitles;
    private String mQrCode;

    private String mFilePath;

    public CouponImageMaker() {
    }

    public void setCouponInfo(String[] titles, Bitmap bitmap, String qrcode) {
        mTitles = titles;
        mQrCode = qrcode;

        mPaint.setColor(0xFF4D0606);
        mPaint.setTextAlign(Paint.Align.LEFT);

        bitmapMake(bitmap);
    }

    public String getCouponImagePath() {
        return mFilePath;
    }

    private void bitmapMake(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        int boxW = MAX_IMAGE_WIDTH;
        // The height keeps the source aspect ratio at a width of 600, so a 300x400 source gives
        // 600*400/300 = 800. The source itself is drawn at its own size at the top-left corner,
        // not scaled.
        int boxH = (int) (boxW * h * 1.0f / w);

        Bitmap out = Bitmap.createBitmap(boxW, boxH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        canvas.drawBitmap(bmp, 0, 0, null);

        Bitmap qrBmp = Utils.getQrCode(mQrCode);
        RectF qrRect = new RectF();
        qrRect.left = (416 / 2.0f);
        // The 184-pixel QR square sits at x 208, and its top is computed from the source height h
        // rather than boxH: with h = 811 the top is 811 - 53 - 184 = 574.
        qrRect.top = (h - h * 53f / 811 - 184);
        qrRect.right = qrRect.left + 184;
        qrRect.bottom = qrRect.top + 184;
        if (qrBmp != null) {
            canvas.drawBitmap(qrBmp, null, qrRect, null);
        }

        // draw text
        if (mTitles != null && mTitles.length > 0) {
            // Text size scales with the canvas, so a boxH of 811 gives 26px. Lines start at
            // mid-height and each step down by the text height plus 12.
            mPaint.setTextSize(26.0f / 811 * boxH);
            int textHeight = (int) Math.abs(mPaint.descent()) + (int) Math.abs(mPaint.ascent());

            float startX = 26;
            float startY = boxH / 2.0f;
            for (int i = 0; i < mTitles.length; i++) {
                canvas.drawText(mTitles[i], startX, startY, mPaint);
                startY += (textHeight + 12);
            }
        }

        // The same file name is used on every call, so each new image overwrites the previous one.
        mFilePath = DirectoryUtils.getTempCacheDir() + "share.png";
        File outputFile = new File(mFilePath);
        storeImage(out, outputFile);
    }

    private void storeImage(Bitmap image, File pictureFile) {
        if (pictureFile != null) {
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                // PNG is lossless, so the quality argument 90 has no effect. Errors from opening
                // or writing the file are caught and not rethrown.
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
    }
}
