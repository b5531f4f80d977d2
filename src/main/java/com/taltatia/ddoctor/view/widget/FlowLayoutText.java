/*
 * A FlowLayout subclass that adds only constructors, so its layout is whatever FlowLayout
 * provides.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.taltatia.ddoctor.base.widget.FlowLayout;

/**
 * 自动换行排列的文字标签（搜索页的热门标签）
 */
public class FlowLayoutText extends FlowLayout {

    public FlowLayoutText(Context context) {
        super(context);
    }

    public FlowLayoutText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayoutText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
