/*
 * Turns a Button into a drop-down picker. initData wraps the given strings in a MenuItemAdapter,
 * and each click after that opens a PopupWindow anchored below the button. The list, its container
 * and the window are created on the first open and reused afterward. Picking a row copies its text
 * onto the button, dismisses the window and reports the position and text to the listener, if one
 * is set.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltatia.ddoctor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击后弹出下拉数据列表的按钮，数据列表通过 initData 设置，选中项显示为按钮文字
 */
public class PopMenuView extends Button implements View.OnClickListener {
    PopMenuItemClickLisntener mPopMenuItemClickLisntener;
    int popViewWidth;
    ListView poplistV = null;
    View popContainerV = null;
    MenuItemAdapter itemAdapter;
    PopupWindow popView;
    /**
     * Lets the anonymous listeners below reach the button, because this inside them refers to the
     * listener.
     */
    PopMenuView mPopMenuView = this;

    public PopMenuView(Context context) {
        super(context);
        this.setOnClickListener(this);
    }

    public PopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
    }

    public PopMenuView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        this.setOnClickListener(this);
    }

    /**
     * Copies the array into a new list, so later writes to the array don't change the menu. An
     * empty array gives an empty popup; a null array throws.
     */
    public void initData(String[] dataitemlist) {
        List<String> itemlist = new ArrayList<String>();
        for (int i = 0; i < dataitemlist.length; i++) {
            itemlist.add(dataitemlist[i]);
        }
        itemAdapter = new MenuItemAdapter(this.getContext(), itemlist);
    }

    /**
     * Views are built only on the first call. The width is read on every call but sizes the window
     * only when it is first created; every call ends by showing the window under this button.
     */
    public void initPopView() {
        popViewWidth = this.getMeasuredWidth();
        if (poplistV == null && popContainerV == null) {
            popContainerV = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.layout_popmenu, null);
            poplistV = (ListView) popContainerV.findViewById(R.id.editdatalist);
            // Touching the list makes the window focusable again, and update applies that to the
            // window already showing.
            poplistV.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.editdatalist) {
                        popView.setFocusable(true);
                        popView.update();
                    }
                    // Returning false leaves the event unconsumed, so the ListView still scrolls
                    // and fires item clicks.
                    return false;
                }
            });
            // When the window is focusable, touches delivered to the container itself clear focus
            // and dismiss it.
            popContainerV.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (popView.isFocusable()) {
                        popView.setFocusable(false);
                        popView.update();
                        popView.dismiss();
                    }
                    return false;
                }
            });
            poplistV.setAdapter(itemAdapter);
            poplistV.setOnItemClickListener(itemclickListener);
        }

        // The window is focusable and outside-touchable, so touching elsewhere closes it;
        // INPUT_METHOD_NEEDED makes it work with the soft keyboard.
        if (popView == null) {
            popView = new PopupWindow(popContainerV, popViewWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // On older PopupWindow versions, a non-null background is needed for outside touches
            // and the back key to dismiss.
            popView.setBackgroundDrawable(new BitmapDrawable());
            popView.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popView.setFocusable(true);
            popView.setOutsideTouchable(true);
            popView.showAsDropDown(this);
        } else {
            popView.showAsDropDown(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before initData do nothing, because there is no adapter to show.
        if (itemAdapter != null) {
            initPopView();
        }
    }

    /**
     * This is set as a field initializer, so it exists before any constructor body and before
     * initPopView binds it.
     */
    private AdapterView.OnItemClickListener itemclickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                final View view,
                                int position, long id) {
            // The button text is set before the callback runs, so the listener sees the updated
            // label.
            String datastr = (String) itemAdapter.getItem(position);
            mPopMenuView.setText(datastr);
            if (popView != null && popView.isShowing()) {
                popView.dismiss();
            }
            if (mPopMenuItemClickLisntener != null) {
                mPopMenuItemClickLisntener.onItemClick(position, datastr);
            }
        }
    };

    public void setPopMenuItemClickLisntener(PopMenuItemClickLisntener lisntener) {
        this.mPopMenuItemClickLisntener = lisntener;
    }

    public class MenuItemAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> list = null;

        public MenuItemAdapter(Context context, List<String> stringList) {
            this.mContext = context;
            this.list = stringList;
        }

        /**
         * Replaces the backing list by reference, without copying, and redraws the rows.
         */
        public void updateListView(List<String> stringList) {
            this.list = stringList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and recycled through convertView. The holder is kept in the
            // view tag so findViewById runs only once per row view.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.layout_popmenu_item, null);
                viewHolder.dataitem = (TextView) convertView
                        .findViewById(R.id.editdataitem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.dataitem.setText((String) getItem(position));
            // Alternating stripes: positions 0 and 2 are white (0xFFffffff), while positions 1 and
            // 3 use #f7f7f7.
            if (position % 2 == 0) {
                viewHolder.dataitem.setBackgroundColor(0xFFffffff);
            } else {
                viewHolder.dataitem.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }
            return convertView;
        }

        final class ViewHolder {
            public TextView dataitem;
        }
    }

    public interface PopMenuItemClickLisntener {
        public void onItemClick(int position, String datastr);
    }
}
