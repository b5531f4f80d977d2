/*
 * Builds one grid cell that shows either a camera tile or an image tile with a checkbox and a
 * cover overlay. initView finds both tiles and sizes them, setItemType chooses which one is
 * visible, setInfo loads an image path into the image tile, and setSelect draws the checked state.
 * Clicks are wired from outside through the two click setters; this view's own onClick does
 * nothing.
 */
package com.taltatia.ddoctor.imageselect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.ImageUtils;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.BaseCardView;

class ImageCardView extends BaseCardView implements View.OnClickListener {

    public ImageView itemImageView;
    private ImageView itemSelectView;
    private ImageView coverView;
    private View cameraRootView;
    private View itemRootView;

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
        // Both tiles come from the same inflated layout, so a cell can switch between camera and
        // image roles without inflating again.
        cameraRootView = findInnerViewById(R.id.image_select_camera);

        itemRootView = findInnerViewById(R.id.image_select_image);
        itemImageView = (ImageView) itemRootView.findViewById(R.id.id_item_image);
        itemSelectView = (ImageView) itemRootView.findViewById(R.id.id_item_select);
        coverView = (ImageView) itemRootView.findViewById(R.id.id_image_cover);

        // The casts assume both tiles sit inside a LinearLayout; any other parent type would throw
        // here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cameraRootView.getLayoutParams();
        // Height is a third of the window width, so a 1080 px wide window gives 360 px tall tiles.
        layoutParams.height = Utils.getWindowWidth(DogDoctor.getInstance()) / 3;
        cameraRootView.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams) itemRootView.getLayoutParams();
        layoutParams.height = Utils.getWindowWidth(DogDoctor.getInstance()) / 3;
        itemRootView.setLayoutParams(layoutParams);
    }

    public void setCameraOnClick(View.OnClickListener onClickListener) {
        cameraRootView.setOnClickListener(onClickListener);
    }

    public void setItemOnClick(View.OnClickListener onClickListener) {
        itemRootView.setOnClickListener(onClickListener);
    }

    /**
     * The checked state swaps the checkbox drawable and shows the cover over the image; unchecked
     * hides the cover entirely.
     */
    public void setSelect(boolean select) {
        if (select) {
            itemSelectView.setImageResource(R.drawable.checkbox_02);
            coverView.setVisibility(View.VISIBLE);
        } else {
            itemSelectView.setImageResource(R.drawable.checkbox_01);
            coverView.setVisibility(View.GONE);
        }
    }

    public void setItemType(boolean isCamera) {
        // Exactly one of the two tiles is visible at a time, so a camera cell never shows a
        // checkbox.
        cameraRootView.setVisibility(isCamera ? View.VISIBLE : View.GONE);
        itemRootView.setVisibility(isCamera ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void setInfo(Object model) {
        // Models other than String are ignored, leaving whatever image the tile already showed.
        if (model instanceof String) {
            // The loader's target size is a sixth of the screen width in dp, so a 360 dp wide
            // screen requests 60 by 60.
            ImageUtils.loadFileImage(itemImageView, (String) model,
                    Utils.getScreenWidthDp() / 6, Utils.getScreenWidthDp() / 6, R.drawable.shape_master_bkg);
        }
    }

}
