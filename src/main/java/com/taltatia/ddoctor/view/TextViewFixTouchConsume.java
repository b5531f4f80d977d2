/*
 * Makes a TextView with clickable spans report a touch as handled only when it lands on a link.
 * onTouchEvent clears linkHit, lets TextView pass the event to its movement method, and returns
 * linkHit. LocalLinkMovementMethod sets that flag when it finds a ClickableSpan under the finger.
 * The view must use LocalLinkMovementMethod as its movement method; otherwise linkHit stays false
 * and every touch falls through to the parent.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 带可点击文字的 TextView：只有点到链接时才消费触摸事件，
 * 其余点击交给父布局（例如列表项的点击）
 */
public class TextViewFixTouchConsume extends TextView {

    private boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because false is returned for a DOWN that misses a link, Android sends the rest of that
        // gesture elsewhere. So UP reaches this view only after a DOWN on a link.
        linkHit = false;
        super.onTouchEvent(event);
        return linkHit;
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod sInstance;

        /**
         * Created on the first call and reused afterwards.
         */
        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new LocalLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                // Only DOWN and UP are mapped to links; moves and cancels get the normal
                // LinkMovementMethod handling.
                return super.onTouchEvent(widget, buffer, event);
            }

            // Converts view coordinates to text layout coordinates. For example, touch x 100 with
            // total left padding 10 and scrollX 0 gives layout x 90.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // A zero-length range returns the spans that cover that single character offset.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length == 0) {
                // With no link under the finger, any highlight left by an earlier DOWN is cleared,
                // and false lets the parent handle the touch.
                Selection.removeSelection(buffer);
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                // If spans overlap, only the first one returned is clicked or highlighted.
                links[0].onClick(widget);
            } else {
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            }
            // Any other TextView can use this method too; only this class receives the flag.
            if (widget instanceof TextViewFixTouchConsume) {
                ((TextViewFixTouchConsume) widget).linkHit = true;
            }
            return true;
        }
    }
}
