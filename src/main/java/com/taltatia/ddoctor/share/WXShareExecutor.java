package com.taltatia.ddoctor.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.wxapi.WeixinHelper;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;

public class WXShareExecutor extends ShareExecutor {

    /**
     * Used for the toast, string lookup and the fallback drawable in doShare; the activity passed
     * to share is not used.
     */
    final private Activity mActivity;

    public WXShareExecutor(Activity context) {
        mActivity = context;
    }


    /**
     * A null bmp means no image was given or the load failed, so the bundled share drawable
     * becomes the thumbnail.
     */
    private void doShare(final int cmd, Bitmap bmp, final ShareItem shareItem) {
        if (!WeixinHelper.isWXAppInstalled()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.wechat_not_install), Toast.LENGTH_SHORT).show();
        } else {
            final WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareItem.getShareWebUrl();

            WXMediaMessage msg = new WXMediaMessage(webpage);
            // When cmd is 3, a non-empty shareSingleDesc replaces the title and the description is
            // left empty; any other cmd uses shareTitle and shareDesc.
            if (cmd == 3 && !TextUtils.isEmpty(shareItem.shareSingleDesc)) {
                msg.title = shareItem.shareSingleDesc;
            } else {
                msg.title = shareItem.shareTitle;
            }
            msg.description = (cmd == 3) ? "" : shareItem.shareDesc;

            final int WX_THUMB_SIZE = 120;
            if (bmp != null) {
                // Keeps the centered square: for a 200x120 bitmap, size is 120, x is 40 and y is
                // 0, so the middle 120x120 region is cut out and then scaled to WX_THUMB_SIZE.
                int size = Math.min(bmp.getWidth(), bmp.getHeight());
                int x = (bmp.getWidth() - size) / 2;
                int y = (bmp.getHeight() - size) / 2;
                Bitmap squaredBitmap = Bitmap.createBitmap(bmp, x, y, size, size);
                final Bitmap thumbBmp = Bitmap.createScaledBitmap(squaredBitmap, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
                // createBitmap / createScaledBitmap may hand back their source unchanged
                if (squaredBitmap != thumbBmp && squaredBitmap != bmp) {
                    squaredBitmap.recycle();
                }
                msg.setThumbImage(thumbBmp);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share);
                final Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
                bitmap.recycle();
                msg.setThumbImage(thumbBmp);
            }
            WeixinHelper.share(cmd, msg);
        }
    }

    @Override
    public void share(final int cmd, final ShareItem shareInfo, BaseActivity activity) {
        if (TextUtils.isEmpty(shareInfo.shareImageUrl)) {
            doShare(cmd, null, shareInfo);
        } else if (TextUtils.isEmpty(shareInfo.shareImageUrl)) {
            doShare(cmd, null, shareInfo);
        } else if (shareInfo.shareImageUrl.contains("http://") || shareInfo.shareImageUrl.contains("https://")) {
            // The load runs asynchronously through the application-level Glide context, so doShare
            // runs later from a callback rather than before share returns.
            Glide.with(DogDoctor.instance())
                    .load(shareInfo.shareImageUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            doShare(cmd, null, shareInfo);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            WXShareExecutor.this.doShare(cmd, resource, shareInfo);
                        }
                    });
        } else {
            Glide.with(DogDoctor.instance())
                    .load(new File(shareInfo.shareImageUrl))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            doShare(cmd, null, shareInfo);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            WXShareExecutor.this.doShare(cmd, resource, shareInfo);
                        }
                    });
        }

    }

    /**
     * Nothing is held between shares, so there is nothing to free here.
     */
    @Override
    public void release(Activity activity) {
    }

}
