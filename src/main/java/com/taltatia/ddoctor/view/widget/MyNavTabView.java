/*
 * Exposes NavTabView's protected tab selection and extra page listener hook as public methods.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * “我的”系列页面（帖子、收藏、好友、记诊）顶部的页签
 */
public class MyNavTabView extends NavTabView {

    public MyNavTabView(Context context) {
        super(context);
    }

    public MyNavTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the pager and recolors the tabs without calling the tab listener.
     */
    public void setCurrentItem(int index) {
        selectTab(index);
    }

    // 额外接收 ViewPager 的翻页回调，传 null 取消
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one listener is kept, so each call replaces the previous one.
        setPageChangeListener(listener);
    }
}
