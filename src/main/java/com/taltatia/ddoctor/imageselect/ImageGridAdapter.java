/*
 * Backs a grid of image paths that starts with a camera cell and tracks which paths the user has
 * checked. getView builds each card once per position and caches it in viewMap, makes position 0
 * launch the camera, and for later positions builds the full path and toggles it in the selection
 * list on click. The listener may veto an add through onJustifyAdd and hears of every toggle
 * through onImageSelected. The selection list is static, so every adapter instance shares it.
 */
package com.taltatia.ddoctor.imageselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.taltatia.ddoctor.base.ui.ArrayAdapterV4;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ImageGridAdapter extends ArrayAdapterV4<String> {

    /**
     * Static, so checked paths persist across adapter instances and are visible to all of them.
     */
    private static final ArrayList<String> mSelectedImage = new ArrayList<String>();
    private final String mDirPath;
    private final IImageListener mImageListener;
    /**
     * Starts at 0, so setSeleteCount must be called before clicks or the size check admits no path
     * into the list.
     */
    private int maxAllow;
    private String mFilePath = "";
    public HashMap<Integer, View> viewMap;

    /**
     * Returns the shared list itself, so callers see later changes and can modify it.
     */
    public ArrayList<String> getSelectedImage() {
        return mSelectedImage;
    }

    public ImageGridAdapter(Context context, List<String> mDatas, int itemLayoutId,
                            String dirPath, IImageListener iImageListener, String path) {
        super(context, itemLayoutId, mDatas);
        mDirPath = dirPath;
        mImageListener = iImageListener;
        mFilePath = path;
        viewMap = new HashMap<Integer, View>();
    }

    @Override
    public int getCount() {
        // One extra cell for the camera, so 5 paths give 6 cells and position 3 shows path index
        // 2.
        return super.getCount() + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        // Views are cached by position and reused from viewMap; the framework's convertView is
        // replaced, not recycled.
        if (viewMap.containsKey(position) && viewMap.get(position) != null) {
            convertView = viewMap.get(position);
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            viewHolder.imageCardView = new ImageCardView(getContext());
            viewHolder.imageCardView.setCameraOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app is asked to write its photo to mFilePath, given as a file
                    // Uri.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFilePath)));
                    ((Activity) getContext()).startActivityForResult(intent, 98);
                }
            });
            convertView = viewHolder.imageCardView.getInnerView();
            convertView.setTag(viewHolder);
            viewMap.put(position, convertView);
        }

        viewHolder.imageCardView.setItemType(position == 0);
        if (position > 0) {
            final String path;
            // An empty directory means the items are already full paths; otherwise each item is a
            // file name joined to mDirPath.
            if (TextUtils.isEmpty(mDirPath)) {
                path = getItem(position - 1);
            } else {
                path = mDirPath + "/" + getItem(position - 1);
            }
            viewHolder.imageCardView.setInfo(path);
            // The click handler is replaced on every bind, so it always captures the path for the
            // current position.
            viewHolder.imageCardView.setItemOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelectAdd = true;
                    // A second click on a checked path removes it and unchecks the card without
                    // consulting the listener.
                    if (mSelectedImage.contains(path)) {
                        mSelectedImage.remove(path);
                        viewHolder.imageCardView.setSelect(false);
                    } else {

                        if (null != mImageListener) {
                            // Only adds are vetoable; if the listener returns false, the path
                            // stays unchecked.
                            isSelectAdd = mImageListener.onJustifyAdd(position, path, mSelectedImage);
                        }

                        if (isSelectAdd) {
                            // Past maxAllow the path is not added to the list, though the card is
                            // still drawn as checked.
                            if (mSelectedImage.size() < maxAllow) {
                                mSelectedImage.add(path);
                            }
                            viewHolder.imageCardView.setSelect(true);
                        }
                    }

                    // The listener hears every toggle, including removals and vetoed adds.
                    if (mImageListener != null) {
                        mImageListener.onImageSelected(position, path, mSelectedImage);
                    }
                }
            });
            // Rebinding restores the check mark from the shared list rather than from the cached
            // view's last state.
            viewHolder.imageCardView.setSelect(mSelectedImage.contains(path));
        }

        return convertView;
    }

    public void setSeleteCount(int count) {
        maxAllow = count;
    }

    private static class ViewHolder {
        public ImageCardView imageCardView;
    }
}
