/*
 * A ViewPager that adds only the two standard constructors, so it can be built in code or inflated
 * from XML with unchanged paging.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 项目内通用的 ViewPager（首页晒萌图/宠经验两页）
 */
public class PDViewPager extends ViewPager {

    public PDViewPager(Context context) {
        super(context);
    }

    public PDViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
