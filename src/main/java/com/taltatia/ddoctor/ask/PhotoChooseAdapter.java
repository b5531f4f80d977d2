/*
 * Shows a grid of picture paths in which position 0 is a fixed camera cell and every other
 * position can be toggled as checked. addData appends paths, checkedAt flips a position's state
 * and redraws, and getView builds each cell once, an image with a check mark in its top-right
 * corner, then reuses it through a ViewHolder and loads pictures with Glide. Checked state is
 * keyed by adapter position, not by path.
 */
package com.taltatia.ddoctor.ask;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taltatia.ddoctor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the phone's pictures on the ask screen; item 0 is the camera ("camera"), the others are
 * file paths that can be checked.
 */
public class PhotoChooseAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<String> mImages = new ArrayList<String>();
    /**
     * A position that was never toggled reads as false from get().
     */
    private final SparseBooleanArray mChecked = new SparseBooleanArray();

    public PhotoChooseAdapter(Context context) {
        mContext = context;
    }

    public void addData(List<String> images) {
        // New paths go at the end, so existing positions and their checked state keep their
        // meaning.
        mImages.addAll(images);
        notifyDataSetChanged();
    }

    public boolean isCheckedAt(int position) {
        return mChecked.get(position);
    }

    // Toggles the checked state of an item
    public void checkedAt(int position) {
        // Calling this twice on the same position restores the original state.
        mChecked.put(position, !mChecked.get(position));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public String getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            FrameLayout layout = new FrameLayout(mContext);
            // Cell height is a quarter of the screen width; for example, a screen 1080 px wide
            // gives rows 270 px tall.
            int size = mContext.getResources().getDisplayMetrics().widthPixels / 4;
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            holder = new ViewHolder();
            holder.image = new ImageView(mContext);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(holder.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            holder.check = new ImageView(mContext);
            holder.check.setImageResource(R.drawable.checkedbox_1);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.RIGHT);
            layout.addView(holder.check, lp);
            layout.setTag(holder);
            convertView = layout;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (position == 0) {
            // Clearing any pending Glide load on a reused cell keeps a late picture from replacing
            // the camera icon.
            Glide.clear(holder.image);
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.image.setImageResource(R.drawable.photo_nor);
            holder.check.setVisibility(View.GONE);
        } else {
            // The scale type is set again because a cell reused from position 0 was left at
            // CENTER.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext).load(new File(getItem(position))).centerCrop().into(holder.image);
            // The mark is set from the stored state on every bind, since a reused cell may still
            // show the mark of the position it showed before.
            holder.check.setVisibility(isCheckedAt(position) ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        ImageView check;
    }
}
