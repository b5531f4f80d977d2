/*
 * Reuses all BaseTitleBar behaviour and inflates title_bar_translate in its place, because the
 * parent constructor inflates whatever getLayoutId returns.
 */
package com.taltatia.ddoctor.base.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.taltatia.ddoctor.R;

/**
 * title 栏是透明的
 */
public class TranslateTitleBar extends BaseTitleBar {

    public TranslateTitleBar(Context context) {
        super(context);
    }

    public TranslateTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.title_bar_translate;
    }

}
