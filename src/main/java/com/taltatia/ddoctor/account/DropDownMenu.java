/*
 * A popup list of fixed titles that drops down below an anchor view at the anchor's width and
 * reports the tapped position to a listener before closing. It is focusable and closes when the
 * user touches outside it.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * 下拉菜单：在某个 View 下方列出各项，选中一项后回调其位置并收起
 */
public class DropDownMenu extends PopupWindow implements AdapterView.OnItemClickListener {

    public interface DropDownMenuListener {
        void onDropMenuSelected(int position);
    }

    private final ListView mListView;
    private DropDownMenuListener mListener;

    public DropDownMenu(Context context, String[] titles) {
        super(context);
        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
        mListView.setOnItemClickListener(this);
        setContentView(mListView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setDropDownMenuListener(DropDownMenuListener listener) {
        mListener = listener;
    }

    @Override
    public void showAsDropDown(View anchor) {
        // 与锚点同宽
        setWidth(anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
        super.showAsDropDown(anchor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu closes before the listener runs. With no listener set, a tap just closes the
        // menu.
        dismiss();
        if (mListener != null) {
            mListener.onDropMenuSelected(position);
        }
    }
}
