package com.taltatia.ddoctor.view.convenientbanner.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.taltatia.ddoctor.base.image.PDGlide;

/**
 * 轮播图的一页：按网址加载的图片
 */
public class NetworkImageHolderView implements Holder<String> {
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, String data) {
        PDGlide.loadNetImage(imageView, data);
    }
}
