/*
 * Grid adapter over PicModels whose cell 0 is a camera tile, while cells 1..n show models 0..n-1.
 * Each picture cell asks IImageListener whether it is selected, checks the limit through
 * onJustifyAdd before an add, and reports adds and removes back. Tapping a picture opens
 * AlbumActivity in check mode on the whole list. The camera tile starts a capture into
 * cameraFilePath under REQUEST_CODE_CAMERA, so the hosting activity's onActivityResult receives
 * it.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.ArrayAdapterV4;
import com.taltatia.ddoctor.base.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ImageSelectGridAdapter extends ArrayAdapterV4<PicModel> {

    private final IImageListener mImageListener;
    private String cameraFilePath = "";
    private int maxAllow;

    public ImageSelectGridAdapter(Context context, List<PicModel> mDatas, int itemLayoutId, IImageListener iImageListener, String cameraFilePath, int maxAllow) {
        super(context, itemLayoutId, mDatas);
        this.mImageListener = iImageListener;
        this.cameraFilePath = cameraFilePath;
        this.maxAllow = maxAllow;
    }

    public List<PicModel> getPicModels() {
        return mDataList;
    }

    @Override
    public int getCount() {
        // One extra cell for the camera tile, so 5 models give 6 cells.
        return super.getCount() + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PicModel picModel = getPicModel(position);
        // The flag is re-read from the listener on each bind, so it follows any changes made
        // through events or single-select clearing once the grid is redrawn.
        picModel.isSelected = mImageListener.contains(picModel);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.imageCardView = new ImageCardView(getContext());
            // Set only when a cell is first created; it assumes the context is an Activity so it
            // can start the capture for a result.
            viewHolder.imageCardView.setCameraOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
                    ((Activity) getContext()).startActivityForResult(intent, BaseActivity.REQUEST_CODE_CAMERA);
                }
            });
            convertView = viewHolder.imageCardView.getInnerView();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled views can switch between the camera tile and a picture cell, so the type is set
        // on every bind.
        viewHolder.imageCardView.setItemType(position == 0);
        if (position > 0) {
            viewHolder.imageCardView.setInfo(picModel.srcPath);
            final ViewHolder finalViewHolder = viewHolder;
            // Both listeners are reassigned on every bind because they capture this cell's
            // position and model.
            viewHolder.imageCardView.setSelectOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //判断是否是选中状态
                    if (picModel.isSelected) {
                        //由选中变为不选中状态
                        mImageListener.remove(picModel);
                        finalViewHolder.imageCardView.setSelect(false);
                    } else if (mImageListener.onJustifyAdd(position, picModel)) {
                        //添加图片到选中列表成功
                        mImageListener.add(picModel);
                        finalViewHolder.imageCardView.setSelect(true);
                    }
                }
            });
            viewHolder.imageCardView.setImageOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), AlbumActivity.class);
                    // position - 1 turns a cell into a list index, so tapping cell 3 opens the
                    // album at picture index 2.
                    intent.putParcelableArrayListExtra("BUNDLE_PICS", (ArrayList) mDataList);
                    intent.putExtra("BUNDLE_ISCHECKMODE", true);
                    intent.putExtra("BUNDLE_POSITION", position - 1);
                    intent.putExtra("BUNDLE_IMAGESELECT_MAXALLOW", maxAllow);
                    intent.putExtra("BUNDLE_IMAGESELECT_TAG", ((ImageSelectActivity) getContext()).getTag());
                    getContext().startActivity(intent);
                }
            });
            viewHolder.imageCardView.setSelect(picModel.isSelected);
        }
        return convertView;
    }

    private PicModel getPicModel(int positon) {
        // Cell 0 gets a fresh empty PicModel that is never shown, which avoids reading
        // getItem(-1).
        return positon > 0 ? getItem(positon - 1) : new PicModel();
    }

    private static class ViewHolder {
        public ImageCardView imageCardView;
    }
}
