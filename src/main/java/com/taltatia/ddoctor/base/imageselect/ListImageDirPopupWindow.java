/*
 * Shows the picture folders in a list inside a focusable popup, each row with a cover image, name
 * and count, and reports the tapped folder to the registered IImageListener. The listener is set
 * after construction and read at click time, so it can be set or replaced at any point before the
 * user taps.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.PDGlide;

import java.util.List;

/**
 * 选图页底部弹出的相册目录列表，选中后回调 IImageListener.onDirSelected
 */
class ListImageDirPopupWindow extends PopupWindow {

    private IImageListener mImageDirSelected;

    public ListImageDirPopupWindow(int width, int height, final List<ImageSelectFolder> datas, View convertView) {
        // A focusable popup of the given size around the caller's view, which must contain
        // R.id.id_list_dir.
        super(convertView, width, height, true);
        // A transparent background drawable together with outside touchability lets a touch
        // outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);

        ListView listView = (ListView) convertView.findViewById(R.id.id_list_dir);
        listView.setAdapter(new ImageAdapter<ImageSelectFolder>(convertView.getContext(), datas,
                R.layout.image_select_list_dir_item, false) {
            @Override
            public void convert(ImageSelectViewHolder helper, ImageSelectFolder item, int position) {
                ImageView imageView = helper.getView(R.id.id_dir_item_image);
                PDGlide.loadFileImage(imageView, item.getFirstImagePath());
                TextView nameView = helper.getView(R.id.id_dir_item_name);
                nameView.setText(item.getName());
                TextView countView = helper.getView(R.id.id_dir_item_count);
                // Shows the count followed by the 张 suffix, so 12 shows as 12张.
                countView.setText(item.getCount() + "张");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mImageDirSelected != null) {
                    // The list has no header rows, so position indexes datas directly; without a
                    // listener the tap does nothing.
                    mImageDirSelected.onDirSelected(datas.get(position));
                }
            }
        });
    }

    public void setOnImageDirSelected(IImageListener imageDirSelected) {
        mImageDirSelected = imageDirSelected;
    }
}
