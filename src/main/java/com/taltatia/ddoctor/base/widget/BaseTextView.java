/*
 * A TextView that always renders with the app-wide typeface from FontManager. The typeface is
 * applied in every constructor and re-checked after each draw. If anything else has changed it, or
 * the manager now returns a different one, it is reset.
 */
package com.taltatia.ddoctor.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taltatia.ddoctor.base.FontManager;

public class BaseTextView extends TextView {

    public BaseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public BaseTextView(Context context) {
        super(context);
        setFont();
    }

    private void setFont() {
        setTypeface(FontManager.instance().getTypeface());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The reset happens after drawing, so the current frame keeps the old font. setTypeface
        // requests a relayout and redraw, and the next frame shows the managed font.
        if (getTypeface() == null || !getTypeface().equals(FontManager.instance().getTypeface()))
            setFont();
    }
}
