/*
 * A GridView subclass that only passes each of the three standard view constructors through to
 * GridView and adds no behaviour of its own.
 */
package com.taltatia.ddoctor.account;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The market's grid of goods.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
