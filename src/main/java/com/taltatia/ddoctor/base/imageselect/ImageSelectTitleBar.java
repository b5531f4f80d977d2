/*
 * A title bar whose only change from BaseTitleBar is returning its own layout resource id; both
 * constructors just pass their arguments to the superclass.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.content.Context;
import android.util.AttributeSet;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;

public class ImageSelectTitleBar extends BaseTitleBar {

    public ImageSelectTitleBar(Context context) {
        super(context);
    }

    /**
     * Android calls this two-argument constructor when the view is inflated from an XML layout.
     */
    public ImageSelectTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.title_bar_imageselect;
    }
}
