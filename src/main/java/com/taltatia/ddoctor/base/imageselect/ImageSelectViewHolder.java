/*
 * Inflates a row layout once, stores itself in the row's tag and caches child lookups by id, so
 * recycled rows skip both inflation and findViewById.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ImageAdapter 的通用 ViewHolder：按布局 id 复用 convertView，缓存 findViewById 的结果
 */
class ImageSelectViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ImageSelectViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * layoutId only matters when a new row is inflated. A recycled convertView returns the holder
     * from its tag whatever layoutId is given, and position is not used.
     */
    public static ImageSelectViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ImageSelectViewHolder(context, parent, layoutId);
        }
        return (ImageSelectViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // A missing id stores null, which the next call treats as uncached and looks up again.
            mViews.put(viewId, view);
        }
        return (T) view;
    }
}
