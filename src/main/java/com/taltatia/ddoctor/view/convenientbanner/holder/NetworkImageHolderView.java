/*
 * A Holder page for the banner that shows one image loaded from the network. createView must be
 * called first, because it makes the NetworkImageView that UpdateUI later fills. The holder keeps
 * that single view, so each page needs its own holder.
 */
package com.taltatia.ddoctor.view.convenientbanner.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

/**
 * 轮播图的一页：按图片地址从网络加载
 */
public class NetworkImageHolderView implements Holder<String> {
    private NetworkImageView mImageView;

    @Override
    public View createView(Context context) {
        mImageView = new NetworkImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return mImageView;
    }

    @Override
    public void UpdateUI(Context context, int position, String data) {
        // The data string goes through Utils.getImageUrl, and the result is loaded with the shared
        // loader from NetworkRequest.
        mImageView.setImageUrl(Utils.getImageUrl(data), NetworkRequest.getImageLoader());
    }
}
