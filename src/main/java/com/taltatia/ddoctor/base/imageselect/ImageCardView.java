/*
 * Grid cell for an image picker that shows either a camera tile or a local image with a select
 * icon. initView looks up both tiles and sets each tile's height to a third of the screen width.
 * setItemType then makes exactly one tile visible. Callers supply click handlers through the three
 * setters. setSelect swaps the icon and tints the picture.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;

class ImageCardView extends BaseCardView implements View.OnClickListener{

    private ImageView itemSelectView;
    private View itemRootView;
    private View cameraRootView;
    private ImageView itemImageView;

    public ImageCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCardView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.image_select_grid_item;
    }

    @Override
    protected void initView() {
        cameraRootView = findInnerViewById(R.id.image_select_camera);
        itemRootView = findInnerViewById(R.id.image_select_image);
        itemImageView = (ImageView) itemRootView.findViewById(R.id.id_item_image);
        itemSelectView = (ImageView) itemRootView.findViewById(R.id.id_item_select);
        // Casting to LinearLayout.LayoutParams requires both tiles to sit inside a LinearLayout,
        // or a ClassCastException is thrown.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cameraRootView.getLayoutParams();
        // Integer division: a screen 1080 px wide gives tiles 360 px tall.
        params.height = DeviceUtils.getScreenWidthPx() / 3;
        cameraRootView.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) itemRootView.getLayoutParams();
        params.height = DeviceUtils.getScreenWidthPx() / 3;
        itemRootView.setLayoutParams(params);
    }

    public void setCameraOnClick(View.OnClickListener onClickListener) {
        cameraRootView.setOnClickListener(onClickListener);
    }

    public void setSelectOnClick(View.OnClickListener onClickListener) {
        // The select icon and the image body take separate listeners, so tapping each can react
        // differently.
        itemSelectView.setOnClickListener(onClickListener);
    }

    public void setImageOnClick(View.OnClickListener onClickListener) {
        itemRootView.setOnClickListener(onClickListener);
    }

    public void setSelect(boolean isSelect){
        if(isSelect) {
            itemSelectView.setImageResource(R.drawable.pictures_selected);
            // Alpha 0x77 lays a translucent black tint over a selected image. The unselected
            // branch applies a fully transparent filter to clear it.
            itemImageView.setColorFilter(Color.parseColor("#77000000"));
        } else {
            itemSelectView.setImageResource(R.drawable.picture_unselected);
            itemImageView.setColorFilter(Color.parseColor("#00000000"));
        }
    }

    public void setItemType(boolean isCamera) {
        // GONE removes the hidden tile from layout, so only the visible one takes space.
        cameraRootView.setVisibility(isCamera ? View.VISIBLE : View.GONE);
        itemRootView.setVisibility(isCamera ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setInfo(Object model) {
        // Only a String path loads an image. Any other model, null included, leaves the previously
        // shown image in place.
        if (model instanceof String) {
            PDGlide.loadFileImage(itemImageView, ((String) model), R.drawable.master_bg_black30);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
