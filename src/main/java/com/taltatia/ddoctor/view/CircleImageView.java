/*
 * Subclass that adds nothing of its own: each of the three constructors passes its arguments
 * straight to the base CircleImageView constructor with the same signature.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 旧包名下的圆形头像，画法见 base.image.CircleImageView
 */
public class CircleImageView extends com.taltatia.ddoctor.base.image.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
