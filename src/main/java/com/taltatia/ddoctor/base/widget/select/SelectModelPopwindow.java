/*
 * Shows a bottom popup with a single wheel whose items are supplied by the caller through the
 * listener. initContentView sets the title and buttons, shows a loading label, then passes the
 * empty list and this popup to initData. The public setViewAdapter, setCurrentItem, onSuccess and
 * onError let that caller fill the wheel and report the outcome; onError turns the label into a
 * retry button. Wheel moves update currentModel from the list, and the confirm button passes it to
 * onSelect.
 */
package com.taltatia.ddoctor.base.widget.select;

import android.view.View;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.popupwindow.PDSlideBottomPopupWindow;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.wheel.OnWheelChangedListener;
import com.taltatia.ddoctor.base.widget.wheel.WheelView;
import com.taltatia.ddoctor.base.widget.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;

public class SelectModelPopwindow<T> extends PDSlideBottomPopupWindow implements OnWheelChangedListener {
    /**
     * Filled by initData. onChanged indexes it with the wheel position, so its order must match
     * the adapter given to setViewAdapter.
     */
    private ArrayList<T> provinceModels = new ArrayList<>();
    private BaseTextView loadingView;
    private WheelView wheelView;
    private ISelectModelListener iSelectModelListener;
    private String title;
    /**
     * Starts as the value passed in and is sent on confirm even if the wheel is never moved.
     */
    protected T currentModel;

    public SelectModelPopwindow(BaseActivity context, ISelectModelListener iSelectModelListener, String title, T currentModel) {
        super(context);
        this.iSelectModelListener = iSelectModelListener;
        this.currentModel = currentModel;
        this.title = title;
    }

    @Override
    protected int layoutId() {
        return R.layout.popupwindow_select_model;
    }

    @Override
    protected void initContentView() {
        BaseTitleBar baseTitleBar = (BaseTitleBar) rootView.findViewById(R.id.select_titleBar);
        baseTitleBar.setTitle(title);
        baseTitleBar.showRightText(true);
        baseTitleBar.setRightViewText("确定");
        baseTitleBar.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSelectModelListener != null) {
                    iSelectModelListener.onSelect(currentModel);
                }
                hide();
            }
        });
        baseTitleBar.setleftTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        loadingView = (BaseTextView) rootView.findViewById(R.id.select_model_loading);
        wheelView = (WheelView) rootView.findViewById(R.id.select_wheel);
        wheelView.addChangingListener(this);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setText("加载中...");
        // The listener must be non-null here; it receives the shared list to fill and this popup
        // to call back.
        iSelectModelListener.initData(provinceModels, this);
    }

    @Override
    protected boolean autoDismiss() {
        return false;
    }

    @Override
    public void onResume() {

    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        wheelView.setViewAdapter(viewAdapter);
    }

    public void setCurrentItem(int index) {
        wheelView.setCurrentItem(index);
    }

    public void onSuccess() {
        loadingView.setVisibility(View.GONE);
        loadingView.setText("加载中...");
        // Replaces any retry listener with a no-op, so tapping the hidden label no longer reloads.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void onError() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setText("加载失败，点击重试");
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setText("加载中...");
                // Retries with the same list object, so entries left from the failed attempt stay
                // unless initData clears them.
                iSelectModelListener.initData(provinceModels, SelectModelPopwindow.this);
            }
        });
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Assumes newValue is a valid index into the list filled by initData.
        currentModel = provinceModels.get(newValue);
    }

    /**
     * This T is independent of the popup's own type parameter, since the listener field is
     * declared without one.
     */
    public interface ISelectModelListener<T> {
        void initData(ArrayList<T> list, SelectModelPopwindow<T> selectModelPopwindow);

        void onSelect(T model);
    }
}
