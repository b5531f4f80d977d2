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
 * A list of titles dropped down under a view; a tap on one tells the listener its position.
 */
public class DropDownMenu extends PopupWindow implements AdapterView.OnItemClickListener {

    public interface DropDownMenuListener {
        void onDropMenuSelected(int position);
    }

    private DropDownMenuListener mListener;

    public DropDownMenu(Context context, String[] titles) {
        super(context);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(0xffffffff);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setDropDownMenuListener(DropDownMenuListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        if (mListener != null) {
            mListener.onDropMenuSelected(position);
        }
    }
}
